/*
 * Builds a nearest-attackable-target goal whose predicate decides hostility from team membership,
 * alliances and detection. The predicate first blocks targeting while a lookout order is active,
 * and during quiet hours for non-EDGE members. Players are rejected when on the same team or
 * openly allied, and otherwise must pass optional stealth and field-of-view checks. Mobs are
 * rejected when teamless, on the same team or openly allied, and otherwise must pass an optional
 * field-of-view check. Any other living entity is refused.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.integration.RaidPrepHold;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.lang.reflect.Method;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;

/** 通用敌对目标识别目标：让普通怪物默认攻击“对本队敌对”的生物/玩家。 */
public class TeamEnemyTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {
    /**
     * Set only after both reflective lookups have been attempted; volatile so the unsynchronized
     * first check in resolveSA sees the Method fields written inside the lock.
     */
    private static volatile boolean saResolved = false;
    private static Method mCanDetectPlayer = null;
    private static Method mIsTargetInFov = null;

    /**
     * Double-checked lookup of the optional stealth and FOV methods by class name; a missing class
     * or method leaves its field null, and the lookup is not attempted again.
     */
    private static void resolveSA() {
        if (saResolved) return;
        synchronized (TeamEnemyTargetGoal.class) {
            if (saResolved) return;
            try {
                Class<?> cStealth = Class.forName("com.example.soundattract.StealthDetectionEvents");
                mCanDetectPlayer = cStealth.getMethod("canMobDetectPlayer", Mob.class, Player.class);
            } catch (Throwable ignored) {}
            try {
                Class<?> cFov = Class.forName("com.example.soundattract.FovEvents");
                mIsTargetInFov = cFov.getMethod("isTargetInFov", Mob.class, Entity.class, boolean.class);
            } catch (Throwable ignored) {}
            saResolved = true;
        }
    }

    private static Predicate<LivingEntity> makePredicate(Mob owner) {
        return target -> {
        int myTeamEarly = TeamManager.getTeamId(owner.m_20148_());
        // 0.0 Quiet hours：除边缘成员外禁止主动索敌
        if (myTeamEarly != 0) {
            if (RaidPrepHold.shouldSuppressAttacks(myTeamEarly) && TeamManager.getRole(owner.m_20148_()) != TeamRole.EDGE) {
                return false;
            }
            // 0.1 观察守点：命令生效期间禁止主动索敌
            LookoutManager.LookoutOrder lo = LookoutManager.get(myTeamEarly);
            if (lo != null) {
                return false;
            }
        }

        // 1) 目标有效性与自我过滤
        if (target == null || target == owner) return false;

        // 2) 敌对判定：玩家 or 异队怪物
        if (target instanceof Player pl) {
            int myTeam = TeamManager.getTeamId(owner.m_20148_());
            int playerTeam = TeamManager.getTeamId(pl.m_20148_());

            // Example: teams 3 and 3, not allied, means the same team and rejection; teams 3 and 5
            // allied with secret hostility continue. When the owner's team is 0, the player passes
            // this stage whatever its team.
            if (myTeam != 0 && playerTeam != 0) {
                if (AllianceManager.isAllied(myTeam, playerTeam)) {
                    if (!AllianceManager.isSecretHostile(myTeam, playerTeam)) return false;
                } else if (playerTeam == myTeam) {
                    return false; // 同队
                }
            } else if (myTeam != 0 && playerTeam == myTeam) {
                return false; // 同队
            }

            // 2.1 先交给 StealthDetectionEvents 判定“怪物是否可察觉玩家”
            resolveSA();
            if (mCanDetectPlayer != null) {
                try {
                    Object ok = mCanDetectPlayer.invoke(null, owner, pl);
                    // Only an explicit false rejects; a non-Boolean result or any exception lets
                    // the player through to the FOV check.
                    if (ok instanceof Boolean b && !b) return false;
                } catch (Throwable ignored) {}
            }

            // 2.2 再用 FOV 判定（出错时不拦截）
            try {
                return DetectionUtil.isTargetInFov(owner, pl);
            } catch (Throwable t) {
                return true;
            }

        } else if (target instanceof Mob other) {
            int myTeam = TeamManager.getTeamId(owner.m_20148_());
            int otherTeam = TeamManager.getTeamId(other.m_20148_());

            // 注意：即使我方无队伍（myTeam == 0），也可能对“有队伍的怪物”（otherTeam != 0）发动攻击
            // 目标无队伍时不互打
            if (otherTeam == 0) return false;
            // 双方同队也不互打
            if (myTeam != 0 && otherTeam != 0 && otherTeam == myTeam) return false;
            
            if (AllianceManager.isAllied(myTeam, otherTeam) && !AllianceManager.isSecretHostile(myTeam, otherTeam)) return false;

            // 2.3 同样用 FOV 再做一次过滤
            resolveSA();
            if (mIsTargetInFov != null) {
                try {
                    // Passes Boolean.TRUE as the third argument; an explicit false rejects, an
                    // invocation error accepts, and when the method was never found mobs skip this
                    // check entirely.
                    Object inside = mIsTargetInFov.invoke(null, owner, other, Boolean.TRUE);
                    if (inside instanceof Boolean b && !b) return false;
                } catch (Throwable ignored) {
                    // 调用出错则不拦截
                    return true;
                }
            }
            return true;
        }
        return false;
        };
    }

    public TeamEnemyTargetGoal(Mob mob) {
        // The predicate is built per owner and reads that mob's team and role at every evaluation,
        // so team changes take effect without rebuilding the goal.
        super(mob, LivingEntity.class, 0, false, false, makePredicate(mob));
    }
}
