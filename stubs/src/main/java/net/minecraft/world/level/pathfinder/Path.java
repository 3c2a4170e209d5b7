// Stand-in for Minecraft's Path: a way a navigation can walk; the stand-in walks straight (the real game provides this class).
package net.minecraft.world.level.pathfinder;

public class Path {
}
