/*
 * Sends a direction, distance and name cue about a threat from an EDGE mob to its player leader,
 * and records the threat through TeamOrders.reportThreat. m_8036_ takes the threat from the first
 * of three sources that applies: an emergency position stored in the mob's persistent data, the
 * mob's current visible target, or the nearest visible living entity found by the area search. The
 * order and cooldown checks apply only to the last two. m_8056_ clears the emergency data, drops
 * the target and stops lookout goals, then the mob walks to the leader, reports once in range, and
 * m_8041_ clears the cached leader and threat.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Leader-side edge threat report behavior.
 * - If an EDGE mob sees a non-allied entity, it goes to its player leader and sends a single cue with threat info.
 * - Enabled when Real Leader mode and edge reports are on.
 */
public class EdgeReportThreatGoal extends Goal {
    private final Mob mob;
    private ServerPlayer leader;
    private Vec3 threatPos;
    private String threatName;
    private int threatTeam;
    private long lastReportTick;
    private boolean active;

    public EdgeReportThreatGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (!TeamConfig.COMMON.realLeaderMode.get()) return false;
        if (!TeamConfig.COMMON.edgeReportEnabled.get()) return false;
        UUID id = mob.m_20148_();
        if (TeamManager.getRole(id) != TeamRole.EDGE) return false;
        int teamId = TeamManager.getTeamId(id);
        if (teamId <= 0) return false;
        LivingEntity leaderEntity = TeamManager.getLeaderEntity(teamId);
        if (!(leaderEntity instanceof ServerPlayer sp)) return false;
        // The leader is stored before the other checks and stays set even if this method returns
        // false.
        this.leader = sp;

        // Emergency fixed-location report takes priority over SA target logic
        try {
            CompoundTag tag = mob.getPersistentData();
            // An emergency request skips the order check, the cooldown and any visibility test; it
            // needs only all three coordinates to be other than NaN.
            if (tag.m_128471_("tm_edge_emergency")) {
                double ex = tag.m_128459_("tm_edge_emergency_x");
                double ey = tag.m_128459_("tm_edge_emergency_y");
                double ez = tag.m_128459_("tm_edge_emergency_z");
                if (!Double.isNaN(ex) && !Double.isNaN(ey) && !Double.isNaN(ez)) {
                    this.threatPos = new Vec3(ex, ey, ez);
                    // A missing name becomes an empty string, which sendCue leaves out of the
                    // message.
                    this.threatName = tag.m_128441_("tm_edge_emergency_name") ? tag.m_128461_("tm_edge_emergency_name") : "";
                    try { this.threatTeam = tag.m_128451_("tm_edge_emg_team"); } catch (Throwable ignored) { this.threatTeam = 0; }
                    return true;
                }
            }
        } catch (Throwable ignored) {}

        // If any order is active for this team, leader has priority; do not perform edge reporting
        try {
            TeamOrders.Order order = TeamOrders.getOrder(teamId);
            // A lookup that throws is ignored, and reporting carries on to the cooldown check.
            if (order != TeamOrders.Order.NONE) return false;
        } catch (Throwable ignored) {}

        // Cooldown
        Level lvl = mob.m_9236_();
        long now = lvl.m_46467_();
        long cd = TeamConfig.COMMON.edgeReportCooldownTicks.get();
        long prev = mob.getPersistentData().m_128454_("tm_edge_last_report");
        // Inside the cooldown only an active lookout request lets the check go on; with cd 200,
        // prev 1000 and now 1100, the method returns false unless LookoutManager.get returns an
        // order for this team.
        if (cd > 0 && now - prev < cd) {
            // Override cooldown if we have an active Lookout request
            try {
                LookoutManager.LookoutOrder lo = LookoutManager.get(teamId);
                if (lo == null) return false;
            } catch (Throwable t) { return false; }
        }

