package com.example.teammanagement.integration;

import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.Iterator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

/**
 * Read-only query against an optional addon mod (SoundAttract). The addon's goal class is resolved
 * reflectively once; if it is missing, all queries report false.
 */
public final class RaidPrepHold {
    private static volatile Class<?> cFollowerEdgeRelayGoal;
    private static volatile boolean resolved;

    private RaidPrepHold() {
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        synchronized (RaidPrepHold.class) {
            if (resolved) {
                return;
            }
            try {
                cFollowerEdgeRelayGoal = Class.forName("com.example.soundattract.ai.FollowerEdgeRelayGoal");
            } catch (Throwable ignored) {
            }
            resolved = true;
        }
    }

    /**
     * @return true if this mob has a FollowerEdgeRelayGoal among its goals that is currently running
     */
    public static boolean isEdgeReporting(Mob mob) {
        resolve();
        if (cFollowerEdgeRelayGoal == null) {
            return false;
        }
        try {
            Iterator<WrappedGoal> iterator = mob.f_21345_.m_148105_().iterator();
            while (iterator.hasNext()) {
                WrappedGoal w = iterator.next();
                if (cFollowerEdgeRelayGoal.isInstance(w.m_26015_()) && w.m_7620_()) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * For a team: true if leader is a non-player Mob (raid-style team) and any EDGE unit is reporting-prepping via the
     * optional addon.
     */
    public static boolean shouldSuppressAttacks(int teamId) {
        if (teamId <= 0) {
            return false;
        }
        boolean[] leaderIsMob = {false};
        boolean[] edgeReporting = {false};
        TeamManager.forEachMemberEntity(teamId, e -> {
            if (!(e instanceof Mob m)) {
                return;
            }
            TeamRole role = TeamManager.getRole(m.m_20148_());
            if (role == TeamRole.LEADER) {
                if (!(e instanceof ServerPlayer)) {
                    leaderIsMob[0] = true;
                }
            } else if (role == TeamRole.EDGE) {
                if (isEdgeReporting(m)) {
                    edgeReporting[0] = true;
                }
            }
        });
        return leaderIsMob[0] && edgeReporting[0];
    }
}
