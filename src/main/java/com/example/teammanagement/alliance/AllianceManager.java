/*
 * Keeps alliances between teams, pending team-to-team invites, secret hostility marks and
 * per-leader prestige, holding all but prestige in static concurrent maps shared by every call.
 * The alliance and prestige operations first call ensureLoaded, which, once per server instance,
 * replaces the in-memory maps with what the overworld's saved data holds. State-changing
 * operations resolve each player's team through TeamManager, require that player to be the team's
 * leader, update the maps and then call markDirty so the next world save writes them out. Prestige
 * lives in each player's persistent data and gates joining an alliance and accusing a betrayer.
 */
package com.example.teammanagement.alliance;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Static-only holder: the private constructor prevents instances, so all state lives in the static
 * maps below.
 */
public final class AllianceManager {
    private AllianceManager() {}

    // State
    private static final Map<UUID, Alliance> ALLIANCES = new ConcurrentHashMap<>(); // id -> alliance
    /**
     * Reverse index behind the quick isAllied check; because each team id is a single key, a team
     * belongs to at most one alliance.
     */
    private static final Map<Integer, UUID> TEAM_TO_ALLIANCE = new ConcurrentHashMap<>(); // teamId -> alliance id
    // Pending invites target teams, not players
    private static final Map<Integer, Integer> INVITES = new ConcurrentHashMap<>(); // targetTeamId -> inviterTeamId
    /**
     * Filled by betray, read by isSecretHostile and used by betrayDetected; cleared for a team
     * when it leaves or is kicked.
     */
    private static final Map<Integer, Set<Integer>> SECRET_HOSTILITY = new ConcurrentHashMap<>(); // team -> targets
    /**
     * Compared by identity in ensureLoaded so the state is reloaded when a different server
     * instance is running; volatile so the update is seen across threads.
     */
    private static volatile MinecraftServer loadedServer = null; // the server whose world the state was loaded from
    // Persisted prestige per leader (stored in the player's persistent data)
    public static final String NBT_PRESTIGE = "tm_prestige";


    /**
     * Players with no stored value start at 100, and a stored negative value is read as 0.
     */
    public static int getPrestige(ServerPlayer player) {
        ensureLoaded();
        CompoundTag tag = player.getPersistentData();
        if(!tag.m_128441_(NBT_PRESTIGE)) return 100; // Default starting prestige
        return Math.max(0, tag.m_128451_(NBT_PRESTIGE));
    }

    /**
     * Clamps at zero: with 15 prestige and a delta of -20, next is max(0, -5) = 0; it reads
     * through getPrestige, so a player with no stored value starts from 100.
     */
    public static void addPrestige(ServerPlayer player, int delta) {
        ensureLoaded();
        int now = getPrestige(player);
        int next = Math.max(0, now + delta);

        CompoundTag tag = player.getPersistentData();
        tag.m_128405_(NBT_PRESTIGE, next);
    }


    /**
     * Members are team ids; the set is changed in place by joining, leaving and merging, while
     * getAllianceMembers hands out copies.
     */
    public static final class Alliance {
        public final UUID id;
        public final Set<Integer> members = new HashSet<>(); // Team IDs
        public Alliance(UUID id) { this.id = id; }
    }

    /**
     * Non-positive ids mean no team, and a team is never allied with itself; teams 3 and 7 indexed
     * to the same id give true, while a team with no index entry yields null and false.
     */
    public static boolean isAllied(int teamA, int teamB) {
        ensureLoaded();
        if (teamA <= 0 || teamB <= 0 || teamA == teamB) return false;
        final UUID a = TEAM_TO_ALLIANCE.get(teamA);
        final UUID b = TEAM_TO_ALLIANCE.get(teamB);
        return a != null && a.equals(b);
    }

    /**
     * Directional: true only if the attacker's team marked the victim's team through betray, so a
     * mark in the other direction does not count.
     */
    public static boolean isSecretHostile(int attackerTeam, int victimTeam) {
        ensureLoaded();
        Set<Integer> mine = SECRET_HOSTILITY.get(attackerTeam);
        return mine != null && mine.contains(victimTeam);
    }

