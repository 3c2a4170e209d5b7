// Stand-in for Minecraft's BuiltInRegistries: the item, block and entity type registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    public static final Registry<Item> f_257033_ = new Registry<>(new ResourceLocation("minecraft", "air"));
    public static final Registry<Block> f_256975_ = new Registry<>(new ResourceLocation("minecraft", "air"));
    /**
     * With no default key, an unknown entity id gives null here; the game's entity type registry
     * falls back to pig.
     */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(null);
}
