// Stand-in for Minecraft's MutableComponent: a component whose style can be changed.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    // Colours do not show in the stand-in's plain text output, so the style is not kept.
    public MutableComponent m_130940_(ChatFormatting format) {
        return this;
    }

    @Override
    public String getString() {
        return text;
    }
}