    /**
     * Removes the team's own marks and also removes it as a target from every other team's set.
     */
    public static void clearSecretHostilityFor(int teamId) {
        ensureLoaded();
        SECRET_HOSTILITY.remove(teamId);
        for (Set<Integer> s : SECRET_HOSTILITY.values()) s.remove(teamId);
        markDirty();
    }
    
    // Invite by player (both must be team leaders)
    public static boolean invite(ServerPlayer inviterLeader, ServerPlayer targetLeader) {
        // Stores the invite under the target team, replacing any earlier pending inviter for that
        // team; no alliance is formed until accept succeeds.
        ensureLoaded();
        int inviterTeam = TeamManager.getTeamId(inviterLeader.m_20148_());
        int targetTeam = TeamManager.getTeamId(targetLeader.m_20148_());
        if (inviterTeam <= 0 || targetTeam <= 0) return false;
        if (!isLeader(inviterLeader, inviterTeam)) return false;
        if (!isLeader(targetLeader, targetTeam)) return false;
        INVITES.put(targetTeam, inviterTeam);
        markDirty();
        return true;
    }

    // Invite by team id: logic
    // - If target team HAS an online player leader -> enqueue invite and notify target leader
    // - Otherwise -> auto-join, if inviter prestige meets the threshold
    public static boolean inviteTeamId(ServerPlayer inviterLeader, int targetTeam) {
        // With the target leader online as a ServerPlayer an invite is queued; otherwise the
        // inviter's prestige alone decides and the teams are joined at once.
        ensureLoaded();
        int inviterTeam = TeamManager.getTeamId(inviterLeader.m_20148_());
        if (inviterTeam <= 0 || targetTeam <= 0) return false;
        if (inviterTeam == targetTeam) return false;
        if (!isLeader(inviterLeader, inviterTeam)) return false;
        // prevent re-inviting same teams already allied
        if (isAllied(inviterTeam, targetTeam)) return false;

        // If target team has online leader -> enqueue alliance invite
        LivingEntity targetLeaderEnt = TeamManager.getLeaderEntity(targetTeam);
        // A null leader or a leader that is not a ServerPlayer fails this test and falls through
        // to the auto-join branch.
        if (targetLeaderEnt instanceof ServerPlayer targetPlayer) {
            INVITES.put(targetTeam, inviterTeam);
            notifyLeader(targetTeam, "Alliance invite from: " + inviterLeader.m_36316_().getName());
            markDirty();
            return true;
        } else {
            // no online leader -> auto-join both teams (inviter leader can invite if prestige)
            // Check prestige
            int inviterPrestige = getPrestige(inviterLeader);
            // With a threshold of 50 and inviter prestige 40, the call returns false and no
            // alliance is formed.
            if (inviterPrestige < TeamConfig.COMMON.alliancePrestigeToJoin.get()) return false;
            // ok auto-join
            joinSameAlliance(inviterTeam, targetTeam);
            notifyLeader(inviterTeam, "Alliance formed with Team " + targetTeam + " (auto-accepted)");
            notifyLeader(targetTeam, "Alliance formed with: " + inviterLeader.m_36316_().getName());
            markDirty();
            return true;
        }
    }

    /**
     * Succeeds only when the invite pending for the accepting team names exactly the inviter's
     * team and both leaders reach the join threshold; if a prestige check fails the invite stays
     * pending.
     */
    public static boolean accept(ServerPlayer acceptLeader, ServerPlayer inviterLeader) {
        ensureLoaded();
        int acceptTeam = TeamManager.getTeamId(acceptLeader.m_20148_());
        int inviterTeam = TeamManager.getTeamId(inviterLeader.m_20148_());
        if (acceptTeam <= 0 || inviterTeam <= 0) return false;
        if (!isLeader(acceptLeader, acceptTeam)) return false;
        if (!isLeader(inviterLeader, inviterTeam)) return false;
        Integer expectedInviter = INVITES.get(acceptTeam);
        if (expectedInviter == null || expectedInviter != inviterTeam) return false;
        // prestige gates for both sides when joining alliance
        int p1 = getPrestige(acceptLeader);
        int p2 = getPrestige(inviterLeader);
        if (p1 < TeamConfig.COMMON.alliancePrestigeToJoin.get()) return false;
        if (p2 < TeamConfig.COMMON.alliancePrestigeToJoin.get()) return false;
        // The invite is removed only after every check has passed; the join may merge two existing
        // alliances into one.
        INVITES.remove(acceptTeam);
        joinSameAlliance(inviterTeam, acceptTeam);
        notifyLeader(inviterTeam, "Alliance joined: " + acceptLeader.m_36316_().getName());
        notifyLeader(acceptTeam, "Alliance joined with: " + inviterLeader.m_36316_().getName());
        markDirty();
        return true;
    }

