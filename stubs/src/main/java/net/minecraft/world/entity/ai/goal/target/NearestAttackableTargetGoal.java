// Stand-in for Minecraft's NearestAttackableTargetGoal: targets the nearest matching entity within follow range (the real game provides this class).
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob f_26135_;
    private final Class<T> targetType;
    private final int randomInterval;
    private final boolean mustSee;
    private final Predicate<LivingEntity> selector;
    private LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    /**
     * mustReach is accepted but ignored, whereas Minecraft's target goals also reject targets the
     * mob cannot find a path to.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
                                       Predicate<LivingEntity> selector) {
        this.f_26135_ = mob;
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.mustSee = mustSee;
        this.selector = selector;
        m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    private double followRange() { return f_26135_.m_21051_(Attributes.f_22277_).m_22135_(); }

    private boolean valid(LivingEntity e) {
        return e != f_26135_ && e.m_6084_() && f_26135_.m_20270_(e) <= followRange()
                && (selector == null || selector.test(e)) && (!mustSee || f_26135_.m_142582_(e));
    }

    @Override
    public boolean m_8036_() {
        if (randomInterval > 0 && f_26135_.m_217043_().m_188500_() * randomInterval >= 1.0) return false;
        double r = followRange();
        target = null;
        for (T e : f_26135_.m_9236_().m_6443_(targetType, f_26135_.m_20191_().m_82400_(r), this::valid)) {
            if (target == null || f_26135_.m_20280_(e) < f_26135_.m_20280_(target)) target = e;
        }
        return target != null;
    }

    @Override
    public boolean m_8045_() {
        LivingEntity current = f_26135_.m_5448_();
        // Unlike Minecraft, keeping the target ignores mustSee and teams: one out of sight stays
        // targeted while it is alive and within follow range.
        return current != null && current == target && current.m_6084_() && f_26135_.m_20270_(current) <= followRange();
    }

    @Override public void m_8056_() { f_26135_.m_6710_(target); }
    @Override public void m_8041_() { if (f_26135_.m_5448_() == target) f_26135_.m_6710_(null); target = null; }
}
