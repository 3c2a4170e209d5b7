// Stand-in for Minecraft's SavedData: world data written to the world folder when dirty (the real game provides this class).
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);
    public void m_77762_() { dirty = true; }
    public void m_77760_(boolean dirty) { this.dirty = dirty; }
}
