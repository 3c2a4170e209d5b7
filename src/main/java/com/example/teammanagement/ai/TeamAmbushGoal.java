/*
 * Sends non-leader team members to hide near their leader while the team's order is AMBUSH.
 * m_8036_ requires orders to be enabled, a living leader and a recorded threat. It then asks
 * CoverFinder for a spot around the leader that is shielded from the threat, falling back to the
 * leader's own position. m_8037_ walks to that spot, then holds still or watches the threat
 * position and periodically looks for fresher cover. m_8045_ ends the goal once the order changes
 * or the leader leaves the team, and m_8041_ halts navigation and clears all state so the next
 * start recomputes everything.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * 伏击 Goal - 怪物寻找掩体隐藏，等待威胁接近
 */
public class TeamAmbushGoal extends Goal {

    private final Mob mob;
    private LivingEntity leader;
    private Vec3 coverPos;
    /**
     * Threat captured at start; the look direction keeps using it even after reevaluateCover has
     * switched the cover to a newer threat.
     */
    private TeamOrders.ThreatInfo threatAtStart;
    /**
     * Ticks spent inside the 1.5-block radius; reset when the mob is outside it or when the cover
     * moves.
     */
    private int ticksInPosition = 0;
    private int ticksSinceLastEval = 0;

    public TeamAmbushGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;

        TeamRole role = TeamManager.getRole(mob.m_20148_());
        if (role == TeamRole.LEADER) return false; // 队长不伏击

        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order != TeamOrders.Order.AMBUSH) return false;

        leader = TeamManager.getLeaderEntity(teamId);
        if (leader == null || !leader.m_6084_()) return false;

        TeamOrders.ThreatInfo threat = TeamOrders.getLastThreat(teamId);
        if (threat == null) return false;

        // 保存开始时的威胁信息
        threatAtStart = threat;

        // 寻找掩体位置
        double radius = TeamConfig.COMMON.ambushCoverSearchRadius.get();
        // The search radius comes from the ambush setting, but blocking height and sample count
        // are shared with the flee goal's settings.
        int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
        int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();

        coverPos = CoverFinder.findCover(
            mob,
            leader.m_20182_(), // 以队长位置为中心
            threat.pos,
            radius,
            minH,
            samples
        );

        if (coverPos == null) {
            // 找不到掩体，靠近队长
            coverPos = leader.m_20182_();
        }

        return true;
    }

    @Override
    public void m_8056_() {
        if (coverPos != null) {
            mob.m_21573_().m_26519_(
                coverPos.f_82479_, coverPos.f_82480_, coverPos.f_82481_,
                1.05
            );
        }
    }

    @Override
    public boolean m_8045_() {
        // 检查是否还在伏击状态
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        TeamOrders.Order order = TeamOrders.getOrder(teamId);

        // The leader's health is not rechecked; only the order and the leader's team membership
        // end the goal.
        if (order != TeamOrders.Order.AMBUSH) return false;

        // 检查队长是否还在本队
        if (leader != null) {
            int leaderTeamId = TeamManager.getTeamId(leader.m_20148_());
            if (leaderTeamId != teamId) return false;
        }

        return true;
    }

    @Override
    public void m_8037_() {
        if (coverPos == null) return;

        // 检查是否到达掩体位置
        double distToCover = mob.m_20238_(coverPos);

        if (distToCover <= 2.25) { // 1.5格
            // 已到达掩体，开始伏击
            ticksInPosition++;

            if (TeamConfig.COMMON.ambushHoldPosition.get()) {
                // 原地等待
                mob.m_21573_().m_26573_();
            } else {
                // 看向威胁位置
                mob.m_21563_().m_24946_(
                    threatAtStart.pos.f_82479_, threatAtStart.pos.f_82480_, threatAtStart.pos.f_82481_
                );
            }

            // 定期重新评估
            ticksSinceLastEval++;
            // The counter only advances while at the cover and is not reset when the mob leaves.
            // With an interval of 40, for example, reevaluateCover runs on the 40th tick spent at
            // the cover, and counting then restarts from 0.
            if (ticksSinceLastEval >= TeamConfig.COMMON.ambushReevaluateInterval.get()) {
                reevaluateCover();
                ticksSinceLastEval = 0;
            }
        } else {
            // 移动到掩体位置
            ticksInPosition = 0;
            mob.m_21563_().m_24946_(coverPos.f_82479_, coverPos.f_82480_, coverPos.f_82481_);

            // Inside this branch distToCover already exceeds 2.25, so the path is re-issued every
            // tick of the approach while the mob looks at the cover itself.
            if (mob.m_21573_().m_26571_() || distToCover > 2.25) {
                mob.m_21573_().m_26519_(coverPos.f_82479_, coverPos.f_82480_, coverPos.f_82481_, 1.05);
            }
        }
    }

    /**
     * 重新评估掩体位置
     */
    private void reevaluateCover() {
        // Uses the team's current threat rather than threatAtStart, and keeps the existing cover
        // when there is no threat or no living leader.
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        TeamOrders.ThreatInfo current = TeamOrders.getLastThreat(teamId);

        if (current == null || leader == null || !leader.m_6084_()) return;

        // 寻找新的掩体
        double radius = TeamConfig.COMMON.ambushCoverSearchRadius.get();
        int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
        int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();

        Vec3 newCover = CoverFinder.findCover(
            mob,
            leader.m_20182_(),
            current.pos,
            radius,
            minH,
            samples
        );

        if (newCover != null) {
            // 新位置与当前掩体相距较远时才更新
            double oldDist = newCover.m_82554_(coverPos);
            // Keeps the mob from re-pathing over small shifts: a new cover 3 blocks from the
            // current one is discarded, while one 6 blocks away replaces it and restarts the
            // arrival count.
            if (oldDist > 5.0) { // 超过5格才更新
                coverPos = newCover;
                ticksInPosition = 0; // 重置到达时间
            }
        }
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        coverPos = null;
        threatAtStart = null;
        leader = null;
        ticksInPosition = 0;
        ticksSinceLastEval = 0;
    }
}
