// Stand-in for the Sound Attract mod's FollowerEdgeRelayGoal: an edge mob that has a target goes back to its group's leader (the real mod provides this class).
package com.example.soundattract.ai;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class FollowerEdgeRelayGoal extends Goal {
    private static final double ARRIVED = 3.0;
    private final Mob mob;
    private final double speed;
    private Mob leader;

    public FollowerEdgeRelayGoal(Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        leader = null;
        if (mob.m_5448_() == null) return false;
        for (Map.Entry<Mob, Set<Mob>> e : MobGroupManager.getData(mob.m_9236_().m_46472_().m_135782_()).lastEdgeMobMap.entrySet()) {
            if (e.getKey() != mob && e.getKey().m_6084_() && e.getValue().contains(mob)) leader = e.getKey();
        }
        return leader != null && mob.m_20270_(leader) > ARRIVED;
    }

    @Override public void m_8037_() { mob.m_21573_().m_5624_(leader, speed); }
    @Override public void m_8041_() { mob.m_21573_().m_26573_(); }
}
