// Stand-in for Minecraft's Component: chat text; literal text, or a translation key shown as the key itself.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key);
    }
}
