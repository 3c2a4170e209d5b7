// Stand-in for Minecraft's ParticleOptions: a particle kind to send (the real game provides this interface).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
