package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.integration.SoundAttractIntegrator;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sends an edge-role mob from a team to a lookout spot, where it orbits and scans for hostiles. It
 * then walks back to the team leader and reports either a threat or "No enemy found". The
 * returning phase is mirrored in the mob's persistent data under "tm_lookout_returning", so a
 * restarted goal resumes the walk back instead of re-approaching.
 */
public class TeamLookoutGoal extends Goal {
    private final Mob mob;
    private int teamId;
    private LookoutManager.LookoutOrder order;
    private Vec3 targetPos;
    private LivingEntity leader;
    private long arrivedTick;
    private boolean scanning;
    private boolean active;
    private boolean returning;
    // Orbit scan using navigation -> circular cover with timed steps
    private double orbitAngle;
    private int lastOrbitTick;
    /**
     * Each step moves the orbit point pi/8 (22.5 degrees) every 6 ticks, so one full loop takes 16
     * steps, or 96 ticks. Two passes therefore mean at least about 192 ticks of scanning after
     * arrival.
     */
    private static final double ORBIT_RADIUS = 2.75;
    private static final int ORBIT_STEP_TICKS = 6; // move every N ticks
    private static final double LOOK_UP_OFFSET = 0.6;
    private static final double LOOK_DOWN_OFFSET = 0.6;
    // Number of full orbits to perform before returning.
    private static final int MIN_SCAN_PASSES = 2; // ensure at least this many orbits before returning
    private int passCount = 0;
    private boolean favorUp = true; // bias look toward up first, then down
    private boolean emergency = false;
    private Vec3 emergencyPos = null;
    private String emergencyName = null;
    private long returningSinceTick = 0L;
    private double lastLeaderDist = Double.MAX_VALUE;
    private int noProgressTicks = 0;
    private long approachStartTick = 0L;  // tick when we started approaching
    private double lastTargetDist = Double.MAX_VALUE;  // track progress toward target
    private int stuckTicks = 0;  // count ticks without progress

    public TeamLookoutGoal(Mob mob) {
        this.mob = mob;
        // Taking MOVE, LOOK and TARGET together keeps other goals that use any of these flags from
        // running alongside this one.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        UUID id = mob.m_20148_();
        if (TeamManager.getRole(id) != TeamRole.EDGE) return false;
        this.teamId = TeamManager.getTeamId(id);
        // Team ids of zero or below mean no team, so later code can rely on teamId being positive.
        if (this.teamId <= 0) return false;

        this.order = LookoutManager.get(this.teamId);
        if (this.order == null) return false;

        this.leader = TeamManager.getLeaderEntity(this.teamId);
        if (leader == null || !leader.m_6084_()) return false;

        // Try claim lookout
        if (!LookoutManager.attemptClaim(this.teamId, id)) return false;

        this.targetPos = this.order.pos;
        // If previously returning (auto-resume), keep returning and skip re-approach
        this.returning = mob.getPersistentData().m_128471_("tm_lookout_returning");
        return this.targetPos != null;
    }

    @Override
    public void m_8056_() {
        this.scanning = false;
        this.active = true;
        // Only reset returning if NOT auto-resuming (preserve returning state if set before goal starts)
        if (!mob.getPersistentData().m_128471_("tm_lookout_returning")) {
            this.returning = false;
        }
        this.returningSinceTick = 0L;
        this.lastLeaderDist = Double.MAX_VALUE;
        this.noProgressTicks = 0;
        this.approachStartTick = mob.m_9236_().m_46467_();  // start approach timeout tracking
        this.lastTargetDist = Double.MAX_VALUE;
        this.stuckTicks = 0;
        // Marks the mob as a deserter for the duration of the goal. This is undone in m_8041_, and
        // failures are ignored so they cannot block the goal.
        try { if (mob.m_9236_() instanceof ServerLevel sl) SoundAttractIntegrator.setDeserter(sl, mob, true); } catch (Throwable ignored) {}

        // Runs the same arrival check as the returning branch of m_8037_, so a mob that resumes
        // already next to the leader reports at once. If the leader is gone or dead, the goal ends
        // here.
        if (this.returning) {
            // We are already returning; do not change pathing or reset arrivals
            if (leader == null || leader.m_213877_()) this.leader = TeamManager.getLeaderEntity(this.teamId);
            if (leader != null && leader.m_6084_()) {
                mob.m_21573_().m_5624_(leader, 1.3);
                this.mob.m_21563_().m_148051_(leader);
                if (this.mob.m_5448_() != null) this.mob.m_6710_(null);

                double d = this.mob.m_20270_(leader);
                if (d <= TeamConfig.COMMON.edgeReportArrivalRadius.get()) {
                    finalizeReport();
                } else {
                    long now = this.mob.m_9236_().m_46467_();
                    if (returningSinceTick == 0L) returningSinceTick = now;
                    updateProgressWatchdog(d, now);
                }
            } else {
                this.active = false;
                this.m_8041_();
            }
            return;
        }

        this.arrivedTick = 0L;
        if (this.targetPos != null) {
            this.mob.m_21573_().m_26573_();
            this.mob.m_21573_().m_26519_(this.targetPos.f_82479_, this.targetPos.f_82480_, this.targetPos.f_82481_, 1.2);
        }
        this.orbitAngle = 0.0;
        this.lastOrbitTick = (int) this.mob.m_9236_().m_46467_();
        // Ensure no auto-attack is pushing pathing
        this.mob.m_6710_(null);
        this.passCount = 0;
        this.favorUp = true;
    }

