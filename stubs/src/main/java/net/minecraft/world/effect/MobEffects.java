// Stand-in for Minecraft's MobEffects: the effects the mod applies (the real game provides this class).
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect f_19619_ = new MobEffect("glowing");
}
