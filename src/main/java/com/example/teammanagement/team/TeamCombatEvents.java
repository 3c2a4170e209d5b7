/*
 * Applies team rules to combat on the server side. Each hurt event resolves the living entity
 * responsible, may flag an Edge emergency on the victim's persistent data, then cancels damage
 * between teammates or allies according to config. A team member's death is passed to TeamManager,
 * triggers edge repair for a dead Edge when auto-assignment is on, and ends a lookout order whose
 * assigned entity died, telling online teammates. Respawns of server players are handed to
 * TeamManager, and team id 0 means no team throughout.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2CShowOrderHud;
import com.example.teammanagement.orders.LookoutManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class TeamCombatEvents {

    private TeamCombatEvents() {}

    // Damage gate for friendly fire and alliances
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // Handlers act only for server-side levels; a client-side level returns at once.
        if (victim.m_9236_().m_5776_()) return;

        DamageSource src = event.getSource();
        // The attacker is resolved in order: the causing entity, then the direct entity when there
        // is none, then a projectile's owner when it has one, so a shooter is credited rather than
        // the arrow.
        Entity attacker = src.m_7639_();
        if (attacker == null) {
            attacker = src.m_7640_();
        }
        if (attacker instanceof Projectile proj) {
            if (proj.m_19749_() != null) {
                attacker = proj.m_19749_();
            }
        }
        // A projectile with no owner stays a projectile and leaves here along with any other
        // non-living source.
        if (!(attacker instanceof LivingEntity attackerLiving)) {
            return; // environmental or non-living
        }

        int victimTeam = TeamManager.getTeamId(victim.m_20148_());
        int attackerTeam = TeamManager.getTeamId(attackerLiving.m_20148_());

        // Edge emergency is raised if a designated Edge (who is a Lookout) gets hit by a non-allied entity
        if (victimTeam > 0 && TeamManager.getRole(victim.m_20148_()) == TeamRole.EDGE) {
            LookoutManager.LookoutOrder lo = LookoutManager.get(victimTeam);
            if (lo != null && victim.m_20148_().equals(lo.assigned)) {
                // An attacker with no team never counts as allied, so it always raises the
                // emergency; e.g. victim team 3, attacker team 0 gives alliedNonHostile false and
                // 0 != 3, so the tag is written.
                boolean alliedNonHostile = victimTeam != 0 && attackerTeam != 0
                        && AllianceManager.isAllied(victimTeam, attackerTeam)
                        && !AllianceManager.isSecretHostile(attackerTeam, victimTeam);
                if (attackerTeam != victimTeam && !alliedNonHostile) {
                    // The attacker's position and name, plus a true flag, go into the victim's
                    // persistent data; a failure while reading the name is swallowed so the flag
                    // is still set.
                    CompoundTag tag = victim.getPersistentData();
                    tag.m_128347_("tm_edge_emergency_x", attackerLiving.m_20185_());
                    tag.m_128347_("tm_edge_emergency_y", attackerLiving.m_20186_());
                    tag.m_128347_("tm_edge_emergency_z", attackerLiving.m_20189_());
                    try {
                        tag.m_128359_("tm_edge_emergency_name", attackerLiving.m_5446_().getString());
                    } catch (Throwable ignored) {}
                    tag.m_128379_("tm_edge_emergency", true);
                }
            }
        }

        if (victimTeam == 0 || attackerTeam == 0) {
            return; // no team rules when either side is unaffiliated
        }
        // For teammates, damage is cancelled unless friendly fire is enabled, and the return keeps
        // the alliance rules from applying.
        if (victimTeam == attackerTeam) {
            if (!TeamConfig.COMMON.allowFriendlyFire.get()) {
                event.setCanceled(true);
            }
            return;
        }
        // Secret hostility from attacker toward victim lets damage through even between allies;
        // otherwise allied damage is cancelled unless alliance friendly fire is on. Teams that are
        // not allied fall through with damage untouched.
        if (AllianceManager.isAllied(attackerTeam, victimTeam)) {
            if (AllianceManager.isSecretHostile(attackerTeam, victimTeam)) {
                // Allow damage, do nothing
            } else if (!TeamConfig.COMMON.allianceFriendlyFire.get()) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().m_5776_()) return;
        // Team and role are read before handleEntityDeath runs, so both reflect the entity as it
        // was before its death was processed.
        int teamId = TeamManager.getTeamId(dead.m_20148_());
        if (teamId == 0) return;

        TeamRole deadRole = TeamManager.getRole(dead.m_20148_());
        boolean wasEdge = deadRole == TeamRole.EDGE;

        TeamManager.handleEntityDeath(dead);
        if (wasEdge) {
            // Edge repair runs only for a dead Edge and only when auto-assignment is enabled.
            if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
                TeamManager.repairEdges(teamId);
            }
        }
        // If lookout dies, cancel the order and notify team
        LookoutManager.LookoutOrder lo = LookoutManager.get(teamId);
        // Only the entity named in the team's lookout order ends it; the saved teamId, not a fresh
        // lookup of the dead entity, picks which online players get the "Lookout lost" message.
        if (lo != null && dead.m_20148_().equals(lo.assigned)) {
            LookoutManager.clear(teamId);
            if (dead.m_9236_() instanceof ServerLevel sl) {
                MinecraftServer server = sl.m_7654_();
                for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                    if (TeamManager.getTeamId(sp.m_20148_()) == teamId) {
                        NetworkHandler.sendTo(sp, new S2CShowOrderHud("Lookout lost"));
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) return;
        // Non-server players are skipped, as TeamManager.onPlayerRespawn takes a ServerPlayer.
        if (player instanceof ServerPlayer sp) {
            TeamManager.onPlayerRespawn(sp);
        }
    }
}
