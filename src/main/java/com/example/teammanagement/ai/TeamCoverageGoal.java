/*
 * Coordinates a team member with its teammates on the server, replanning every 10 ticks. m_8036_
 * and m_8045_ require the coverage option, a nonzero team id, a role other than EDGE, and either a
 * teammate mob within the scan box or a findable leader. On each planning tick m_8037_ gathers
 * nearby teammate mobs and the leader, then applies the first rule that matches. The rules are, in
 * order: adopt a teammate's target, regroup to a distant leader, retreat when fighting with nobody
 * near, or move to support the nearest fighting teammate. While RaidPrepHold suppresses attacks,
 * the mob drops its target and only follows the leader.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.integration.RaidPrepHold;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** 让同队怪物共享目标、补位支援与归队。 */
public class TeamCoverageGoal extends Goal {
    private final Mob mob;
    private final double moveSpeed;
    /**
     * Counts down between plans; starting at 0 makes the first tick plan immediately, because the
     * pre-decrement yields -1.
     */
    private int tickCooldown = 0;

    // 扫描半径（搜寻队友）
    private static final double SCAN_RANGE = 48.0;
    // 判定“身边有队友”的半径
    private static final double SUPPORT_RANGE = 12.0;
    // 回队的最大距离（距离队长>此值则优先归队）
    private static final double REGROUP_RANGE = 24.0;
    // 站位/重评估节奏
    private static final int REPLAN_COOLDOWN_TICKS = 10;

