// Stand-in for Minecraft's Item: a kind of item and what using it does (the real game provides this class).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Item {
    final int maxStackSize;

    public Item(Properties properties) { this.maxStackSize = properties.maxStackSize; }

    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** The item's registry id as its name, e.g. item.teammanagement.team_stick (no language files in the stand-in). */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;

        public Properties m_41487_(int size) {
            maxStackSize = size;
            return this;
        }
    }
}