    @Override
    public boolean m_8045_() {
        return this.active;
    }

    @Override
    public boolean m_6767_() {
        return this.returning;
    }

    @Override
    public void m_8037_() {
        if (this.targetPos == null) return;

        // Check if target position was updated by a new spot order during approach
        if (!this.returning) {
            LookoutManager.LookoutOrder currentOrder = LookoutManager.get(this.teamId);
            if (currentOrder != null && currentOrder.pos != null) {
                double distToNewPos = this.targetPos.m_82554_(currentOrder.pos);
                // Ignores order moves of 5 blocks or less, which avoids restarting the approach
                // for small adjustments. The position is re-read only while approaching, never
                // once returning.
                if (distToNewPos > 5.0) {
                    // Target changed (new spot ordered) - update and resume approaching
                    this.targetPos = currentOrder.pos;
                    this.order = currentOrder;
                    this.scanning = false;  // Reset scanning flag
                    this.arrivedTick = 0L;  // Reset arrival tracking
                    this.approachStartTick = this.mob.m_9236_().m_46467_();  // Reset timeout
                    this.lastTargetDist = Double.MAX_VALUE;
                    this.stuckTicks = 0;
                    this.passCount = 0;  // Reset scan count
                    this.orbitAngle = 0.0;
                    // Re-navigate to new target
                    this.mob.m_21573_().m_26573_();
                    this.mob.m_21573_().m_26519_(this.targetPos.f_82479_, this.targetPos.f_82480_, this.targetPos.f_82481_, 1.2);
                }
            }
        }

        // If returning, navigate to leader and report upon arrival
        if (this.returning) {
            if (leader == null || leader.m_213877_()) this.leader = TeamManager.getLeaderEntity(this.teamId);
            if (leader != null && leader.m_6084_()) {
                mob.m_21573_().m_5624_(leader, 1.3);
                this.mob.m_21563_().m_148051_(leader);
                if (this.mob.m_5448_() != null) this.mob.m_6710_(null);

                double d = this.mob.m_20270_(leader);
                if (d <= TeamConfig.COMMON.edgeReportArrivalRadius.get()) {
                    finalizeReport();
                } else {
                    long now = this.mob.m_9236_().m_46467_();
                    if (returningSinceTick == 0L) returningSinceTick = now;
                    updateProgressWatchdog(d, now);
                }
            } else {
                this.active = false;
                this.m_8041_();
            }
            return;
        }

        // Determine current attacker (fallback to damage source for projectiles/arrows)
        LivingEntity attacker = this.mob.m_21188_();
        if (attacker == null) {
            var ds = this.mob.m_21225_();
            if (ds != null) {
                var srcEnt = ds.m_7639_();
                if (srcEnt instanceof Projectile pr) {
                    var owner = pr.m_19749_();
                    if (owner instanceof LivingEntity le) attacker = le;
                } else if (srcEnt instanceof LivingEntity le) {
                    attacker = le;
                }
            }
        }
        if (!this.scanning) {
            // The path is reissued every tick while approaching, so a failed or finished path is
            // retried.
            this.mob.m_21573_().m_26519_(this.targetPos.f_82479_, this.targetPos.f_82480_, this.targetPos.f_82481_, 1.2);
            double currentDist = this.mob.m_20238_(this.targetPos);
            double horizontalDist = Math.sqrt(Math.pow(this.mob.m_20185_() - this.targetPos.f_82479_, 2) + Math.pow(this.mob.m_20189_() - this.targetPos.f_82481_, 2)); // horizontal-only distance
            double verticalDist = Math.abs(this.mob.m_20186_() - this.targetPos.f_82480_);  // vertical distance

            // Arrived when within 1.5 blocks (squared distance 2.25) and at most 2 blocks vertically
            if (currentDist <= 2.25 && verticalDist <= 2.0) {
                this.scanning = true;
                this.arrivedTick = this.mob.m_9236_().m_46467_();
            } else {
                long now = this.mob.m_9236_().m_46467_();

                // Track progress toward target for stuck detection
                if (currentDist >= this.lastTargetDist - 0.5) {  // Not making progress
                    this.stuckTicks++;
                } else {
                    this.stuckTicks = 0;
                    this.lastTargetDist = currentDist;
                }

                // Close horizontally but far vertically: the position is likely above/below us
                // and unreachable by ground pathfinding
                if (horizontalDist < 3.0 && verticalDist > 4.0 && stuckTicks > 40) {
                    if (leader instanceof ServerPlayer sp) {
                        sp.m_5661_(Component.m_237113_("§c[Lookout] Position unreachable (too high/low). Returning..."), true);
                    }
                    switchToReturning();
                    return;
                }

                // Check for approach timeout - mob can't reach position or position is unreachable
                int timeout = TeamConfig.COMMON.lookoutUnreachableTimeout.get();
                if (stuckTicks > 60 || (now - this.approachStartTick) > timeout) {  // 60 ticks = 3 seconds
                    if (leader instanceof ServerPlayer sp) {
                        sp.m_5661_(Component.m_237113_("§c[Lookout] Position unreachable. Returning..."), true);
                    }
                    switchToReturning();
                    return;
                }
            }
        } else {
            // Orbit scanning in circular path using navigation
            int now = (int) this.mob.m_9236_().m_46467_();
            // The orbit step, look change, hostile scan and pass count all run only every
            // ORBIT_STEP_TICKS ticks.
            if (now - this.lastOrbitTick >= ORBIT_STEP_TICKS) {
                this.lastOrbitTick = now;
                this.orbitAngle += (Math.PI / 8.0); // 22.5 deg per step
                double ox = Math.cos(this.orbitAngle) * ORBIT_RADIUS;
                double oz = Math.sin(this.orbitAngle) * ORBIT_RADIUS;
                Vec3 next = new Vec3(this.targetPos.f_82479_ + ox, this.targetPos.f_82480_, this.targetPos.f_82481_ + oz);
                this.mob.m_21573_().m_26519_(next.f_82479_, next.f_82480_, next.f_82481_, 1.1);
                // Alternate look up/down during orbit
                double lookOffset = this.favorUp ? LOOK_UP_OFFSET : -LOOK_DOWN_OFFSET;
                // Looks 5.75 blocks out from the spot centre (radius plus 3) along the same angle,
                // raised or lowered by 0.6. This means it looks outward rather than at the centre.
                Vec3 lookAt = new Vec3(this.targetPos.f_82479_ + Math.cos(this.orbitAngle) * (ORBIT_RADIUS + 3.0), this.targetPos.f_82480_ + lookOffset, this.targetPos.f_82481_ + Math.sin(this.orbitAngle) * (ORBIT_RADIUS + 3.0));
                this.mob.m_21563_().m_24964_(lookAt);

                // Proximity scan: detect any hostile within 64 blocks of lookout location (any type, not just current attacker)
                try {
                    if (this.mob.m_9236_() instanceof ServerLevel sl) {
                        double r = 64.0;
                        // The scan uses a cube of side 128 centred on the spot, not a sphere.
                        // "Nearest" is measured from the mob, not from the spot.
                        AABB box = new AABB(this.targetPos.f_82479_ - r, this.targetPos.f_82480_ - r, this.targetPos.f_82481_ - r,
                                this.targetPos.f_82479_ + r, this.targetPos.f_82480_ + r, this.targetPos.f_82481_ + r);
                        List<LivingEntity> cands = sl.m_6443_(LivingEntity.class, box, candidate -> candidate instanceof Monster && candidate.m_6084_());
                        LivingEntity nearest = null; double best = Double.MAX_VALUE;
                        for (LivingEntity e : cands) {
                            int entityTeam = TeamManager.getTeamId(e.m_20148_());
                            // Team 0 is never allied, so unteamed monsters always count as
                            // hostile. A secret-hostile flag overrides an alliance.
                            boolean allied = (this.teamId == 0 || entityTeam == 0) ? false : AllianceManager.isAllied(this.teamId, entityTeam) && !AllianceManager.isSecretHostile(this.teamId, entityTeam);
                            if (entityTeam != this.teamId && !allied) {
                                double d2 = this.mob.m_20280_(e);
                                if (d2 < best) { best = d2; nearest = e; }
                            }
                        }
                        if (nearest != null) {
                            // Look at nearest hostile; report it if visible
                            this.mob.m_21563_().m_148051_(nearest);
                            // A hostile that is not in line of sight is only looked at, not
                            // reported, and scanning continues.
                            if (this.mob.m_142582_(nearest)) {
                                this.emergency = true; this.emergencyPos = nearest.m_20182_();
                                try { this.emergencyName = nearest.m_5446_().getString(); } catch (Throwable ignored) {}
                                switchToReturning();
                                return;
                            }
                        }
                    }
                } catch (Throwable ignored) {}

                // Count scan pass only after traversing full 2π loop
                if (this.orbitAngle >= (this.passCount + 1) * Math.PI * 2.0) {
                    this.passCount++;
                    // Alternate look bias between passes
                    this.favorUp = !this.favorUp;
                }
            }
            // Do not engage; keep from auto-attack during scan
            if (this.mob.m_5448_() != null) this.mob.m_6710_(null);
            if (this.passCount >= MIN_SCAN_PASSES) {
                // Return with report (without emergency)
                switchToReturning();
                return;
            }
        }

        // Emergency monitoring (immediate return regardless of state)
        if (attacker != null && attacker.m_6084_()) {
            int attackerTeam = TeamManager.getTeamId(attacker.m_20148_());
            boolean allied = (this.teamId == 0 || attackerTeam == 0) ? false : AllianceManager.isAllied(this.teamId, attackerTeam) && !AllianceManager.isSecretHostile(this.teamId, attackerTeam);
            if (attackerTeam != this.teamId && !allied) {
                this.emergency = true;
                this.emergencyPos = attacker.m_20182_();
                try { this.emergencyName = attacker.m_5446_().getString(); } catch (Throwable ignored) {}
                switchToReturning();
            }
        }
    }

