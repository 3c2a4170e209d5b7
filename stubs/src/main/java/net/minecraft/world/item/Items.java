// Stand-in for Minecraft's Items: the empty item (the real game provides this class).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item f_41852_ = new Item(new Item.Properties());

    static {
        BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", "air"), f_41852_);
    }
}
