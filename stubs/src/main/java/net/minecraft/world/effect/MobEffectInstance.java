// Stand-in for Minecraft's MobEffectInstance: an effect with its remaining duration (the real game provides this class).
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffect m_19544_() { return effect; }

    /** Counts one tick down; false once the effect has run out. */
    public boolean tickDown() { return --duration > 0; }

    @Override public String toString() { return effect + (amplifier > 0 ? " " + (amplifier + 1) : "") + " (" + duration + ")"; }
}
