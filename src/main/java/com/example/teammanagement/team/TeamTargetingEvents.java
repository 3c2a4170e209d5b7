/*
 * Cancels a mob's change of target when the mob and its new target share a team, or when their
 * teams are allied and not marked secretly hostile. The handler subscribes at highest priority, so
 * its cancellation is set before lower-priority listeners run.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.alliance.AllianceManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class TeamTargetingEvents {

    private TeamTargetingEvents() {}

    // Prevent mobs from targeting same-team members and allied non-hostile
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        LivingEntity newTarget = event.getNewTarget();
        if (newTarget == null) return;

        int mobTeam = TeamManager.getTeamId(mob.m_20148_());
        // Team id 0 counts as no team, so such mobs keep any target, and a target with id 0 is
        // never protected.
        if (mobTeam == 0) return;
        int targetTeam = TeamManager.getTeamId(newTarget.m_20148_());

        // Same team: cancel
        if (targetTeam != 0 && targetTeam == mobTeam) {
            event.setCanceled(true);
            return;
        }

        // Allied and not secretly hostile: cancel
        if (targetTeam != 0 && AllianceManager.isAllied(mobTeam, targetTeam) && !AllianceManager.isSecretHostile(mobTeam, targetTeam)) {
            // A secretly hostile alliance lets the target change go through.
            event.setCanceled(true);
        }
    }
}
