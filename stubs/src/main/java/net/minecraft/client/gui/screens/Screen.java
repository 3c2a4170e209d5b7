// Stand-in for Minecraft's Screen: a menu over the game keeping its widgets, which draw through GuiGraphics.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) {}

    /** Opened (or resized) by the client: takes its size and builds its widgets. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        m_232761_();
    }

    protected void m_7856_() {}

    protected void m_232761_() {
        renderables.clear();
        m_7856_();
    }

    protected <T extends Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        return widget;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : renderables) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    // Stand-in only: the player clicks the n-th button (1-based, in the order the screen added them).
    public void pressButton(int n) {
        widget(Button.class, n).press();
    }

    // Stand-in only: the player replaces the text of the n-th edit box (1-based).
    public void typeInto(int n, String text) {
        widget(EditBox.class, n).m_94144_(text);
    }

    private <T> T widget(Class<T> type, int n) {
        List<T> found = new ArrayList<>();
        for (Renderable r : renderables) if (type.isInstance(r)) found.add(type.cast(r));
        if (n < 1 || n > found.size()) throw new IllegalArgumentException("no " + type.getSimpleName() + " " + n + " (the screen has " + found.size() + ")");
        return found.get(n - 1);
    }
}
