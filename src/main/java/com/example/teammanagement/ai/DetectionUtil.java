/*
 * Decides whether a mob perceives another entity, optionally using stealth and field-of-view
 * methods from another mod that are found by reflection. resolveSA looks these up once and caches
 * the Method handles in static fields. Each check calls it first, then invokes the cached method
 * if one was found. Otherwise it falls back to owner.m_142582_ or to true. isSeenBy combines the
 * checks: a player or mob must first pass its own stealth gate, then every attacker must pass both
 * isTargetInFov and m_142582_.
 */
package com.example.teammanagement.ai;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class DetectionUtil {
    private DetectionUtil() {}

    /**
     * Volatile so the unlocked first check in resolveSA sees the handles, which are written inside
     * the lock before this flag is set.
     */
    private static volatile boolean saResolved = false;
    private static Method mCanDetectPlayer = null; // (Mob, Player) -> boolean
    private static Method mIsTargetInFov = null;   // (Mob, Entity, boolean) -> boolean
    private static Method mGetMobStealthRange = null; // (Mob target, Mob observer, Level) -> number

    private static void resolveSA() {
        if (saResolved) return;
        synchronized (DetectionUtil.class) {
            // The second check stops a thread that waited on the lock from repeating the lookup.
            if (saResolved) return;
            try {
                Class<?> cStealth = Class.forName("com.example.soundattract.StealthDetectionEvents");
                mCanDetectPlayer = cStealth.getMethod("canMobDetectPlayer", Mob.class, Player.class);
                // Looked up separately so that a missing range method still leaves
                // mCanDetectPlayer usable; a missing class leaves both null.
                try {
                    mGetMobStealthRange = cStealth.getMethod("getRealisticStealthDetectionRange", Mob.class, Mob.class, Level.class);
                } catch (Throwable ignored2) {
                }
            } catch (Throwable ignored) {
            }
            try {
                Class<?> cFov = Class.forName("com.example.soundattract.FovEvents");
                mIsTargetInFov = cFov.getMethod("isTargetInFov", Mob.class, Entity.class, boolean.class);
            } catch (Throwable ignored) {
            }
            // Set even when lookups failed, so an absent mod is probed only once.
            saResolved = true;
        }
    }

    public static boolean canDetectPlayer(Mob owner, Player player) {
        resolveSA();
        if (mCanDetectPlayer != null) {
            try {
                Object ok = mCanDetectPlayer.invoke(null, owner, player);
                // A non-Boolean result or a thrown exception falls through to m_142582_.
                if (ok instanceof Boolean b) return b;
            } catch (Throwable ignored) {
            }
        }
        return owner.m_142582_(player);
    }

    public static boolean canDetectMob(Mob owner, Mob target) {
        resolveSA();
        if (mGetMobStealthRange != null) {
            try {
                // The target is passed first and the owner second, as the observer.
                Object range = mGetMobStealthRange.invoke(null, target, owner, owner.m_9236_());
                // A null or non-numeric range returns true, leaving the decision to the later
                // checks in isSeenBy.
                if (!(range instanceof Number n)) return true; // proceed to require FOV/LOS
                double r = n.doubleValue();
                double dist = owner.m_20270_(target);
                // Example: a range of 16.0 with m_20270_ of 10.0 gives true; 20.0 gives false.
                return dist <= r;
            } catch (Throwable ignored) {
                return true; // fall back to other checks
            }
        }
        return true;
    }

    public static boolean isTargetInFov(Mob owner, LivingEntity target) {
        resolveSA();
        if (mIsTargetInFov != null) {
            try {
                Object inside = mIsTargetInFov.invoke(null, owner, target, Boolean.TRUE);
                // Without a usable result, the FOV test reduces to the same m_142582_ call that
                // isSeenBy also makes.
                if (inside instanceof Boolean b) return b;
            } catch (Throwable ignored) {
            }
        }
        // Fallback when SA API is absent: allow LOS only
        return owner.m_142582_(target);
    }

    /**
     * Combined perception check. Requires FOV AND LOS.
     * Applies extra stealth gating for players and mobs if SA is present.
     */
    public static boolean isSeenBy(Mob owner, LivingEntity attacker) {
        if (attacker instanceof Player pl) {
            // The stealth gate returns early, before the FOV and m_142582_ checks run.
            if (!canDetectPlayer(owner, pl)) return false;
            boolean fov = isTargetInFov(owner, attacker);
            boolean los = owner.m_142582_(attacker);
            return fov && los;
        }
        if (attacker instanceof Mob mobTarget) {
            if (!canDetectMob(owner, mobTarget)) return false;
            boolean fov = isTargetInFov(owner, attacker);
            boolean los = owner.m_142582_(attacker);
            return fov && los;
        }
        // Other living entities skip stealth gating entirely.
        boolean fov = isTargetInFov(owner, attacker);
        boolean los = owner.m_142582_(attacker);
        return fov && los;
    }
}