    @Override
    public void m_8041_() {
        this.mob.m_21573_().m_26573_();
        this.order = null;
        this.leader = null;
        this.targetPos = null;
        this.scanning = false;
        this.returning = false;
        this.active = false;
        this.emergency = false;
        this.emergencyPos = null;
        this.emergencyName = null;
        // Removing the flag here means any later start of the goal begins with a fresh approach.
        this.mob.getPersistentData().m_128473_("tm_lookout_returning");
        try { if (mob.m_9236_() instanceof ServerLevel sl) SoundAttractIntegrator.setDeserter(sl, mob, false); } catch (Throwable ignored) {}
    }

    private void switchToReturning() {
        this.returning = true;
        this.scanning = false;
        // Persisted so the return phase survives the goal being stopped and restarted.
        this.mob.getPersistentData().m_128379_("tm_lookout_returning", true);
        this.returningSinceTick = this.mob.m_9236_().m_46467_();
        this.lastLeaderDist = Double.MAX_VALUE;
        this.noProgressTicks = 0;
        if (leader == null || leader.m_213877_()) this.leader = TeamManager.getLeaderEntity(this.teamId);
        if (leader != null) {
            this.mob.m_21573_().m_5624_(leader, 1.3);
            this.mob.m_21563_().m_148051_(leader);
        }
    }

