// Stand-in for Minecraft's KeyMapping: a named key that counts its queued clicks.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<String, KeyMapping> BOUND = new HashMap<>();

    private final String name;
    private int clicks;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
    }

    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    // Stand-in only: the player presses the key once.
    public void click() {
        clicks++;
    }

    // Stand-in only: the game's controls take the key (what registering a key mapping does).
    public static void bind(KeyMapping key) {
        BOUND.put(key.name, key);
    }

    // Stand-in only: a bound key by its name, or null.
    public static KeyMapping byName(String name) {
        return BOUND.get(name);
    }
}