        // Do we see a hostile? Prefer current target if visible, else nearest visible hostile among players/mobs
        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_6084_() && DetectionUtil.isTargetInFov(mob, target) && mob.m_142582_(target)) {
            int targetTeam = TeamManager.getTeamId(target.m_20148_());
            // A visible target from the mob's own team ends the check at once, without falling
            // back to the area search.
            if (targetTeam == teamId) return false;
            // teamId is above 0 here, so only an entity whose team is allied and not secretly
            // hostile is skipped; an entity with team id 0 is never treated as allied and counts
            // as a threat.
            boolean alliedNonHostile = (teamId != 0 && targetTeam != 0 && AllianceManager.isAllied(teamId, targetTeam)) && !AllianceManager.isSecretHostile(teamId, targetTeam);
            if (alliedNonHostile) return false;
            threatPos = target.m_20182_();
            threatName = target.m_5446_().getString();
            threatTeam = targetTeam;
            return true;
        }

        // Search for nearby visible hostile to report
        if (lvl instanceof ServerLevel sl) {
            double r = 64.0;
            AABB box = mob.m_20191_().m_82400_(r);
            List<LivingEntity> cands = sl.m_6443_(LivingEntity.class, box, e -> e != mob && e.m_6084_());
            LivingEntity best = null; double bestD2 = Double.MAX_VALUE;
            for (LivingEntity e : cands) {
                int entityTeam = TeamManager.getTeamId(e.m_20148_());
                if (entityTeam == teamId) continue;
                boolean alliedNonHostile = (teamId != 0 && entityTeam != 0 && AllianceManager.isAllied(teamId, entityTeam)) && !AllianceManager.isSecretHostile(teamId, entityTeam);
                if (alliedNonHostile) continue;
                if (!DetectionUtil.isTargetInFov(mob, e)) continue;
                if (!mob.m_142582_(e)) continue;
                // The nearest candidate wins by squared distance; one 10 blocks away (100) beats
                // one 20 blocks away (400).
                double d2 = mob.m_20280_(e);
                if (d2 < bestD2) { bestD2 = d2; best = e; }
            }
            if (best != null) {
                threatPos = best.m_20182_();
                threatName = best.m_5446_().getString();
                threatTeam = TeamManager.getTeamId(best.m_20148_());
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_8056_() {
        active = true;
        // Dropping the target keeps the trip from turning into a fight, and m_8037_ repeats this
        // every tick.
        mob.m_6710_(null);
        // Clear emergency flag so we only run one trip per request
        try { CompoundTag tag = mob.getPersistentData(); if (tag.m_128471_("tm_edge_emergency")) { tag.m_128379_("tm_edge_emergency", false); tag.m_128473_("tm_edge_emergency_x"); tag.m_128473_("tm_edge_emergency_y"); tag.m_128473_("tm_edge_emergency_z"); if (tag.m_128441_("tm_edge_emergency_name")) tag.m_128473_("tm_edge_emergency_name"); } } catch (Throwable ignored) {}
        double arrive = TeamConfig.COMMON.edgeReportArrivalRadius.get();
        // Stop any lookout goal on this mob while we go report
        try {
            // Exceptions while stopping lookout goals are swallowed so the report trip still
            // starts.
            for (WrappedGoal w : mob.f_21345_.m_148105_()) {
                Goal g = w.m_26015_();
                if (g instanceof TeamLookoutGoal lg) {
                    lg.m_8041_();
                }
            }
        } catch (Throwable ignored) {}
        if (mob.m_20270_(leader) <= arrive) {
            sendCue();
            m_8041_();
        } else {
            mob.m_21573_().m_5624_(leader, 1.3);
        }
    }

    @Override
    public boolean m_8045_() {
        if (!active) return false;
        if (leader == null || leader.m_213877_()) return false;
        // Unlike EdgeClearReportGoal, a target does not end this goal, because the tick keeps
        // clearing it.
        return true; // the tick ends the goal once the report is sent
    }

    @Override
    public void m_8037_() {
        if (leader == null) return;
        mob.m_21563_().m_148051_(leader);
        mob.m_21573_().m_5624_(leader, 1.3);
        if (mob.m_5448_() != null) mob.m_6710_(null);
        double arrive = TeamConfig.COMMON.edgeReportArrivalRadius.get();
        if (mob.m_20270_(leader) <= arrive) {
            sendCue();
            m_8041_();
        }
    }

    private void sendCue() {
        if (leader == null || leader.m_213877_() || threatPos == null) return;
        Vec3 from = leader.m_20182_();
        double dx = threatPos.f_82479_ - from.f_82479_;
        double dz = threatPos.f_82481_ - from.f_82481_;
        // Distance and direction are horizontal and measured from the leader, not the mob; dx 30
        // and dz -40 give "Threat NE (50m)", and the int cast truncates, so 49.9 shows as 49.
        double dist = Math.sqrt(dx*dx + dz*dz);
        String dir = dirFrom(dx, dz);
        String msg = "Threat " + dir + " (" + (int)dist + "m)" + ((threatName != null && !threatName.isEmpty()) ? (": " + threatName) : "");
        leader.m_5661_(Component.m_237113_(msg), true);
        long now = mob.m_9236_().m_46467_();
        // The team id is looked up again because m_8036_ keeps it only in a local variable.
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        TeamOrders.reportThreat(teamId, threatPos, threatName, now, null);
        // The shared tm_edge_last_report stamp restarts the cooldown for both edge report goals.
        mob.getPersistentData().m_128356_("tm_edge_last_report", now);
        // Clear any one-shot Lookout request after we have reported
        try {
            LookoutManager.LookoutOrder lo = LookoutManager.get(teamId);
            if (lo != null) LookoutManager.clear(teamId);
        } catch (Throwable ignored) {}
    }

    /**
     * Converts a horizontal offset to one of eight compass labels: atan2(dx, -dz) gives a
     * clockwise bearing with negative z as N, and adding 22.5 before dividing by 45 centers each
     * label on its direction. The & 7 wraps bearings from 337.5 upward back to N; 350 gives
     * floor(372.5 / 45) = 8, which masks to 0.
     */
    private static String dirFrom(double dx, double dz) {
        double ang = Math.toDegrees(Math.atan2(dx, -dz));
        if (ang < 0) ang += 360.0;
        int idx = (int)Math.floor((ang + 22.5) / 45.0) & 7;
        switch (idx) {
            case 0: return "N";
            case 1: return "NE";
            case 2: return "E";
            case 3: return "SE";
            case 4: return "S";
            case 5: return "SW";
            case 6: return "W";
            default: return "NW";
        }
    }

    @Override
    public void m_8041_() {
        // threatTeam is not reset, but every path where m_8036_ returns true sets it before
        // m_8056_ runs.
        active = false;
        mob.m_21573_().m_26573_();
        leader = null;
        threatPos = null;
        threatName = null;
    }
}