    public TeamCoverageGoal(Mob mob, double moveSpeed) {
        this.mob = mob;
        this.moveSpeed = moveSpeed;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_9236_().m_5776_()) return false;
        if (!TeamConfig.COMMON.enableCoverageGoal.get()) return false;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId == 0) return false;
        if (TeamManager.getRole(mob.m_20148_()) == TeamRole.EDGE) return false; // 边缘不参与目标共享
        return hasAnyTeammateOrLeader(teamId);
    }

    /**
     * Re-runs the full start check, including the entity scan and leader lookup, every time it is
     * called.
     */
    @Override
    public boolean m_8045_() { return m_8036_(); }

    @Override
    public void m_8037_() {
        if (--tickCooldown > 0) return;
        tickCooldown = REPLAN_COOLDOWN_TICKS;

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId == 0) return;

        // 队友与队长
        List<Mob> mateMobs = getTeammateMobs(teamId);
        LivingEntity leader = findLeader(teamId, mateMobs).orElse(null);

        if (mateMobs.isEmpty() && (leader == null || leader == mob)) return;

        // 选择自身目标与“共享目标”的策略：
        // - 集火：若队友已锁定目标，则本体跟随该目标；
        // - 回队：若队长与自己距离过远且自己无有效目标（或处于 quiet hours），优先回队；
        // - 后撤：自己在交战但身边无队友时，退向队长或最近的队友；
        // - 补位：仅在自身无目标时，去支援“正在交战”的队友。
        LivingEntity myTarget = mob.m_5448_();

        // Quiet hours：清除自身目标并向队长靠拢，不集火、不补位
        boolean suppress = RaidPrepHold.shouldSuppressAttacks(teamId);
        // Living teammate mobs within 12 blocks; the retreat rule fires only when this is 0.
        int nearbyCount = (int) mateMobs.stream().filter(m -> m != mob && m.m_6084_() && m.m_20270_(mob) <= SUPPORT_RANGE).count();

        // 0) 集火：若队友已有目标，本体直接相同目标
        if (!suppress) {
            if (myTarget == null) {
                // Takes the first living target in the scan's list order, not the nearest; the mob
                // adopts it and paths toward it.
                LivingEntity sharedTarget = mateMobs.stream()
                        .map(Mob::m_5448_)
                        .filter(Objects::nonNull)
                        .filter(LivingEntity::m_6084_)
                        .findFirst().orElse(null);
                if (sharedTarget != null) {
                    mob.m_6710_(sharedTarget);
                    moveToward(sharedTarget.m_20185_(), sharedTarget.m_20186_(), sharedTarget.m_20189_());
                    return;
                }
            }
        } else {
            // Quiet hours：尝试清除自身目标，避免主动交战
            if (myTarget != null) mob.m_6710_(null);
            // With a leader, quiet hours end the tick here. Without one, the regroup rule needs a
            // leader and the later rules need !suppress, so the mob is not moved.
            if (leader != null) {
                moveToward(leader.m_20185_(), leader.m_20186_(), leader.m_20189_());
                return;
            }
        }

        // 1) 回队：距离过远且自己当前无有效目标
        if (leader != null && (myTarget == null || !myTarget.m_6084_() || suppress)) {
            double dist = mob.m_20270_(leader);
            // Example: leader 30 blocks away and no live target means regroup; at 20 blocks the
            // tick falls through to the later rules.
            if (dist > REGROUP_RANGE) {
                moveToward(leader.m_20185_(), leader.m_20186_(), leader.m_20189_());
                return;
            }
        }

        // 2) 后撤：正在交战但身边没有队友 -> 退向队长或最近的队友
        if (!suppress && myTarget != null && myTarget.m_6084_() && nearbyCount == 0) {
            // The leader is preferred even when a teammate is closer.
            LivingEntity retreatAnchor = leader != null ? leader : nearestTeammate(mateMobs).orElse(null);
            if (retreatAnchor != null) {
                moveToward(retreatAnchor.m_20185_(), retreatAnchor.m_20186_(), retreatAnchor.m_20189_());
                return;
            }
        }

        // 3) 补位：若自身无目标，且有队友在交战 -> 靠近最近的交战队友
        if (!suppress && myTarget == null) {
            Mob mateNeedingSupport = mateMobs.stream()
                    .filter(m -> m.m_5448_() != null && m.m_5448_().m_6084_())
                    .min((a, b) -> Double.compare(a.m_20270_(mob), b.m_20270_(mob)))
                    .orElse(null);
            if (mateNeedingSupport != null) {
                moveToward(mateNeedingSupport.m_20185_(), mateNeedingSupport.m_20186_(), mateNeedingSupport.m_20189_());
                return;
            }
        }
    }

    /**
     * Skips re-pathing when the point is within 2.25, read as a squared distance of 1.5 blocks, so
     * a mob that has arrived is not given fresh paths.
     */
    private void moveToward(double x, double y, double z) {
        if (mob.m_20275_(x, y, z) > 2.25) {
            mob.m_21573_().m_26519_(x, y, z, moveSpeed);
        }
    }

    private boolean hasAnyTeammateOrLeader(int teamId) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        // 只要队长或队友存在（附近或在线），就允许本 Goal 参与
        List<Mob> mates = getTeammateMobs(teamId);
        if (!mates.isEmpty()) return true;
        // The mates list is empty at this point, so findLeader goes straight to the online-player
        // and wider-box searches.
        return findLeader(teamId, mates).isPresent();
    }

    private List<Mob> getTeammateMobs(int teamId) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return List.of();
        AABB box = mob.m_20191_().m_82400_(SCAN_RANGE);
        Predicate<Mob> pred = m -> m != mob && m.m_6084_() && TeamManager.getTeamId(m.m_20148_()) == teamId;
        return level.m_6443_(Mob.class, box, pred);
    }

    /**
     * Looks for a LEADER-role member in three places. First it checks the given teammate mobs,
     * then the online players of this level on the same team, then a box grown by twice SCAN_RANGE
     * (96). That last search checks only team and role, not whether the mob is alive.
     */
    private Optional<LivingEntity> findLeader(int teamId, List<Mob> mateMobs) {
        // 优先从队友怪中找队长
        for (Mob m : mateMobs) {
            if (TeamManager.getRole(m.m_20148_()) == TeamRole.LEADER) return Optional.of(m);
        }
        // 否则如果队长是在线玩家
        if (mob.m_9236_() instanceof ServerLevel level) {
            for (Player p : level.m_6907_()) {
                if (TeamManager.getTeamId(p.m_20148_()) == teamId && TeamManager.getRole(p.m_20148_()) == TeamRole.LEADER) {
                    return Optional.of(p);
                }
            }
            // 尝试在更大的范围内找队长怪（可能当前不在同一 AABB）
            AABB big = mob.m_20191_().m_82400_(SCAN_RANGE * 2);
            List<Mob> candidates = level.m_6443_(Mob.class, big, m -> m != mob && TeamManager.getTeamId(m.m_20148_()) == teamId);
            for (Mob m : candidates) if (TeamManager.getRole(m.m_20148_()) == TeamRole.LEADER) return Optional.of(m);
        }
        return Optional.empty();
    }

    /**
     * Nearest by m_20270_; empty when the list is empty.
     */
    private Optional<LivingEntity> nearestTeammate(List<Mob> mates) {
        return mates.stream().min((a, b) -> Double.compare(a.m_20270_(mob), b.m_20270_(mob)))
                .map(m -> (LivingEntity) m);
    }
}