    /**
     * Sends the report and ends the goal. It runs either on reaching the leader or from the
     * watchdog when a threat is pending. The lookout order is always cleared afterwards.
     */
    private void finalizeReport() {
        long now = this.mob.m_9236_().m_46467_();
        // Capture commander info BEFORE clearing orders
        final UUID commanderUUID = this.order != null ? this.order.commanderUUID : null;
        final int commanderTeamId = this.order != null ? this.order.commanderTeamId : 0;
        if (this.emergency && this.emergencyPos != null) {
            // Emergency report goes to commanding team (where the order came from)
            if (commanderTeamId > 0) {
                TeamOrders.reportThreat(commanderTeamId, this.emergencyPos, this.emergencyName, now, null);
            }
            // Also report to own team
            TeamOrders.reportThreat(this.teamId, this.emergencyPos, this.emergencyName, now, null);
            // The last-report time is stored whether or not a threat was found.
            this.mob.getPersistentData().m_128356_("tm_edge_last_report", now);
        } else {
            this.mob.getPersistentData().m_128356_("tm_edge_last_report", now);
        }
        // Message leader
        if (leader instanceof ServerPlayer sp) {
                if (this.emergency && this.emergencyPos != null) {
                    Vec3 from = leader.m_20182_();
                    double dx = this.emergencyPos.f_82479_ - from.f_82479_;
                    double dz = this.emergencyPos.f_82481_ - from.f_82481_;
                    double dist = Math.sqrt(dx*dx + dz*dz);
                    String dir = dirFrom(dx, dz);
                    String lbl = (this.emergencyName != null && !this.emergencyName.isEmpty()) ? (": " + this.emergencyName) : "";
                    sp.m_5661_(Component.m_237113_("Threat " + dir + " (" + (int) dist + "m)" + lbl), true);
                } else {
                    sp.m_5661_(Component.m_237113_("No enemy found."), true);
                }
        }

        // Send report to the commanding player of another team
        notifyCommandingPlayer(commanderUUID, commanderTeamId);

        // Clear lookout order after a single report
        LookoutManager.clear(this.teamId);
        this.active = false;
        this.m_8041_();
    }

