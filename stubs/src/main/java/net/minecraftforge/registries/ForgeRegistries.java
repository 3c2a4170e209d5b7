// Stand-in for Forge's ForgeRegistries: Forge views of the game's registries.
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = BuiltInRegistries.f_257033_::register;
}
