// Stand-in for Forge's IForgeRegistry: a registry that DeferredRegister puts entries into.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    void register(ResourceLocation key, V value);
}
