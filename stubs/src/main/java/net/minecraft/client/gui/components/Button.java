// Stand-in for Minecraft's Button: a labelled box that calls its OnPress when pressed and draws its label.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button implements Renderable {
    public interface OnPress {
        void m_93750_(Button button);
    }

    private final Component message;
    private final OnPress onPress;
    private final int x, y, width, height;

    private Button(Component message, OnPress onPress, int x, int y, int width, int height) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        String label = message.getString();
        // Draws only the centred label; the real Button also draws its background and reacts to
        // hover and focus.
        graphics.m_280056_(font, label, x + (width - font.m_92895_(label)) / 2, y + (height - 8) / 2, 0xFFFFFFFF, true);
    }

    // Stand-in only: the player clicks the button.
    public void press() {
        onPress.m_93750_(this);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        /**
         * Unset bounds stay 0 here; Minecraft's builder defaults to 150 by 20.
         */
        private int x, y, width, height;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button m_253136_() {
            return new Button(message, onPress, x, y, width, height);
        }
    }
}
