// Stand-in for Minecraft's GuiGraphics: nothing reaches pixels, each thing drawn is recorded as a line of text.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GuiGraphics {
    private static final List<String> DRAWN = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() {
        return pose;
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        record("text \"" + text + "\" at " + at(x, y) + " color " + hex(color));
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /**
     * Corners are recorded as given; the game puts them in order before drawing.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        record("fill " + at(x1, y1) + " to " + at(x2, y2) + " color " + hex(color));
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        record("gradient " + at(x1, y1) + " to " + at(x2, y2) + " color " + hex(colorFrom) + " to " + hex(colorTo));
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
        record("blit " + texture + " at " + at(x, y) + " to " + at(x + width, y + height)
            + " from " + (int) u + "," + (int) v + " size " + uWidth + "x" + vHeight);
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        record("item " + stack + " at " + at(x, y) + " to " + at(x + 16, y + 16));
    }

    // Screen position of a point after the current pose.
    private String at(int x, int y) {
        Vector3f p = pose.m_85850_().m_252922_().transformPosition(x, y, 0, new Vector3f());
        return Math.round(p.x) + "," + Math.round(p.y);
    }

    static String hex(int color) {
        return String.format("#%08x", color);
    }

    // Stand-in only: add one line to what was drawn (GuiGraphics, Font and the recording buffers share it).
    public static void record(String line) {
        DRAWN.add(line);
    }

    // Stand-in only: everything drawn since the last clearDrawn(), in order.
    public static List<String> drawn() {
        return List.copyOf(DRAWN);
    }

    public static void clearDrawn() {
        DRAWN.clear();
    }
}