    /**
     * Removes the leader's team from its alliance, clears all of its secret hostility marks,
     * messages the remaining members' leaders and drops the alliance once it is empty.
     */
    public static boolean leave(ServerPlayer leader) {
        ensureLoaded();
        int team = TeamManager.getTeamId(leader.m_20148_());
        if (team <= 0 || !isLeader(leader, team)) return false;
        UUID aId = TEAM_TO_ALLIANCE.get(team);
        if (aId == null) return false;
        Alliance a = ALLIANCES.get(aId);
        if (a != null) {
            a.members.remove(team);
            TEAM_TO_ALLIANCE.remove(team);
            // clear secret hostility entries involving this team
            clearSecretHostilityFor(team);
            // notify remaining leaders
            for (Integer other : new HashSet<>(a.members)) {
                if (other == team) continue;
                notifyLeader(other, "Alliance member left: " + leader.m_36316_().getName());
            }
            // Removing an empty alliance keeps ALLIANCES free of memberless entries.
            if (a.members.isEmpty()) ALLIANCES.remove(aId);
            markDirty();
            return true;
        }
        return false;
    }

    /**
     * Marks every other current member of the alliance as a secret target, adding to any earlier
     * marks; the alliance itself is untouched, so isAllied still reports the teams as allied.
     */
    public static boolean betray(ServerPlayer leader) {
        ensureLoaded();
        int team = TeamManager.getTeamId(leader.m_20148_());
        if (team <= 0 || !isLeader(leader, team)) return false;
        UUID aId = TEAM_TO_ALLIANCE.get(team);
        if (aId == null) return false;
        Alliance a = ALLIANCES.get(aId);
        if (a == null) return false;
        Set<Integer> set = SECRET_HOSTILITY.computeIfAbsent(team, k -> new HashSet<>());
        for (Integer other : a.members) {
            if (other == team) continue;
            set.add(other);
        }
        markDirty();
        return true;
    }

    /**
     * Returns true once the accusation has been judged, whether guilty or not, and false only when
     * a team, leader or detection-prestige check fails.
     */
    public static boolean betrayDetected(ServerPlayer accuserLeader, ServerPlayer suspectedLeader) {
        ensureLoaded();
        int accuserTeam = TeamManager.getTeamId(accuserLeader.m_20148_());
        int suspectTeam = TeamManager.getTeamId(suspectedLeader.m_20148_());
        if (accuserTeam <= 0 || suspectTeam <= 0) return false;
        if (!isLeader(accuserLeader, accuserTeam)) return false;
        if (!isLeader(suspectedLeader, suspectTeam)) return false;
        int threshold = TeamConfig.COMMON.alliancePrestigeToDetect.get();
        if (getPrestige(accuserLeader) < threshold) return false;
        // Guilty only if the suspect's team marked the accuser's team; marks aimed at other
        // members of the alliance do not count.
        boolean guilty = isSecretHostile(suspectTeam, accuserTeam);
        if (guilty) {
            // The suspect loses 20 prestige, floored at 0, and is then removed from the alliance,
            // which also clears its marks.
            addPrestige(suspectedLeader, -20);
            // kick suspect from alliance
            leaveAllianceInternal(suspectTeam);
            // clear all secret entries tied to this betrayal
            clearSecretHostilityFor(suspectTeam);
            markDirty();
        } else {
            // A false accusation costs the accuser 10 prestige, so 100 becomes 90.
            addPrestige(accuserLeader, -10); // wrong accusation cost
        }
        return true;
    }

