// Stand-in for Minecraft's Enemy marker interface: hostile creatures (the real game provides this interface).
package net.minecraft.world.entity.monster;

public interface Enemy {
}
