// Stand-in for Minecraft's InteractionResult (the real game provides this enum).
package net.minecraft.world;

public enum InteractionResult { SUCCESS, CONSUME, PASS, FAIL }
