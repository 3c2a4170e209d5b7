// Stand-in for Minecraft's Player: a living entity with a game profile and an inventory (the real game provides this class).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    /** The 9 hotbar slots come first; the selected one is the main hand. */
    public final List<ItemStack> inventory = new ArrayList<>();
    public int selected;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.uuid = profile.getId();
        for (int i = 0; i < 36; i++) inventory.add(ItemStack.f_41583_);
    }

    public GameProfile m_36316_() { return profile; }
    @Override public Component m_7755_() { return Component.m_237113_(profile.getName()); }
    @Override public ItemStack m_21205_() { return inventory.get(selected); }
    public ItemStack m_21120_(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_(); }

    /**
     * Puts the whole stack into the first empty slot, without first merging it into a matching
     * stack as the game's inventory does; false means the stack was not stored.
     */
    public boolean m_36356_(ItemStack stack) {
        for (int i = 0; i < inventory.size(); i++) {
            if (inventory.get(i).m_41619_()) {
                inventory.set(i, stack);
                return true;
            }
        }
        return false;
    }

    /** Nothing picks dropped items up in the stand-in: the stack is gone. */
    public void m_36176_(ItemStack stack, boolean traceItem) {
    }

    @Override
    public CompoundTag saveEntity() {
        CompoundTag tag = super.saveEntity();
        ListTag inv = new ListTag();
        for (ItemStack stack : inventory) inv.add(stack.saveStack());
        tag.m_128365_("inventory", inv);
        tag.m_128405_("selected", selected);
        return tag;
    }

    @Override
    public void loadEntity(CompoundTag tag) {
        super.loadEntity(tag);
        ListTag inv = tag.m_128437_("inventory", 10);
        for (int i = 0; i < inv.size(); i++) inventory.set(i, ItemStack.loadStack(inv.m_128728_(i)));
        selected = tag.m_128451_("selected");
    }

    public abstract void m_5661_(Component message, boolean actionBar);
}
