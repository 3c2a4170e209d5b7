package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Onslaught order goal - follows a beacon target and verifies periodically
 */
public class TeamOnslaughtGoal extends Goal {
    private final Mob mob;
    private TeamOrders.ThreatInfo last;
    private LivingEntity targetEntity;
    private int staleCheckTicks = 0;
    
    public TeamOnslaughtGoal(Mob mob) {
        this.mob = mob;
        // Both flags are claimed, so other goals that need movement or looking cannot run at the
        // same time as this one.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;
        
        // Don't allow team leaders to attack when they have the onslaught order
        // Only followers should attack
        if (TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) return false;
        
        // Skip if lookout order is active
        try {
            LookoutManager.LookoutOrder lo = LookoutManager.get(teamId);
            if (lo != null) return false;
        } catch (Throwable ignored) {}
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.ONSLAUGHT) return false;
        // The snapshot is kept between ticks; a later threat with a different time value counts as
        // a new destination.
        last = TeamOrders.getLastThreat(teamId);
        if (last == null) return false;
        
        // If the threat is tied to an entity, find it and verify it's still alive
        if (last.entityUuid != null) {
            // Only threats tied to an entity need a live target; a threat with only a position can
            // start with no entity.
            targetEntity = findEntityByUuid(last.entityUuid);
            if (targetEntity == null || !targetEntity.m_6084_()) {
                // Beacon entity is dead/removed - don't start
                return false;
            }
        }
        
        return true;
    }

    @Override
    public void m_8056_() {
        staleCheckTicks = 0;
        if (last != null) {
            if (targetEntity != null && targetEntity.m_6084_()) {
                mob.m_21573_().m_5624_(targetEntity, 1.25);
            } else {
                mob.m_21573_().m_26519_(last.pos.f_82479_, last.pos.f_82480_, last.pos.f_82481_, 1.25);
            }
        }
    }

    @Override
    public boolean m_8045_() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Only the order and the presence of a threat are rechecked here; config, role and lookout
        // are checked only at start.
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.ONSLAUGHT) return false;
        TeamOrders.ThreatInfo current = TeamOrders.getLastThreat(teamId);
        if (current == null) return false;
        
        // If the threat is tied to an entity, verify targetEntity is still valid
        if (targetEntity != null && !targetEntity.m_6084_()) {
            return false; // Entity died, stop the goal
        }
        
        return true;
    }

    @Override
    public void m_8037_() {
        // The counter is reset at start, so the liveness recheck runs on ticks 20, 40, 60 and so
        // on after the goal starts.
        staleCheckTicks++;
        
        TeamOrders.ThreatInfo current = TeamOrders.getLastThreat(TeamManager.getTeamId(mob.m_20148_()));
        if (current == null) return;
        
        // Periodic staleness check - verify entity is still alive
        if (staleCheckTicks % 20 == 0 && current.entityUuid != null) {
            LivingEntity currentTarget = findEntityByUuid(current.entityUuid);
            if (currentTarget == null || !currentTarget.m_6084_()) {
                // Target entity is dead - stop moving
                mob.m_21573_().m_26573_();
                return;
            }
            // The target is refreshed from the current threat, which may name a different entity
            // than the one found at start.
            targetEntity = currentTarget;
        }
        
        // Update navigation if destination changed or not yet reached
        if (last == null || current.time != last.time || current.pos.m_82554_(mob.m_20182_()) > 3.0) {
            // A new threat with no entity clears the target, so the position branch is used.
            if (last != null && current.time != last.time) targetEntity = current.entityUuid == null ? null : findEntityByUuid(current.entityUuid);
            last = current;
            if (targetEntity != null && targetEntity.m_6084_()) {
                // Follow the beacon entity
                mob.m_21573_().m_5624_(targetEntity, 1.25);
                mob.m_21563_().m_148051_(targetEntity);
            } else {
                mob.m_21573_().m_26519_(current.pos.f_82479_, current.pos.f_82480_, current.pos.f_82481_, 1.25);
                mob.m_21563_().m_24946_(current.pos.f_82479_, current.pos.f_82480_, current.pos.f_82481_);
            }
        } else if (targetEntity != null && targetEntity.m_6084_()) {
            // Continue looking at the beacon entity
            mob.m_21563_().m_148051_(targetEntity);
        } else {
            mob.m_21563_().m_24946_(current.pos.f_82479_, current.pos.f_82480_, current.pos.f_82481_);
        }
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        last = null;
        targetEntity = null;
        staleCheckTicks = 0;
    }
    
    /**
     * Find entity by UUID
     */
    private LivingEntity findEntityByUuid(UUID uuid) {
        // Every level is searched, not only the mob's. Non-server levels and any exception give
        // null, and dead entities are skipped.
        if (mob.m_9236_() instanceof ServerLevel serverLevel) {
            try {
                MinecraftServer server = serverLevel.m_7654_();
                if (server == null) return null;
                
                // Try to find in all levels
                for (ServerLevel level : server.m_129785_()) {
                    Entity e = level.m_8791_(uuid);
                    if (e instanceof LivingEntity le && le.m_6084_()) {
                        return le;
                    }
                }
            } catch (Exception ignored) {}
        }
        return null;
    }
}
