/*
 * Sends a one-time "Clear." message from an EDGE mob to its player leader while the mob has a
 * running sound attraction goal. m_8036_ checks config, role, team and leader, caches the leader,
 * and requires no current target, a running goal of the looked-up class and an expired cooldown.
 * m_8056_ and m_8037_ walk the mob to the leader at speed 1.2 until it is inside the arrival
 * radius, then report and call m_8041_. The report time goes under tm_edge_last_report, the key
 * EdgeReportThreatGoal also reads, so either report delays the other.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Leader-side edge scout report behavior.
 * - When an EDGE mob runs a sound-based AttractionGoal (SA), it goes to its player leader and sends "Clear." once.
 * - Enabled when Real Leader mode, edge reports and edge scouting to sounds are all on.
 */
public class EdgeClearReportGoal extends Goal {
    private final Mob mob;
    private ServerPlayer leader;
    private boolean active;

    public EdgeClearReportGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!TeamConfig.COMMON.realLeaderMode.get()) return false;
        if (!TeamConfig.COMMON.edgeReportEnabled.get()) return false;
        if (!TeamConfig.COMMON.edgeScoutToSound.get()) return false;
        UUID id = mob.m_20148_();
        if (TeamManager.getRole(id) != TeamRole.EDGE) return false;
        int teamId = TeamManager.getTeamId(id);
        if (teamId <= 0) return false;
        LivingEntity leaderEntity = TeamManager.getLeaderEntity(teamId);
        if (!(leaderEntity instanceof ServerPlayer sp)) return false;
        // The leader is cached before the remaining checks, so it can be set even when this method
        // returns false.
        this.leader = sp;

        if (mob.m_5448_() != null) return false; // do not interrupt combat

        // Any exception, including a failed class lookup, counts as not scouting, so the goal
        // cannot start unless that class loads.
        boolean scouting = mob.f_21345_.m_148105_().stream().anyMatch(w -> {
            try {
                return w.m_7620_() && Class.forName("com.example.soundattract.ai.AttractionGoal").isInstance(w.m_26015_());
            } catch (Throwable t) {
                return false;
            }
        });
        if (!scouting) return false;

        long now = mob.m_9236_().m_46467_();
        long cd = TeamConfig.COMMON.edgeReportCooldownTicks.get();
        long prev = mob.getPersistentData().m_128454_("tm_edge_last_report");
        // A cooldown of zero or less disables the wait; with cd 200 and a last report at tick
        // 1000, the goal may start again from tick 1200.
        return cd <= 0 || now - prev >= cd;
    }

    @Override
    public void m_8056_() {
        active = true;
        double arrive = TeamConfig.COMMON.edgeReportArrivalRadius.get();
        if (mob.m_20270_(leader) <= arrive) {
            sendClear();
            // Calling m_8041_ here clears active, so m_8045_ returns false and the goal ends
            // without moving.
            m_8041_();
        } else {
            mob.m_21573_().m_5624_(leader, 1.2);
        }
    }

    @Override
    public boolean m_8045_() {
        if (!active) return false;
        if (leader == null || leader.m_213877_()) return false;
        // A target acquired during the trip stops the goal before any report is sent.
        return mob.m_5448_() == null; // the tick reports and ends the goal on arrival
    }

    @Override
    public void m_8037_() {
        if (leader == null) return;
        mob.m_21563_().m_148051_(leader);
        // The move order is reissued every tick so the mob follows a leader who keeps moving.
        mob.m_21573_().m_5624_(leader, 1.2);
        double arrive = TeamConfig.COMMON.edgeReportArrivalRadius.get();
        if (mob.m_20270_(leader) <= arrive) {
            sendClear();
            m_8041_();
        }
    }

    private void sendClear() {
        if (leader == null || leader.m_213877_()) return;
        leader.m_5661_(Component.m_237113_("Clear."), true);
        long now = mob.m_9236_().m_46467_();
        // Stamping the shared key restarts the cooldown for both edge report goals.
        mob.getPersistentData().m_128356_("tm_edge_last_report", now);
    }

    @Override
    public void m_8041_() {
        active = false;
        mob.m_21573_().m_26573_();
        leader = null;
    }
}
