// Stand-in for Forge's RegisterKeyMappingsEvent: mods hand their key mappings to the game's controls.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping key) {
        KeyMapping.bind(key);
    }
}
