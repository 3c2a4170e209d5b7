// Stand-in for Minecraft's ListTag: a plain list of tags (the real game provides this class).
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }
}
