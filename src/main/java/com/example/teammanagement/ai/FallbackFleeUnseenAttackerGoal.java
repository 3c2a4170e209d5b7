/*
 * Picks a retreat point for a pathfinding mob whose last attacker is alive but does not currently
 * see it, then walks there. m_8036_ tries a series of destinations in order. First comes the
 * nearest living teammate, when the teammate-priority option is on and the mob has a team. Next
 * are a CoverFinder spot shielded from the attacker's position, then a living team leader, and
 * finally a DefaultRandomPos spot relative to the attacker. The first hit is stored in
 * wantedX/Y/Z, m_8056_ starts a path to it, m_8045_ keeps the goal running until navigation
 * reports m_26571_, and m_8041_ drops the attacker reference.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * “逃跑避敌策略”只在攻击者当前“不可见”时生效。
 * 当 fleeSeekTeammatePriority=true 时优先找队友，其次找掩体、队长，最后随机远离。
 */
public class FallbackFleeUnseenAttackerGoal extends Goal {
    protected final Mob mob;
    private final double speedModifier;
    /**
     * Destination written by m_8036_ and read by m_8056_; it only holds a meaningful point after
     * m_8036_ returned true.
     */
    private double wantedX, wantedY, wantedZ;
    private LivingEntity attacker;

    public FallbackFleeUnseenAttackerGoal(Mob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // The final fallback casts to PathfinderMob for DefaultRandomPos, so any other kind of mob
        // is refused up front.
        if (!(mob instanceof PathfinderMob)) {
            return false;
        }
        attacker = mob.m_21188_();
        if (attacker == null || !attacker.m_6084_()) {
            return false;
        }

        // 只有在攻击者“不可见”时，才允许避敌策略
        if (DetectionUtil.isSeenBy(mob, attacker)) {
            return false;
        }

        // 优先寻找队友
        if (TeamConfig.COMMON.fleeSeekTeammatePriority.get()) {
            int teamId = TeamManager.getTeamId(mob.m_20148_());
            if (teamId > 0) {
                double radius = TeamConfig.COMMON.fleeSeekTeammateRadius.get();
                LivingEntity nearestTeammate = findNearestTeammate(teamId, radius);
                if (nearestTeammate != null) {
                    wantedX = nearestTeammate.m_20185_();
                    wantedY = nearestTeammate.m_20186_();
                    wantedZ = nearestTeammate.m_20189_();
                    return true;
                }
            }
        }

        // 找掩体
        double radius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
        int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
        int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
        var cover = CoverFinder.findCover(mob, mob.m_20182_(), attacker.m_20182_(), radius, minH, samples);
        if (cover != null) {
            wantedX = cover.f_82479_; wantedY = cover.f_82480_; wantedZ = cover.f_82481_;
            return true;
        }

        // 退到队长附近
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        LivingEntity leader = TeamManager.getLeaderEntity(teamId);
        if (leader != null && leader.m_6084_()) {
            wantedX = leader.m_20185_(); wantedY = leader.m_20186_(); wantedZ = leader.m_20189_();
            return true;
        }

        // 兜底远离
        Vec3 fleePos = DefaultRandomPos.m_148407_(
                (PathfinderMob) mob, 16, 7, attacker.m_20182_()
        );
        // DefaultRandomPos is queried with 16, 7 and the attacker's position; a null result means
        // no fallback spot, so the goal does not start.
        if (fleePos == null) return false;
        wantedX = fleePos.f_82479_; wantedY = fleePos.f_82480_; wantedZ = fleePos.f_82481_;
        return true;
    }

    /**
     * Returns the closest living mob other than this one whose team id equals teamId inside the
     * bounding box grown by radius, or null off the server or when nothing matches. For example,
     * candidates measured at 9 and 16 by m_20280_ yield the one at 9; ties keep the earlier entry
     * in list order.
     */
    private LivingEntity findNearestTeammate(int teamId, double radius) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return null;
        AABB searchBox = mob.m_20191_().m_82400_(radius);
        List<LivingEntity> nearbyEntities = level.m_6443_(LivingEntity.class, searchBox, 
                e -> e != mob && e.m_6084_() && TeamManager.getTeamId(e.m_20148_()) == teamId);
        if (nearbyEntities.isEmpty()) return null;
        LivingEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (LivingEntity entity : nearbyEntities) {
            double dist = mob.m_20280_(entity);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = entity;
            }
        }
        return nearest;
    }

    @Override public void m_8056_() { mob.m_21573_().m_26519_(wantedX, wantedY, wantedZ, speedModifier); }
    /**
     * No attacker or visibility check happens here, so once started the mob keeps heading to the
     * chosen point even if the attacker later sees it.
     */
    @Override public boolean m_8045_() { return !mob.m_21573_().m_26571_(); }
    @Override public void m_8041_() { attacker = null; }
}