    /**
     * Compares the team's recorded leader UUID with the player's UUID, so a team with no recorded
     * leader never matches.
     */
    private static boolean isLeader(ServerPlayer player, int teamId) {
        UUID leader = TeamManager.getLeaderUUID(teamId);
        return leader != null && leader.equals(player.m_20148_());
    }

    /**
     * Handles four cases: neither team allied creates a new alliance with a random id; one allied
     * adds the other; both in different alliances merges them; both in the same alliance changes
     * nothing but still marks the data dirty.
     */
    private static void joinSameAlliance(int teamA, int teamB) {
        ensureLoaded();
        UUID a = TEAM_TO_ALLIANCE.get(teamA);
        UUID b = TEAM_TO_ALLIANCE.get(teamB);
        if (a == null && b == null) {
            UUID id = UUID.randomUUID();
            Alliance al = new Alliance(id);
            al.members.add(teamA);
            al.members.add(teamB);
            ALLIANCES.put(id, al);
            TEAM_TO_ALLIANCE.put(teamA, id);
            TEAM_TO_ALLIANCE.put(teamB, id);
        } else if (a != null && b == null) {
            ALLIANCES.get(a).members.add(teamB);
            TEAM_TO_ALLIANCE.put(teamB, a);
        } else if (a == null) {
            ALLIANCES.get(b).members.add(teamA);
            TEAM_TO_ALLIANCE.put(teamA, b);
        } else if (!a.equals(b)) {
            // merge two alliances (take a, move b members)
            Alliance alA = ALLIANCES.get(a);
            Alliance alB = ALLIANCES.remove(b);
            if (alA != null && alB != null) {
                alA.members.addAll(alB.members);
                for (Integer t : alB.members) TEAM_TO_ALLIANCE.put(t, a);
            }
        }
        markDirty();
    }


    /**
     * Same removal as leave but with no leader check and no messages; because the index entry is
     * removed first, a second call for the same team returns early.
     */
    private static void leaveAllianceInternal(int team) {
        ensureLoaded();
        UUID id = TEAM_TO_ALLIANCE.remove(team);
        if (id == null) return;
        Alliance a = ALLIANCES.get(id);
        if (a != null) {
            a.members.remove(team);
            if (a.members.isEmpty()) ALLIANCES.remove(id);
        }
        clearSecretHostilityFor(team);
        markDirty();
    }

