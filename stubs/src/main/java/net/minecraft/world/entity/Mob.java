// Stand-in for Minecraft's Mob: goal and target selectors, navigation, look control and target (the real game provides this class).
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl(this);
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity m_5448_() { return target; }

    /** Sets the target through LivingChangeTargetEvent; a cancelled event keeps the old target. */
    public void m_6710_(LivingEntity newTarget) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, newTarget);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        target = event.getNewTarget();
    }

    public void m_21530_() {} // mobs never despawn here
    public PathNavigation m_21573_() { return navigation; }
    public LookControl m_21563_() { return lookControl; }

    @Override
    public void tick() {
        super.tick();
        if (target != null && !target.m_6084_()) target = null;
        f_21346_.tick();
        f_21345_.tick();
        navigation.tick();
        lookControl.tick();
    }
}
