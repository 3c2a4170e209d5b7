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

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * March order goal - follows a leader (player or mob); escalates to attacks if enemies nearby, then returns.
 */
public class TeamMarchGoal extends Goal {
    private final Mob mob;
    private int teamId;
    private LivingEntity leader;
    private Vec3 lastLeaderPos; // Track leader's position
    private Vec3 marchDirection; // Current march direction (straight line)
    private int updateTicks = 0;
    private Vec3 targetPosition;
    private static final Vec3 DEFAULT_DIRECTION = new Vec3(0, 0, 1); // South

    public TeamMarchGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        if (!TeamConfig.COMMON.marchEnabled.get()) return false;
        UUID id = mob.m_20148_();
        teamId = TeamManager.getTeamId(id);
        if (teamId <= 0) return false;
        
        // Don't allow team leaders to march when they have the march order
        // Only followers should march
        if (TeamManager.getRole(id) == TeamRole.LEADER) return false;
        
        // Skip if lookout order is active
        try {
            LookoutManager.LookoutOrder lo = LookoutManager.get(teamId);
            if (lo != null) return false;
        } catch (Throwable ignored) {}
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.MARCH) return false;
        
        // Get march commander UUID (player or mob)
        UUID marchCommanderUuid = TeamOrders.getMarchCommander(teamId);
        if (marchCommanderUuid != null) {
            // Find entity by UUID (could be player or mob)
            leader = findEntityByUuid(marchCommanderUuid);
        } else {
            // Fallback: use team leader
            leader = TeamManager.getLeaderEntity(teamId);
        }
        
        if (leader == null || !leader.m_6084_()) return false;
        // Ensure same dimension
        if (!mob.m_9236_().m_46472_().equals(leader.m_9236_().m_46472_())) return false;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (!TeamConfig.COMMON.marchEnabled.get()) return false;
        if (teamId <= 0) return false;
        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order != TeamOrders.Order.MARCH) return false;
        
        // Don't march if lookout order
        try {
            LookoutManager.LookoutOrder lo = LookoutManager.get(teamId);
            if (lo != null) return false;
        } catch (Throwable ignored) {}
        
        // Use cached leader if valid, otherwise find it
        if (leader == null || !leader.m_6084_()) {
            UUID marchCommanderUuid = TeamOrders.getMarchCommander(teamId);
            if (marchCommanderUuid != null) {
                leader = findEntityByUuid(marchCommanderUuid);
            } else {
                leader = TeamManager.getLeaderEntity(teamId);
            }
            if (leader == null || !leader.m_6084_()) return false;
        }
        
        // Ensure same dimension
        if (!mob.m_9236_().m_46472_().equals(leader.m_9236_().m_46472_())) return false;
        
        // Check that the entity being followed is still the valid commander
        UUID marchCommanderUuid = TeamOrders.getMarchCommander(teamId);
        if (marchCommanderUuid != null) {
            // March commander is still the entity with UUID
            if (!leader.m_20148_().equals(marchCommanderUuid)) return false;
            if (leader instanceof ServerPlayer sp && !TeamOrders.canCommandTeam(sp, teamId)) return false;
        } else {
            // If no march commander, check the team leader still belongs to this team
            int leaderTeamId = TeamManager.getTeamId(leader.m_20148_());
            if (leaderTeamId != teamId) return false;
        }
        
        // If a target exists and within engage radius, allow continuing to chase until it dies/out of range
        if (mob.m_5448_() != null) {
            LivingEntity target = mob.m_5448_();
            if (target.m_6084_() && mob.m_20270_(target) < TeamConfig.COMMON.marchEngageRadius.get()) {
                return true;
            }
        }
        return true;
    }

    @Override
    public void m_8056_() {
        if (leader == null) return;
        lastLeaderPos = leader.m_20182_();
        // Initialize march direction from leader's look direction or default
        try {
            Vec3 lookAngle = leader.m_20154_();
            if (lookAngle != null && lookAngle.m_82556_() > 0.01) {
                marchDirection = lookAngle.m_82541_();
            } else {
                marchDirection = DEFAULT_DIRECTION;
            }
        } catch (Exception e) {
            marchDirection = DEFAULT_DIRECTION;
        }
        updateTicks = 0;
        targetPosition = null;
    }

    @Override
    public void m_8037_() {
        if (leader == null || !leader.m_6084_()) return;
        
        // If engaged with a target, check if still valid and within range
        if (mob.m_5448_() != null) {
            LivingEntity target = mob.m_5448_();
            if (target.m_6084_() && mob.m_20270_(target) < TeamConfig.COMMON.marchEngageRadius.get()) {
                return; // Let vanilla combat goals handle the attack
            }
            // Target dead/out of range: clear target and resume movement
            mob.m_6710_(null);
        }
        
        updateTicks++;
        int updateInterval = TeamConfig.COMMON.marchUpdateInterval.get();
        
        // Update march direction periodically based on leader's movement
        if (updateTicks >= updateInterval) {
            updateTicks = 0;
            Vec3 currentLeaderPos = leader.m_20182_();
            Vec3 leaderMovement = currentLeaderPos.m_82546_(lastLeaderPos);
            if (leaderMovement.m_82556_() > 0.01) {
                // Leader is moving, update march direction (normalize to keep straight)
                marchDirection = leaderMovement.m_82541_();
            } else {
                // Leader stopped, try to get look direction
                try {
                    Vec3 lookAngle = leader.m_20154_();
                    if (lookAngle != null && lookAngle.m_82556_() > 0.01) {
                        marchDirection = lookAngle.m_82541_();
                    }
                } catch (Exception ignored) {}
            }
            lastLeaderPos = currentLeaderPos;
        }
        
        // Ensure we have a march direction
        if (marchDirection == null) {
            marchDirection = DEFAULT_DIRECTION;
        }
        
        // Calculate target position: maintain distance from leader, follow in straight line
        double followRadius = TeamConfig.COMMON.marchFollowRadius.get();
        double distToLeader = mob.m_20270_(leader);
        
        if (distToLeader > followRadius) {
            // Too far from leader, move towards them
            Vec3 toLeader = leader.m_20182_().m_82546_(mob.m_20182_()).m_82541_();
            targetPosition = mob.m_20182_().m_82549_(toLeader.m_82490_(2.0));
            mob.m_21573_().m_26519_(targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, 1.1);
        } else if (distToLeader < followRadius * 0.5) {
            // Too close to leader, spread out to form line
            targetPosition = mob.m_20182_().m_82549_(marchDirection.m_82490_(3.0));
            mob.m_21573_().m_26519_(targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, 1.0);
        } else {
            // In good distance, continue straight line march
            if (updateTicks % 10 == 0) { // Update target position less frequently for smoother movement
                // Calculate perpendicular offset for spacing (create line formation)
                double offsetX = (mob.m_217043_().m_188500_() - 0.5) * 4.0;
                double offsetZ = (mob.m_217043_().m_188500_() - 0.5) * 4.0;
                Vec3 offset = new Vec3(offsetX, 0, offsetZ);
                
                targetPosition = mob.m_20182_().m_82549_(marchDirection.m_82490_(2.0)).m_82549_(offset);
                mob.m_21573_().m_26519_(targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, 0.9);
            }
        }
        
        // Check for nearby enemies (escalate to combat)
        if (mob.m_5448_() == null && updateTicks % 20 == 0) { // Check less frequently
            if (mob.m_9236_() instanceof ServerLevel sl) {
                double engageRadius = TeamConfig.COMMON.marchEngageRadius.get();
                List<LivingEntity> nearbyEntities = sl.m_6443_(LivingEntity.class, 
                    mob.m_20191_().m_82400_(engageRadius), 
                    e -> e != mob && e.m_6084_() && isValidTarget(e));
                
                if (!nearbyEntities.isEmpty()) {
                    // Find closest enemy
                    LivingEntity closest = null;
                    double closestDist = Double.MAX_VALUE;
                    for (LivingEntity e : nearbyEntities) {
                        double dist = mob.m_20280_(e);
                        if (dist < closestDist) {
                            closestDist = dist;
                            closest = e;
                        }
                    }
                    if (closest != null && mob.m_142582_(closest)) {
                        // Check if within engage radius
                        double finalDist = Math.sqrt(closestDist);
                        if (finalDist <= engageRadius) {
                            mob.m_6710_(closest);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void m_8041_() {
        marchDirection = null;
        targetPosition = null;
        lastLeaderPos = null;
        leader = null;
        mob.m_21573_().m_26573_();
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
                    if (e instanceof LivingEntity le && le.m_6084_()) {
                        return le;
                    }
                }
            } catch (Exception ignored) {}
        }
        return null;
    }
    
    private boolean isValidTarget(LivingEntity target) {
        if (target == mob) return false;
        if (target == leader) return false;
        if (target instanceof Player p) {
            return mob.m_21188_() == p;
        }
        // Avoid ally targets
        int targetTeam = TeamManager.getTeamId(target.m_20148_());
        if (targetTeam == teamId) return false;
        if (teamId != 0 && targetTeam != 0
                && AllianceManager.isAllied(teamId, targetTeam) && !AllianceManager.isSecretHostile(teamId, targetTeam)) return false;
        // Only attack hostile mobs
        if (target instanceof Monster) return true;
        if (target instanceof Enemy) {
            try {
                if (mob.m_21188_() == target) return true;
                if (target instanceof Mob m && m.m_5448_() != null) return true;
            } catch (Exception ignored) {}
            return true; // Assume hostile if enemy
        }
        return false;
    }
}
