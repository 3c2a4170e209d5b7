// Stand-in for the Sound Attract mod's AttractionGoal: a mob without a target walks to a recent noise it hears (the real mod provides this class).
package com.example.soundattract.ai;

import com.example.soundattract.SoundAttractionEvents;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Holds no control flag: it only sets the way, so goals of the mob's own mod may run beside it. */
public class AttractionGoal extends Goal {
    private static final double HEARING_RANGE = 32.0, ARRIVED = 2.0;
    private final Mob mob;
    private final double speed;
    private SoundAttractionEvents.Noise noise;
    private long lastHeard = Long.MIN_VALUE;

    public AttractionGoal(Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_5448_() != null) return false;
        noise = SoundAttractionEvents.heard(mob.m_9236_(), mob.m_20182_(), HEARING_RANGE, lastHeard);
        return noise != null;
    }

    @Override
    public boolean m_8045_() {
        return mob.m_5448_() == null && mob.m_20238_(noise.pos()) > ARRIVED * ARRIVED
                && mob.m_9236_().m_46467_() - noise.time() <= SoundAttractionEvents.NOISE_TICKS;
    }

    @Override
    public void m_8056_() {
        lastHeard = noise.time();
        mob.m_21573_().m_26519_(noise.pos().f_82479_, noise.pos().f_82480_, noise.pos().f_82481_, speed);
    }
}
