// Stand-in for Minecraft's Tag: the common type of the NBT values that hold other tags (compounds and lists).
package net.minecraft.nbt;

public interface Tag {
}
