// Stand-in for Minecraft's ItemStack: an item, a count, a custom name and NBT (the real game provides this class).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_, 0);

    private final Item item;
    private final int count;
    private CompoundTag tag;
    private Component hoverName;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean m_41619_() { return item == Items.f_41852_ || count <= 0; }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public CompoundTag m_41783_() { return tag; }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /**
     * Keeps the name in its own field instead of writing it into the stack's NBT as the game does,
     * so m_41783_ never shows it.
     */
    public ItemStack m_41714_(Component name) {
        hoverName = name;
        return this;
    }

    public Component m_41786_() { return hoverName != null ? hoverName : Component.m_237115_(item.getDescriptionId()); }

    /** The stack as the world file keeps it: item id, count, NBT and custom name. */
    public CompoundTag saveStack() {
        CompoundTag out = new CompoundTag();
        out.m_128359_("id", String.valueOf(BuiltInRegistries.f_257033_.m_7981_(item)));
        out.m_128405_("count", count);
        if (tag != null) out.m_128365_("tag", tag);
        if (hoverName != null) out.m_128359_("name", hoverName.getString());
        return out;
    }

    public static ItemStack loadStack(CompoundTag in) {
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(in.m_128461_("id"))), in.m_128451_("count"));
        if (in.m_128441_("tag")) stack.tag = in.m_128469_("tag");
        if (in.m_128441_("name")) stack.hoverName = Component.m_237113_(in.m_128461_("name"));
        return stack;
    }

    @Override public String toString() { return m_41619_() ? "empty" : count + " " + m_41786_().getString(); }
}
