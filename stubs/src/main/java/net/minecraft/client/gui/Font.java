// Stand-in for Minecraft's Font: 6 pixels a glyph, text drawn in the world is recorded with GuiGraphics' lines.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    /**
     * Each code point is 6 pixels once § codes are dropped; the game uses each glyph's own width.
     */
    public int m_92895_(String text) {
        String plain = text.replaceAll("\u00a7.", "");
        return plain.codePointCount(0, plain.length()) * 6;
    }

    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        Vector3f p = matrix.transformPosition(x, y, 0, new Vector3f());
        GuiGraphics.record(String.format("world text \"%s\" at %.2f,%.2f,%.2f color %s",
            text, p.x, p.y, p.z, GuiGraphics.hex(color)));
        return (int) x + m_92895_(text) + (shadow ? 1 : 0);
    }
}
