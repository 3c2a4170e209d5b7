package com.example.teammanagement.ai;

import com.example.teammanagement.integration.RaidPrepHold;
import com.example.teammanagement.team.TeamManager;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Suppresses targeting for team mobs while a raid-prep hold is active for their team.
 */
public class TeamRaidPrepSuppressGoal extends Goal {
    private final Mob mob;

    public TeamRaidPrepSuppressGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.TARGET, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // A team id of zero or below counts as no team, so mobs without a team are never
        // suppressed.
        if (teamId <= 0) return false;
        return RaidPrepHold.shouldSuppressAttacks(teamId);
    }

    @Override
    public boolean m_8045_() {
        // This reuses the start condition, so the goal stops as soon as the hold lifts or the
        // mob's team id drops to zero or below.
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        mob.m_6710_(null);
    }

    @Override
    public void m_8037_() {
        // This passes null to m_6710_ again whenever m_5448_ returns a value, which covers
        // anything set after m_8056_ ran.
        if (mob.m_5448_() != null) {
            mob.m_6710_(null);
        }
    }
}
