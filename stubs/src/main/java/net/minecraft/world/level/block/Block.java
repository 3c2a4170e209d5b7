// Stand-in for Minecraft's Block: a kind of block with its item form (the real game provides this class).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final Item item = new Item(new Item.Properties());
    private final BlockState state = new BlockState(this);

    public Block(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        BuiltInRegistries.f_256975_.register(id, this);
        if (!name.equals("air")) BuiltInRegistries.f_257033_.register(id, item);
    }

    public Item m_5456_() { return item; }
    public BlockState m_49966_() { return state; }
}
