/*
 * Stays active, doing nothing per tick, while the mob has a positive team id and some other goal
 * from the teammanagement ai package is running. m_8036_ and m_8045_ both scan the entries of the
 * mob's goal selector, and the flag set given to m_7021_ is empty.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.team.TeamManager;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

/**
 * 恐惧抑制目标
 * 
 * 当怪物有队伍且本身有团队管理相关的 Goal 正在运行时保持激活，
 * 占用移动与视线控制。
 */
public class TeamFearSuppressionGoal extends Goal {
    private final Mob mob;
    private boolean wasActive = false;

    public TeamFearSuppressionGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    @Override
    public boolean m_8036_() {
        // 怪物没有队伍时不激活
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) {
            return false;
        }
        
        // 检查是否有团队管理目标正在运行
        for (WrappedGoal wrappedGoal : mob.f_21345_.m_148105_()) {
            // Only entries whose m_7620_ is true count; this goal's own entry is excluded by
            // isTeamManagementGoal.
            if (wrappedGoal.m_7620_()) {
                Goal goal = wrappedGoal.m_26015_();
                if (isTeamManagementGoal(goal)) {
                    // 有团队管理目标在运行，激活恐惧抑制
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Unlike m_8036_, the team id is not rechecked, so a mob that loses its team keeps this goal
     * while another package goal runs.
     */
    @Override
    public boolean m_8045_() {
        // 每次检查时重新验证，确保只有在团队管理目标运行时才持续激活
        for (WrappedGoal wrappedGoal : mob.f_21345_.m_148105_()) {
            if (wrappedGoal.m_7620_()) {
                Goal goal = wrappedGoal.m_26015_();
                if (isTeamManagementGoal(goal)) {
                    // 有团队管理目标在运行，继续抑制恐惧目标
                    return true;
                }
            }
        }
        
        // 没有团队管理目标在运行，停止恐惧抑制
        return false;
    }
    
    @Override
    public void m_8056_() {
        wasActive = true;
    }
    
    @Override
    public void m_8037_() {
        // 无需每 tick 处理，抑制效果来自本 Goal 占用的控制标志
    }
    
    @Override
    public void m_8041_() {
        wasActive = false;
    }
    
    /**
     * 检查Goal是否是团队管理相关的goal
     */
    private boolean isTeamManagementGoal(Goal goal) {
        // 排除自己
        if (goal instanceof TeamFearSuppressionGoal) {
            return false;
        }
        // 通过类所在的包来判断是否是团队管理相关goal
        String packageName = goal.getClass().getPackage().getName();
        // Matches by package-name prefix, so every goal in this package, such as TeamAmbushGoal or
        // TeamCoverageGoal, qualifies, as does any package whose name starts with this string.
        return packageName.startsWith("com.example.teammanagement.ai");
    }
}
