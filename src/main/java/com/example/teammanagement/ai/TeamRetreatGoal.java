package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Retreat order goal - move towards the retreat target (leader/player OR mob entity).
 * Stops when reaching minimum perimeter, timing out after 10 seconds, or detecting if unreachable.
 */
public class TeamRetreatGoal extends Goal {
    private final Mob mob;
    private LivingEntity leader;
    private int approachStartTick = 0;
    private double lastTargetDist = Double.MAX_VALUE;
    private int stuckTicks = 0;
    private static final int TIMEOUT_TICKS = 200; // 10 seconds
    private static final int STUCK_THRESHOLD = 60; // 3 seconds of no movement = stuck
    private boolean reachedDestination = false;
    /**
     * Unlike the other state, this is not cleared on stop. A failed retreat stays given up until
     * the order changes or the goal starts again.
     */
    private boolean failed = false;
    
    public TeamRetreatGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;
        
        // Don't allow team leaders to retreat when they have the retreat order
        // Only followers should retreat
        if (TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) return false;
        
        TeamOrders.Order currentOrder = TeamOrders.getOrder(teamId);
        // Clearing here lets a later RETREAT order run again after an earlier one failed.
        if (currentOrder != TeamOrders.Order.RETREAT) { failed = false; return false; }
        if (failed) return false; // gave up on this retreat order
        
        // Survival instinct: if our living attacker cannot see us, suppress retreat
        LivingEntity lastAttacker = mob.m_21188_();
        // If the last attacker is alive and does not see the mob, the mob stays put rather than
        // retreating.
        if (lastAttacker != null && lastAttacker.m_6084_()) {
            if (!DetectionUtil.isSeenBy(mob, lastAttacker)) {
                return false;
            }
        }
        
        // Get retreat target UUID (player or mob)
        UUID retreatTargetUuid = TeamOrders.getRetreatTarget(teamId);
        // An explicit retreat target takes precedence over the team leader.
        if (retreatTargetUuid != null) {
            // Find entity by UUID (could be player or mob)
            leader = findEntityByUuid(retreatTargetUuid);
        } else {
            // Fallback: use team leader
            leader = TeamManager.getLeaderEntity(teamId);
        }
        
        // The lookup spans all levels, so this rejects a target that is alive but in another
        // level.
        return leader != null && leader.m_6084_() && leader.m_9236_() == mob.m_9236_();
    }

    @Override
    public void m_8056_() {
        approachStartTick = mob.f_19797_;
        // MAX_VALUE keeps the first tick from counting as no progress.
        lastTargetDist = Double.MAX_VALUE;
        stuckTicks = 0;
        reachedDestination = false;
        failed = false;
        
        if (leader != null) {
            // Ensure navigation is clear and set path to leader
            mob.m_21573_().m_26573_();
            mob.m_21573_().m_5624_(leader, 1.3); // Path to the entity itself
        }
    }

    @Override
    public boolean m_8045_() {
        if (reachedDestination || failed) return false;
        
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        TeamOrders.Order currentOrder = TeamOrders.getOrder(teamId);
        if (currentOrder != TeamOrders.Order.RETREAT) return false;
        if (leader == null || !leader.m_6084_() || leader.m_9236_() != mob.m_9236_()) return false;
        // Check that the entity being approached is still the valid retreat target
        UUID retreatTargetUuid = TeamOrders.getRetreatTarget(teamId);
        // If the retreat target changes mid-retreat the goal ends. A player target must also still
        // be allowed to command the team.
        if (retreatTargetUuid != null) {
            // Retreat commander is still the entity with UUID
            if (!leader.m_20148_().equals(retreatTargetUuid)) return false;
            if (leader instanceof ServerPlayer sp && 
                !TeamOrders.canCommandTeam(sp, teamId)) return false;
        } else {
            // If no retreat commander, check the team leader still belongs to this team
            int leaderTeamId = TeamManager.getTeamId(leader.m_20148_());
            if (leaderTeamId != teamId) return false;
        }
        return true;
    }

    @Override
    public void m_8037_() {
        if (leader == null) {
            failed = true;
            return;
        }
        
        double perimeter = TeamConfig.COMMON.retreatMinimumPerimeter.get();
        double distToLeader = mob.m_20270_(leader);
        // This uses the same tick counter stored at start. With TIMEOUT_TICKS at 200, the retreat
        // fails on the first tick where 201 ticks have elapsed.
        int elapsedTicks = mob.f_19797_ - approachStartTick;
        
        // Check timeout
        if (elapsedTicks > TIMEOUT_TICKS) {
            // Timeout - notify and stop
            notifyLeaderUnreachable();
            mob.m_21573_().m_26573_();
            failed = true;
            return;
        }
        
        // Check if we've reached the minimum perimeter
        if (distToLeader <= perimeter) {
            mob.m_21573_().m_26573_();
            mob.m_21563_().m_148051_(leader);
            reachedDestination = true;
            return;
        }
        
        // Detect if we're stuck (distance not decreasing)
        if (Math.abs(distToLeader - lastTargetDist) < 0.1) {
            stuckTicks++;
            if (stuckTicks >= STUCK_THRESHOLD) {
                // We're not making progress - likely unreachable
                notifyLeaderUnreachable();
                mob.m_21573_().m_26573_();
                failed = true;
                return;
            }
        } else {
            stuckTicks = 0; // Reset stuck counter if we're making progress
        }
        
        lastTargetDist = distToLeader;
        
        // Keep moving towards leader (refresh navigation if needed)
        mob.m_21563_().m_148051_(leader);
        // The path is re-issued every tick, so a moving target is tracked.
        mob.m_21573_().m_5624_(leader, 1.3);
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        leader = null;
        approachStartTick = 0;
        lastTargetDist = Double.MAX_VALUE;
        stuckTicks = 0;
        reachedDestination = false;
    }
    
    /**
     * Hook for reporting that the retreat target cannot be reached; currently does nothing.
     */
    private void notifyLeaderUnreachable() {
    }
    
    /**
     * Find entity by UUID (works for both players and mobs)
     */
    private LivingEntity findEntityByUuid(UUID uuid) {
        if (mob.m_9236_() instanceof ServerLevel serverLevel) {
            try {
                MinecraftServer server = serverLevel.m_7654_();
                if (server == null) return null;
                
                // Try to find in all levels
                for (ServerLevel level : server.m_129785_()) {
                    Entity e = level.m_8791_(uuid);
                    // Unlike the onslaught lookup, dead entities are returned here as well;
                    // callers check liveness.
                    if (e instanceof LivingEntity le) {
                        return le;
                    }
                }
            } catch (Exception ignored) {}
        }
        return null;
    }
}
