// Stand-in for Minecraft's EditBox: a one-line text field holding a value up to its maximum length; draws its value.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox implements Renderable {
    private final Font font;
    private final int x, y, height;
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.height = height;
    }

    public String m_94155_() {
        return value;
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public void m_94199_(int length) {
        maxLength = length;
        m_94144_(value);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws only the text; the real box also draws its border and cursor.
        graphics.m_280056_(font, value, x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
    }
}