    /**
     * Messages reach only a leader who is online as a ServerPlayer; any other leader is skipped
     * without error.
     */
    private static void notifyLeader(int teamId, String msg) {
        LivingEntity leaderEnt = TeamManager.getLeaderEntity(teamId);
        if (leaderEnt instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237113_(msg), true);
        }
    }
    /**
     * Returns a copy that includes the team itself, or an empty set when the team has no alliance.
     */
    public static Set<Integer> getAllianceMembers(int teamId) {
        ensureLoaded();
        UUID id = TEAM_TO_ALLIANCE.get(teamId);
        if (id == null) return Collections.emptySet();
        Alliance a = ALLIANCES.get(id);
        if (a == null) return Collections.emptySet();
        return new HashSet<>(a.members);
    }

    // Persistence
    private static void ensureLoaded() {
        // Returns at once when loadedServer already is the current server; with no server or no
        // overworld nothing is marked loaded, so the next call tries again. Otherwise it fetches
        // the tm_alliances entry from the overworld's data storage, and the loader replaces the
        // static maps as a side effect.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || loadedServer == server) return;
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) return;
        // A world without saved alliances starts from an empty state
        overworld.m_8895_().m_164861_(AllianceSaved::load, () -> AllianceSaved.load(new CompoundTag()), "tm_alliances");
        loadedServer = server;
    }

    /**
     * Fetches the same tm_alliances entry and flags it as changed so the next world save writes
     * the current maps; with no server or overworld nothing is flagged.
     */
    private static void markDirty() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) return;
        AllianceSaved data = overworld.m_8895_().m_164861_(AllianceSaved::load, AllianceSaved::new, "tm_alliances");
        if (data != null) data.m_77762_();
    }

    /**
     * Links the static maps to the world save: load rebuilds them from a tag, and the save
     * override writes them back under the keys alliances, team_index, invites and secret.
     */
    public static class AllianceSaved extends SavedData {
        public static AllianceSaved load(CompoundTag tag) {
            AllianceSaved d = new AllianceSaved();
            // All four maps are cleared before reading, so the static state mirrors exactly one
            // saved tag.
            ALLIANCES.clear();
            TEAM_TO_ALLIANCE.clear();
            INVITES.clear();
            SECRET_HOSTILITY.clear();

            // Type 10 selects compound entries, the NBT compound tag type.
            ListTag alliances = tag.m_128437_("alliances", 10);
            for (int i = 0; i < alliances.size(); i++) {
                CompoundTag t = alliances.m_128728_(i);
                UUID id = t.m_128342_("id");
                Alliance a = new Alliance(id);
                int[] members = t.m_128465_("members");
                for (int m : members) a.members.add(m);
                ALLIANCES.put(id, a);
            }
            // The index is restored separately from alliance members, so both come back exactly as
            // they were written.
            ListTag index = tag.m_128437_("team_index", 10);
            for (int i = 0; i < index.size(); i++) {
                CompoundTag e = index.m_128728_(i);
                int team = e.m_128451_("team");
                UUID id = e.m_128342_("id");
                TEAM_TO_ALLIANCE.put(team, id);
            }
            ListTag invites = tag.m_128437_("invites", 10);
            for (int i = 0; i < invites.size(); i++) {
                CompoundTag e = invites.m_128728_(i);
                INVITES.put(e.m_128451_("target"), e.m_128451_("inviter"));
            }
            // Each attacker's targets are rebuilt into a fresh mutable set so betray can keep
            // adding to it.
            ListTag secrets = tag.m_128437_("secret", 10);
            for (int i = 0; i < secrets.size(); i++) {
                CompoundTag e = secrets.m_128728_(i);
                int atk = e.m_128451_("attacker");
                Set<Integer> set = new HashSet<>();
                for (int v : e.m_128465_("targets")) set.add(v);
                SECRET_HOSTILITY.put(atk, set);
            }
            return d;
        }

        /**
         * Writes each map as a list of compounds whose keys match those read by load, with member
         * and target sets stored as int arrays.
         */
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // alliances
            ListTag alliances = new ListTag();
            for (Map.Entry<UUID, Alliance> entry : ALLIANCES.entrySet()) {
                CompoundTag t = new CompoundTag();
                t.m_128362_("id", entry.getKey());
                // Set order is not kept, which is harmless because load rebuilds the values into
                // sets.
                int[] members = entry.getValue().members.stream().mapToInt(Integer::intValue).toArray();
                t.m_128385_("members", members);
                alliances.add(t);
            }
            tag.m_128365_("alliances", alliances);

            // team->alliance index
            ListTag index = new ListTag();
            for (Map.Entry<Integer, UUID> e : TEAM_TO_ALLIANCE.entrySet()) {
                CompoundTag c = new CompoundTag();
                c.m_128405_("team", e.getKey());
                c.m_128362_("id", e.getValue());
                index.add(c);
            }
            tag.m_128365_("team_index", index);

            // invites
            ListTag invites = new ListTag();
            for (Map.Entry<Integer, Integer> e : INVITES.entrySet()) {
                CompoundTag c = new CompoundTag();
                c.m_128405_("target", e.getKey());
                c.m_128405_("inviter", e.getValue());
                invites.add(c);
            }
            tag.m_128365_("invites", invites);

            // secret hostility
            ListTag secrets = new ListTag();
            for (Map.Entry<Integer, Set<Integer>> e : SECRET_HOSTILITY.entrySet()) {
                CompoundTag c = new CompoundTag();
                c.m_128405_("attacker", e.getKey());
                int[] arr = e.getValue().stream().mapToInt(Integer::intValue).toArray();
                c.m_128385_("targets", arr);
                secrets.add(c);
            }
            tag.m_128365_("secret", secrets);

            // Returns the same tag it was given, now holding all four lists.
            return tag;
        }
    }
}
