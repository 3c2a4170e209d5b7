// Stand-in for Minecraft's PathNavigation: walks straight on the ground at its target a little each tick, no path-finding (the real game provides this class).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 goal;
    private Entity followed;
    private double speed;

    public PathNavigation(Mob mob) { this.mob = mob; }

    /** A straight path to a standable block (air with solid ground below) at the block or on top of it, no further than follow range. */
    public Path m_7864_(BlockPos pos, int accuracy) {
        BlockPos stand = mob.m_9236_().m_8055_(pos).m_60795_() ? pos : pos.m_7494_();
        boolean standable = mob.m_9236_().m_8055_(stand).m_60795_() && !mob.m_9236_().m_8055_(stand.m_7495_()).m_60795_();
        double range = mob.m_21051_(Attributes.f_22277_).m_22135_() * 2;
        return standable && mob.m_20238_(Vec3.m_82512_(stand)) <= range * range ? new Path() : null;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        goal = new Vec3(x, y, z);
        followed = null;
        this.speed = speed;
        return true;
    }

    public boolean m_5624_(Entity entity, double speed) {
        followed = entity;
        goal = entity.m_20182_();
        this.speed = speed;
        return true;
    }

    public boolean m_26571_() { return goal == null; }
    public void m_26573_() { goal = null; followed = null; }

    public void tick() {
        if (goal == null) return;
        if (followed != null) goal = followed.m_20182_();
        Vec3 pos = mob.m_20182_();
        Vec3 delta = new Vec3(goal.f_82479_ - pos.f_82479_, 0, goal.f_82481_ - pos.f_82481_);
        double dist = delta.m_82554_(Vec3.f_82478_);
        double step = mob.m_21051_(Attributes.f_22279_).m_22135_() * speed;
        if (dist <= Math.max(step, 0.5)) {
            mob.setPos(goal.f_82479_, pos.f_82480_, goal.f_82481_);
            m_26573_();
            return;
        }
        Vec3 next = pos.m_82549_(delta.m_82490_(step / dist));
        mob.setPos(next.f_82479_, next.f_82480_, next.f_82481_);
        mob.lookAt(goal.f_82479_, goal.f_82480_ + mob.m_20192_(), goal.f_82481_);
    }
}