    /**
     * Notifies the commanding player of another team about the lookout result.
     */
    private void notifyCommandingPlayer(UUID commanderUUID, int commanderTeamId) {
        if (!(this.mob.m_9236_() instanceof ServerLevel sl)) return;
        // A commander is optional. A missing UUID or a non-positive team means nothing is sent.
        if (commanderUUID == null || commanderTeamId <= 0) return;

        // Same-team physical return: already reported via chat to leader in finalizeReport.
        if (commanderTeamId == this.teamId) return;

        ServerPlayer commander = sl.m_7654_().m_6846_().m_11259_(commanderUUID);
        // The commander may be offline, in which case the report is dropped.
        if (commander == null) return;

        if (this.emergency && this.emergencyPos != null) {
            // Calculate direction and distance to threat for commander
            Vec3 from = commander.m_20182_();
            double dx = this.emergencyPos.f_82479_ - from.f_82479_;
            double dz = this.emergencyPos.f_82481_ - from.f_82481_;
            double dist = Math.sqrt(dx*dx + dz*dz);
            String dir = dirFrom(dx, dz);
            String lbl = (this.emergencyName != null && !this.emergencyName.isEmpty()) ? (": " + this.emergencyName) : "";
            commander.m_5661_(Component.m_237113_("§e[Team " + this.teamId + "] Threat " + dir + " (" + (int) dist + "m)" + lbl), true);
        } else {
            // No threat found: still confirm the return to the commander
            commander.m_5661_(Component.m_237113_("§e[Team " + this.teamId + "] No enemy found."), true);
        }
    }

    /**
     * d is compared with the best distance seen so far. It must shrink by more than 0.25 to reset
     * the counter. The limits are 40 ticks without progress, or 200 ticks (10 s at 20 ticks per
     * second) spent returning.
     */
    private void updateProgressWatchdog(double d, long now) {
        // Count ticks without progress toward the leader
        if (d >= lastLeaderDist - 0.25) {
            noProgressTicks++;
        } else {
            noProgressTicks = 0;
            lastLeaderDist = d;
        }
        // Timeouts: no progress for ~2s or return-state lasting > 10s
        if (noProgressTicks > 40 || (now - returningSinceTick) > 200) {
            // A spotted threat is still reported
            if (this.emergency && this.emergencyPos != null) { finalizeReport(); return; }
            if (leader instanceof ServerPlayer sp) sp.m_5661_(Component.m_237113_("No enemy found."), true);
            // Clear lookout to free slot
            LookoutManager.clear(this.teamId);
            // End goal quickly
            this.active = false;
            this.m_8041_();
        }
    }

    private static String dirFrom(double dx, double dz) {
        // Compass octant of the offset; north is -z, east is +x
        double ang = Math.toDegrees(Math.atan2(dx, -dz)); // 0=north, 90=east
        if (ang < 0) ang += 360.0;
        // Shifting by 22.5 centres each 45-degree octant on its direction. The "& 7" wraps 360
        // back to 0, so for example 350 degrees gives floor(372.5/45)=8, which becomes 0 (N).
        int oct = (int) Math.floor((ang + 22.5) / 45.0) & 7; // 0..7
        return switch (oct) {
            case 0 -> "N";
            case 1 -> "NE";
            case 2 -> "E";
            case 3 -> "SE";
            case 4 -> "S";
            case 5 -> "SW";
            case 6 -> "W";
            default -> "NW";
        };
    }

}
