// Stand-in for Minecraft's ParticleTypes: the particles the lookout beam uses (the real game provides this class).
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("end_rod");
    public static final SimpleParticleType f_175827_ = new SimpleParticleType("electric_spark");
    public static final SimpleParticleType f_175830_ = new SimpleParticleType("glow");
}
