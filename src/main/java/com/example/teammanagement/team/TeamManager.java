/*
 * Keeps a server-side registry of numbered teams of living entities, where each team has one
 * leader, a set of edges and plain members, and mirrors each entity's team and role into its
 * persistent tags when persistViaNbt is on. Assign, unassign, rename, role change, death, respawn,
 * purge and repair all mutate the shared static maps TEAMS, MEMBER_TO_TEAM and MEMBER_ROLE. Most
 * of them then re-run leader sanitising and, when auto-assignment is on, edge repair. Changes are
 * pushed into SoundAttractIntegrator for the affected level, and a full TeamState of every team is
 * broadcast through NetworkHandler. Entities joining a level rebuild their membership from their
 * tags, and an end-of-tick hook re-applies goals for every role holder every 200 ticks.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.integration.SoundAttractIntegrator;
import com.example.teammanagement.network.NetworkHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "teammanagement")
public final class TeamManager {

    // ==== DTOs / Enums ====

    public enum AssignResult { OK, MOVED_TEAM, TEAM_FULL, INVALID }

    /**
     * Read-only per-member row carried in a TeamSnapshot; the first constructor samples a loaded
     * entity's current values, the second takes every value as given.
     */
    public static final class MemberInfo {
        public final UUID uuid;
        public final String name;
        public final double hp;
        public final double maxHp;
        public final double speed;
        public final int armor;
        public final String heldItem;
        public final TeamRole role;
        public MemberInfo(LivingEntity e, TeamRole role) {
            this.uuid = e.m_20148_();
            this.name = e.m_7755_().getString();
            this.hp = e.m_21223_();
            this.maxHp = e.m_21233_();
            // The attribute instance is only read after the map is non-null and m_22171_ confirms
            // Attributes.f_22279_ is present; otherwise speed is 0.0.
            this.speed = e.m_21204_()!=null && e.m_21204_().m_22171_(Attributes.f_22279_)
                    ? e.m_21051_(Attributes.f_22279_).m_22135_() : 0.0;
            this.armor = e.m_21230_();
            ItemStack main = e.m_21205_();
            // The held item is recorded as an empty string when m_41619_ is true for the main
            // stack, so heldItem is never null for this constructor.
            this.heldItem = main.m_41619_() ? "" : main.m_41786_().getString();
            this.role = role;
        }
        /**
         * Copies the given values field by field and reads nothing from any entity, so callers can
         * build rows for entities that are not loaded.
         */
        public MemberInfo(UUID uuid, String name, double hp, double maxHp, double speed, int armor, String heldItem, TeamRole role) {
            this.uuid = uuid; this.name = name; this.hp = hp; this.maxHp = maxHp;
            this.speed = speed; this.armor = armor; this.heldItem = heldItem; this.role = role;
        }
    }

    /**
     * Holds the member list as passed; buildTeamState fills it only with members that
     * findLivingByUUID could locate.
     */
    public static final class TeamSnapshot {
        public final int id;
        public final String name;
        public final List<MemberInfo> members;
        public TeamSnapshot(int id, String name, List<MemberInfo> members) {
            this.id = id; this.name = name; this.members = members;
        }
    }

    /**
     * Wrapper around the ordered team list that broadcastSync hands to NetworkHandler.
     */
    public static final class TeamState {
        public final List<TeamSnapshot> teams;
        public TeamState(List<TeamSnapshot> teams) { this.teams = teams; }
    }

    /**
     * Mutable record of one team: members holds every UUID in the team, and edges and leader are
     * drawn from it, with each code path that sets leader also removing that UUID from edges.
     */
    public static final class TeamInfo {
        public final int id;
        public String name;
        public UUID leader;
        public final Set<UUID> edges = new HashSet<>();
        public final Set<UUID> members = new HashSet<>();

        public TeamInfo(int id, String name) {
            this.id = id; this.name = name;
        }
        /**
         * Counts all members, the leader and edges included, since both are also stored in
         * members.
         */
        public int size() { return members.size(); }
    }

    // ==== Internal state ====

    private static final Map<Integer, TeamInfo> TEAMS = new ConcurrentHashMap<>();
    /**
     * Reverse index from entity UUID to team id; an absent key means no team, which getTeamId
     * reports as 0.
     */
    private static final Map<UUID, Integer> MEMBER_TO_TEAM = new ConcurrentHashMap<>();
    /**
     * Role per UUID; every reader uses getOrDefault with MEMBER, so a missing entry behaves
     * exactly like MEMBER.
     */
    private static final Map<UUID, TeamRole> MEMBER_ROLE = new ConcurrentHashMap<>();

    // Respawn tracking
    private static final Map<UUID, Integer> PENDING_REJOIN_TEAM = new ConcurrentHashMap<>();
    /**
     * Players who were leader when they died; onPlayerRespawn consumes the entry to hand
     * leadership back after rejoining.
     */
    private static final Set<UUID> PENDING_REJOIN_LEADER = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // Currently unused
    private static final Set<ResourceLocation> LEVEL_REBUILT = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private TeamManager() {}

    // ==== Core Team Ops ====

    public static AssignResult assignToTeam(ServerPlayer actor, LivingEntity entity, int teamId, String teamName) {
        // Ids start at 1, because 0 is what getTeamId returns for an entity in no team.
        if (teamId <= 0) return AssignResult.INVALID;

        // The fallback name is only used when the team is created, e.g. id 3 with a null name
        // becomes "Team 3"; a non-null name then overwrites any existing name.
        TeamInfo team = TEAMS.computeIfAbsent(teamId, id -> new TeamInfo(id, teamName==null? ("Team "+id) : teamName));
        if (teamName != null) team.name = teamName;

        // Purging first drops dead or unloaded entries so they do not count toward the size cap
        // below.
        purgeTeam(teamId);

        int cap = TeamConfig.COMMON.maxTeamSize.get();
        // A cap of 0 or less disables the limit, and an entity already in the team may be
        // re-assigned to a full team; e.g. cap 4 with 4 members rejects a newcomer with TEAM_FULL
        // but lets an existing member through.
        if (cap > 0 && team.members.size() >= cap && !team.members.contains(entity.m_20148_())) return AssignResult.TEAM_FULL;

        Integer prevTeamId = MEMBER_TO_TEAM.get(entity.m_20148_());
        // Integer against int unboxes, so MOVED_TEAM only results when the previous team id
        // differs; re-assigning to the same team yields OK.
        AssignResult res = (prevTeamId != null && prevTeamId != teamId) ? AssignResult.MOVED_TEAM : AssignResult.OK;

        // This also runs when the previous team is the target team, so a leader re-assigned to its
        // own team first loses leadership there.
        if (prevTeamId != null) {
            TeamInfo prev = TEAMS.get(prevTeamId);
            if (prev != null) {
                prev.members.remove(entity.m_20148_());
                prev.edges.remove(entity.m_20148_());
                boolean removedLeader = entity.m_20148_().equals(prev.leader);
                if (removedLeader) prev.leader = null;
                // leader is cleared before promotion because promoteLeaderIfPossible returns early
                // while a leader is set.
                if (removedLeader) promoteLeaderIfPossible(prevTeamId);
                sanitizeLeaderRoles(prev);
            }
        }

        team.members.add(entity.m_20148_());
        MEMBER_TO_TEAM.put(entity.m_20148_(), teamId);
        // Every assignment starts the entity as MEMBER; the real-leader and auto-assign blocks
        // below may raise it to LEADER or EDGE.
        setRoleInternal(entity, TeamRole.MEMBER);

        if (entity instanceof Mob m) m.m_21530_();

        // These tags are what onEntityJoin reads back to rebuild membership after a reload; both
        // role keys carry the same value.
        if (TeamConfig.COMMON.persistViaNbt.get()) {
            CompoundTag tag = entity.getPersistentData();
            tag.m_128405_("tm_team_id", teamId);
            tag.m_128359_("tm_team_name", team.name);
            tag.m_128359_("tm_role", TeamRole.MEMBER.tag);
            tag.m_128359_("sat:role", TeamRole.MEMBER.tag);
        }

        // Real-leader enforcement
        if (TeamConfig.COMMON.realLeaderMode.get() && entity instanceof ServerPlayer) {
            // In real-leader mode an assigned player takes over the team: the previous leader is
            // set to MEMBER in the map, on its entity if loaded, and taken out of edges.
            UUID prevLeader = team.leader;
            UUID newLeader = entity.m_20148_();
            if (!newLeader.equals(prevLeader)) {
                if (prevLeader != null) {
                    // demote old leader (data + entity)
                    MEMBER_ROLE.put(prevLeader, TeamRole.MEMBER);
                    LivingEntity prev = findLivingByUUID(prevLeader);
                    if (prev != null) setRoleInternal(prev, TeamRole.MEMBER);
                    team.edges.remove(prevLeader);
                }
                team.leader = newLeader;
                team.edges.remove(newLeader);
                setRoleInternal(entity, TeamRole.LEADER);
                SoundAttractIntegrator.ensureGoalsFor(entity, TeamRole.LEADER);
            }
            // sanitize to guarantee at most one LEADER across team
            sanitizeLeaderRoles(team);
        }

        // If auto-assign is enabled, guarantee a leader and an edge
        if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
            // Only acts when the team lacks a leader or has no edges, so an established team is
            // left as is.
            ensureInitialLeaderAndEdge(team, entity);
        }
        // Runs whatever the config says, so competing LEADER flags left by the steps above are
        // reduced to the one recorded in team.leader.
        sanitizeLeaderRoles(team);
        if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
            repairEdges(team.id);
        }
        TeamManagementMod.LOGGER.info("Assigned {} to team {} ({}).", entity.m_7755_().getString(), teamId, team.name);
        // The role is re-read from MEMBER_ROLE because the preceding steps may have changed it
        // from MEMBER to LEADER or EDGE.
        SoundAttractIntegrator.ensureGoalsFor(entity, getRole(entity.m_20148_()));

        pushToSoundAttract(entity.m_9236_());
        broadcastSync();
        return res;
    }

    /**
     * Both map entries are removed before the null check, so a stray role entry for an entity in
     * no team is still cleared when this returns false.
     */
    public static boolean unassign(LivingEntity entity) {
        Integer tId = MEMBER_TO_TEAM.remove(entity.m_20148_());
        TeamRole removed = MEMBER_ROLE.remove(entity.m_20148_());
        if (tId == null) return false;

        TeamInfo t = TEAMS.get(tId);
        if (t != null) {
            t.members.remove(entity.m_20148_());
            t.edges.remove(entity.m_20148_());
            // Leadership is only cleared here; handleEntityDeath promotes a replacement, while
            // other callers leave the team leaderless.
            if (entity.m_20148_().equals(t.leader)) t.leader = null;
        }

        // Removing the same keys written on assignment stops onEntityJoin from re-adding the
        // entity to the team when it loads again.
        if (TeamConfig.COMMON.persistViaNbt.get()) {
            CompoundTag tag = entity.getPersistentData();
            tag.m_128473_("tm_team_id");
            tag.m_128473_("tm_team_name");
            tag.m_128473_("tm_role");
            tag.m_128473_("sat:role");
        }

        TeamManagementMod.LOGGER.info("Unassigned {} from team.", entity.m_7755_().getString());
        pushToSoundAttract(entity.m_9236_());
        broadcastSync();
        return true;
    }

    /**
     * Returns early for a null entity, when its level's m_5776_() is true, or when the entity is
     * in no team.
     */
    public static void handleEntityDeath(LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) return;
        Integer tId = MEMBER_TO_TEAM.get(entity.m_20148_());
        if (tId == null) return;

        TeamInfo t = TEAMS.get(tId);
        // Must be read before unassign, which clears t.leader.
        boolean wasLeader = (t != null && entity.m_20148_().equals(t.leader));

        // Mark player rejoin
        if (entity instanceof ServerPlayer) {
            // Only players are queued for rejoin; other entities simply leave the team.
            PENDING_REJOIN_TEAM.put(entity.m_20148_(), tId);
            if (wasLeader) PENDING_REJOIN_LEADER.add(entity.m_20148_());
        }

        unassign(entity);
        // unassign has already cleared the leader, so promotion is not blocked by its early
        // return.
        if (wasLeader) promoteLeaderIfPossible(tId);
    }

    /**
     * remove consumes the pending entry, so only the first respawn after a death rejoins the team.
     */
    public static void onPlayerRespawn(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) return;
        Integer tId = PENDING_REJOIN_TEAM.remove(player.m_20148_());
        if (tId == null || tId <= 0) return;
        TeamInfo t = TEAMS.get(tId);
        // If the team no longer exists, e.g. after clearAllTeams, assignToTeam recreates it with
        // the default name "Team <id>".
        String name = t==null? ("Team "+tId) : t.name;
        assignToTeam(player, player, tId, name);
        boolean wasLeader = PENDING_REJOIN_LEADER.remove(player.m_20148_());
        // A null actor passes the permission check in changeRole, because hasOpPermission treats
        // null as the console.
        if (wasLeader) changeRole(null, player.m_20148_(), tId, TeamRole.LEADER);
    }

    /**
     * Does nothing while a leader is set; otherwise the first pass tries entities whose role is
     * plain MEMBER, the second pass tries edges, and in both the entity must be loaded and m_6084_
     * true.
     */
    private static void promoteLeaderIfPossible(int teamId) {
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return;

        if (t.leader != null) return;

        UUID candidate = null;
        LivingEntity candidateEntity = null;

        // Copies are iterated, and because HashSet order is unspecified, which eligible member is
        // promoted is not predictable.
        for (UUID id : new HashSet<>(t.members)) {
            TeamRole r = MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER);
            // EDGE and LEADER entries are skipped here, so edges are only considered when no plain
            // member qualifies.
            if (r != TeamRole.MEMBER) continue;
            LivingEntity e = findLivingByUUID(id);
            if (e != null && e.m_6084_()) {
                candidate = id; candidateEntity = e; break;
            }
        }

        if (candidate == null) {
            for (UUID id : new HashSet<>(t.edges)) {
                LivingEntity e = findLivingByUUID(id);
                if (e != null && e.m_6084_()) {
                    candidate = id; candidateEntity = e; break;
                }
            }
        }

        if (candidate == null) return;

        t.leader = candidate;
        t.edges.remove(candidate);
        MEMBER_ROLE.put(candidate, TeamRole.LEADER);
        // candidateEntity is set together with candidate, so entity-side updates run for every
        // promotion that gets past the null return above.
        if (candidateEntity != null) {
            setRoleInternal(candidateEntity, TeamRole.LEADER);
            SoundAttractIntegrator.ensureGoalsFor(candidateEntity, TeamRole.LEADER);
            pushToSoundAttract(candidateEntity.m_9236_());
        }

        if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
            repairEdges(teamId);
        }

        broadcastSync();
        TeamManagementMod.LOGGER.info("Promoted {} to leader of team {} (auto after leader death).", candidate, teamId);
    }


    /**
     * Only op players may rename; the name is trimmed, e.g. "  Red  " becomes "Red", and a blank
     * name is rejected, with tags updated only on members that are currently loaded.
     */
    public static boolean renameTeam(ServerPlayer actor, int teamId, String newName) {
        if (actor == null || newName == null) return false;
        if (!hasOpPermission(actor)) return false;
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return false;
        String trimmed = newName.trim();
        if (trimmed.isEmpty()) return false;
        t.name = trimmed;
        if (TeamConfig.COMMON.persistViaNbt.get()) {
            for (UUID id : t.members) {
                LivingEntity e = findLivingByUUID(id);
                if (e != null) {
                    CompoundTag tag = e.getPersistentData();
                    tag.m_128359_("tm_team_name", trimmed);
                }
            }
        }
        broadcastSync();
        return true;
    }

    /**
     * A null role is treated as MEMBER; the change is allowed for ops (including a null actor) or
     * for this team's current leader, and only for UUIDs already in the team.
     */
    public static boolean changeRole(ServerPlayer actor, UUID uuid, int teamId, TeamRole newRole) {
        if (newRole == null) newRole = TeamRole.MEMBER;
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return false;

        boolean isAdmin = hasOpPermission(actor);
        boolean isTeamLeader = (actor != null && t.leader != null && t.leader.equals(actor.m_20148_()));

        if (!isAdmin && !isTeamLeader) return false;

        if (!t.members.contains(uuid)) return false;

        int cap = TeamConfig.COMMON.edgeCapPerTeam.get();
        // The edge cap only blocks a UUID that is not yet an edge, e.g. cap 2 with 2 edges rejects
        // a third, but re-setting an existing edge passes.
        if (newRole == TeamRole.EDGE && !t.edges.contains(uuid) && cap > 0 && t.edges.size() >= cap) return false;
        if (newRole == TeamRole.LEADER) {
            // Only one leader per team: demote previous leader
            if (t.leader != null && !t.leader.equals(uuid)) {
                // The old leader is demoted in the map, on its entity if loaded, and removed from
                // edges before the new leader takes over.
                UUID prevLeader = t.leader;
                t.leader = uuid;
                // demote previous leader to MEMBER (data + entity)
                MEMBER_ROLE.put(prevLeader, TeamRole.MEMBER);
                LivingEntity prev = findLivingByUUID(prevLeader);
                if (prev != null) setRoleInternal(prev, TeamRole.MEMBER);
                t.edges.remove(prevLeader);
            } else {
                t.leader = uuid;
            }
            t.edges.remove(uuid);
        } else {
            // When the leader is demoted, its MEMBER_ROLE entry is still LEADER during promotion,
            // so promoteLeaderIfPossible skips it and picks someone else.
            if (t.leader != null && t.leader.equals(uuid) && newRole != TeamRole.LEADER) {
                t.leader = null;
                promoteLeaderIfPossible(teamId);
            }
        }

        if (newRole == TeamRole.EDGE) {
            t.edges.add(uuid);
        } else {
            t.edges.remove(uuid);
        }

        // Update central map
        MEMBER_ROLE.put(uuid, newRole);

        // Reflect on entity + SA behaviours
        LivingEntity e = findLivingByUUID(uuid);
        // The central map is updated even when the entity is not loaded; tags and goals are only
        // applied to a loaded entity.
        if (e != null) {
            setRoleInternal(e, newRole);
            SoundAttractIntegrator.ensureGoalsFor(e, newRole);
        }

        // Sanitize (ensures a single leader)
        sanitizeLeaderRoles(t);

        broadcastSync();
        // The SoundAttract push needs a level, so it is skipped when the entity was not found.
        if (e != null) pushToSoundAttract(e.m_9236_());

        if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
            repairEdges(teamId);
        }
        return true;
    }

    /**
     * Updates only the role map and tags, never TeamInfo.leader or edges, so callers must keep
     * those sets consistent themselves.
     */
    private static void setRoleInternal(LivingEntity e, TeamRole r) {
        // Always keep central map in sync first
        MEMBER_ROLE.put(e.m_20148_(), r);

        if (TeamConfig.COMMON.persistViaNbt.get()) {
            CompoundTag tag = e.getPersistentData();
            tag.m_128359_("tm_role", r.tag);
            tag.m_128359_("sat:role", r.tag);
        }
    }

    // ==== Join sync ====

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Non-living entities are ignored.
        if (event.getEntity() instanceof LivingEntity living) onEntityJoin(living);
    }

    /**
     * Only entities carrying a tm_team_id tag are restored; the team is created if missing and its
     * name overwritten by the tag, so the last entity to join decides the name.
     */
    public static void onEntityJoin(LivingEntity entity) {
        if (entity.m_9236_().m_5776_()) return;
        CompoundTag tag = entity.getPersistentData();
        if (tag.m_128441_("tm_team_id")) {
            int id = tag.m_128451_("tm_team_id");
            String name = tag.m_128441_("tm_team_name") ? tag.m_128461_("tm_team_name") : ("Team " + id);
            TeamInfo team = TEAMS.computeIfAbsent(id, k -> new TeamInfo(id, name));
            team.name = name;                 // keep name synced
            team.members.add(entity.m_20148_());
            MEMBER_TO_TEAM.put(entity.m_20148_(), id);

            TeamRole role = TeamRole.fromString(tag.m_128461_("tm_role"));
            // An entity already recorded as leader keeps LEADER whatever its tag says.
            if (team.leader != null && team.leader.equals(entity.m_20148_())) role = TeamRole.LEADER;
            setRoleInternal(entity, role);

            if (entity instanceof Mob m) m.m_21530_();

            // A LEADER tag replaces team.leader without demoting the previous holder;
            // sanitizeLeaderRoles below then keeps this entity and demotes any other member
            // flagged LEADER.
            if (role == TeamRole.LEADER) team.leader = entity.m_20148_();
            else if (role == TeamRole.EDGE) team.edges.add(entity.m_20148_());

            // sat:role is written here even when persistViaNbt is off.
            tag.m_128359_("sat:role", role.tag);
            SoundAttractIntegrator.ensureGoalsFor(entity, role);
            if (TeamConfig.COMMON.realLeaderMode.get() && entity instanceof ServerPlayer) {
                // prevLeader is read after the tag has been applied, so a player restored as
                // leader skips the takeover below.
                UUID prevLeader = team.leader;
                UUID newLeader = entity.m_20148_();
                if (!newLeader.equals(prevLeader)) {
                    if (prevLeader != null) {
                        MEMBER_ROLE.put(prevLeader, TeamRole.MEMBER);
                        LivingEntity prev = findLivingByUUID(prevLeader);
                        if (prev != null) setRoleInternal(prev, TeamRole.MEMBER);
                        team.edges.remove(prevLeader);
                    }
                    team.leader = newLeader;
                    team.edges.remove(newLeader);
                    setRoleInternal(entity, TeamRole.LEADER);
                    SoundAttractIntegrator.ensureGoalsFor(entity, TeamRole.LEADER);
                }
            }
            if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
                ensureInitialLeaderAndEdge(team, entity);
            }
            sanitizeLeaderRoles(team);
            pushToSoundAttract(entity.m_9236_());
            broadcastSync();
        }
    }

    /**
     * When the recorded leader is null or not a member, the first member flagged LEADER in
     * MEMBER_ROLE takes over, and a null leader with no such member falls back to any member;
     * every other member flagged LEADER is then reset to MEMBER and removed from edges.
     */
    private static void sanitizeLeaderRoles(TeamInfo team) {
        if (team == null) return;

        // Pick the true leader: if team.leader is a member keep it, otherwise first pick any LEADER or member.
        UUID leaderId = team.leader;
        UUID firstLeader = leaderId;
        if (firstLeader == null || !team.members.contains(firstLeader)) {
            // Search for any member flagged as leader via MEMBER_ROLE
            for (UUID id : team.members) {
                if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) == TeamRole.LEADER) { firstLeader = id; break; }
            }
            if (firstLeader == null) {
                // fallback to any member
                firstLeader = team.members.stream().findFirst().orElse(null);
            }
            team.leader = firstLeader;
            team.edges.remove(firstLeader);
        }
        // An empty team with no leader has nothing to sanitise.
        if (firstLeader == null) return;

        for (UUID id : new HashSet<>(team.members)) {
            if (id.equals(firstLeader)) {
                // The chosen leader is rewritten as LEADER even if its map entry said MEMBER or
                // EDGE.
                MEMBER_ROLE.put(id, TeamRole.LEADER);
                // also reflect on entity if loaded
                LivingEntity le = findLivingByUUID(id);
                if (le != null) setRoleInternal(le, TeamRole.LEADER);
            } else {
                if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) == TeamRole.LEADER) {
                    MEMBER_ROLE.put(id, TeamRole.MEMBER);
                    LivingEntity le = findLivingByUUID(id);
                    if (le != null) setRoleInternal(le, TeamRole.MEMBER);
                    team.edges.remove(id);
                }
            }
        }
    }

    // ==== State building ====

    public static TeamState buildTeamState() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        List<TeamSnapshot> snapshots = new ArrayList<>();
        // Copying into a TreeMap orders teams by ascending id, e.g. ids 5, 2, 9 are sent as 2, 5,
        // 9.
        for (TeamInfo t : new TreeMap<>(TEAMS).values()) {
            List<MemberInfo> members = new ArrayList<>();
            for (UUID id : t.members) {
                LivingEntity e = findLivingByUUID(id);
                TeamRole role = MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER);
                // Members that cannot be found are left out of the snapshot but stay in the team.
                if (e != null) members.add(new MemberInfo(e, role));
            }
            snapshots.add(new TeamSnapshot(t.id, t.name, members));
        }
        return new TeamState(snapshots);
    }

    /**
     * An unknown id yields a state with an empty team list.
     */
    public static TeamState buildTeamStateForTeam(int teamId) {
        TeamInfo t = TEAMS.get(teamId);
        List<TeamSnapshot> snapshots = new ArrayList<>();
        if (t != null) {
            List<MemberInfo> members = new ArrayList<>();
            for (UUID id : t.members) {
                LivingEntity e = findLivingByUUID(id);
                TeamRole role = MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER);
                if (e != null) members.add(new MemberInfo(e, role));
            }
            snapshots.add(new TeamSnapshot(t.id, t.name, members));
        }
        return new TeamState(snapshots);
    }

    /**
     * Visits the leader first, then plain members, then edges, calling the consumer only for
     * entities that findLivingByUUID locates.
     */
    public static void forEachMemberEntity(int teamId, Consumer<LivingEntity> consumer) {
        TeamInfo t = TEAMS.get(teamId);
        if (t == null || consumer == null) return;
        // leader first
        if (t.leader != null) {
            LivingEntity e = findLivingByUUID(t.leader);
            if (e != null) consumer.accept(e);
        }
        for (UUID id : new HashSet<>(t.members)) {
            if (id.equals(t.leader) || t.edges.contains(id)) continue;
            LivingEntity e = findLivingByUUID(id);
            if (e != null) consumer.accept(e);
        }
        for (UUID id : new HashSet<>(t.edges)) {
            LivingEntity e = findLivingByUUID(id);
            if (e != null) consumer.accept(e);
        }
    }

    // ==== Accessors ====

    public static int getTeamId(UUID uuid) { return MEMBER_TO_TEAM.getOrDefault(uuid, 0); }
    /**
     * Returns MEMBER for any UUID without an entry, including entities in no team.
     */
    public static TeamRole getRole(UUID uuid) { return MEMBER_ROLE.getOrDefault(uuid, TeamRole.MEMBER); }
    public static UUID getLeaderUUID(int teamId) { TeamInfo t = TEAMS.get(teamId); return t==null? null : t.leader; }
    public static LivingEntity getLeaderEntity(int teamId) { UUID id = getLeaderUUID(teamId); return id==null? null : findLivingByUUID(id); }

    /**
     * Checks each server level in turn and returns the first living match; it returns null with no
     * running server or when the UUID is found nowhere or is not a LivingEntity.
     */
    private static LivingEntity findLivingByUUID(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            Entity e = level.m_8791_(id);
            if (e instanceof LivingEntity le) return le;
        }
        return null;
    }

    /**
     * A null player counts as the console and is granted permission; otherwise the result comes
     * from m_11303_ on the server's player list.
     */
    private static boolean hasOpPermission(ServerPlayer player) {
        if (player == null) return true; // console/server
        return player.m_20194_()!=null && player.m_20194_().m_6846_().m_11303_(player.m_36316_());
    }

    // ==== Sync helpers ====

    public static void broadcastSync() {
        // Always sends every team, even when only one team changed.
        NetworkHandler.broadcastSync(buildTeamState());
    }

    /**
     * Pushes the live maps, not copies, and only for server levels.
     */
    private static void pushToSoundAttract(Level level) {
        if (level instanceof ServerLevel sl) {
            SoundAttractIntegrator.pushOurMappingIntoSA(sl, TEAMS, MEMBER_ROLE);
        }
    }

    // ==== Maintenance / Repair ====

    /** Returns number of fixes performed for a team. */
    public static int purgeTeam(int teamId) {
        // Purging a single team does not broadcast; callers that need clients updated call
        // broadcastSync themselves.
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return 0;
        return purgeTeamInternal(t);
    }

    /** Purge across all teams. Returns total fixes; broadcasts sync if changed. */
    public static int purgeAllTeams() {
        // Broadcasts once at the end, and only if some team actually changed.
        int removed = 0;
        for (TeamInfo t : TEAMS.values()) {
            removed += purgeTeamInternal(t);
        }
        if (removed > 0) broadcastSync();
        return removed;
    }

    /**
     * Any entry that cannot be found or fails m_6084_ is dropped, so unloaded entities are purged
     * as well as dead ones; leader, member and edge removals are counted separately, e.g. a
     * missing leader counts twice.
     */
    private static int purgeTeamInternal(TeamInfo t) {
        int removed = 0;
        // Leader
        if (t.leader != null) {
            LivingEntity leader = findLivingByUUID(t.leader);
            if (leader == null || !leader.m_6084_()) {
                t.leader = null;
                removed++;
            }
        }
        // Members
        Iterator<UUID> it = t.members.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            LivingEntity e = findLivingByUUID(id);
            if (e == null || !e.m_6084_()) {
                // The iterator's own remove is used so the HashSet can be changed while it is
                // being walked.
                it.remove();
                // Tags are left on the entity, so a purged but unloaded member rejoins through
                // onEntityJoin when it loads again.
                MEMBER_TO_TEAM.remove(id);
                MEMBER_ROLE.remove(id);
                removed++;
            }
        }
        // Edges
        Iterator<UUID> itE = t.edges.iterator();
        while (itE.hasNext()) {
            UUID id = itE.next();
            LivingEntity e = findLivingByUUID(id);
            if (e == null || !e.m_6084_()) {
                itE.remove();
                removed++;
            }
        }
        return removed;
    }
    /** Clear all teams. If wipeNbt=true, also strip tm_* and sat:* tags from all loaded entities in team. Returns number of entities cleared (if wipeNbt). */
    public static int clearAllTeams(boolean wipeNbt) {
        // Collects the UUIDs before the maps are cleared; only loaded entities have their tags
        // stripped, and the pending respawn maps are left untouched.
        int affected = 0;

        // Optionally wipe tags on all team members
        if (wipeNbt) {
            Set<UUID> all = new HashSet<>();
            for (TeamInfo t : TEAMS.values()) {
                all.addAll(t.members);
                all.addAll(t.edges);
                if (t.leader != null) all.add(t.leader);
            }
            for (UUID id : all) {
                LivingEntity e = findLivingByUUID(id); // searches all levels
                if (e != null) {
                    CompoundTag tag = e.getPersistentData();
                    tag.m_128473_("tm_team_id");
                    tag.m_128473_("tm_team_name");
                    tag.m_128473_("tm_role");
                    tag.m_128473_("sat:role");
                    affected++;
                }
            }
        }

        // Clear in-memory state
        TEAMS.clear();
        MEMBER_TO_TEAM.clear();
        MEMBER_ROLE.clear();

        // Clear SA mapping in all loaded levels
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        if (srv != null) {
            for (ServerLevel sl : srv.m_129785_()) {
                // Pushing the now-empty maps to each level removes this registry's entries from
                // SoundAttract.
                SoundAttractIntegrator.pushOurMappingIntoSA(sl, TEAMS, MEMBER_ROLE); // after map cleared -> removes all
            }
        }

        broadcastSync();
        return affected;
    }
    /**
     * Returns false when a leader already exists; otherwise it promotes the first loaded Mob
     * member that passes m_6084_, else any loaded member that passes it, without pushing or
     * broadcasting.
     */
    private static boolean ensureLeader(TeamInfo t) {
        if (t == null) return false;
        if (t.leader != null) return false;

        LivingEntity leaderEnt = null;

        // 1) Try any ALIVE Mob that is a member
        for (UUID id : t.members) {
            LivingEntity e = findLivingByUUID(id);
            if (e instanceof Mob && e.m_6084_()) { leaderEnt = e; break; }
        }
        // 2) Otherwise any ALIVE member
        if (leaderEnt == null) {
            for (UUID id : t.members) {
                LivingEntity e = findLivingByUUID(id);
                if (e != null && e.m_6084_()) { leaderEnt = e; break; }
            }
        }
        if (leaderEnt == null) return false;

        // Promote
        UUID id = leaderEnt.m_20148_();
        t.leader = id;
        t.edges.remove(id);
        setRoleInternal(leaderEnt, TeamRole.LEADER);
        SoundAttractIntegrator.ensureGoalsFor(leaderEnt, TeamRole.LEADER);
        return true;
    }
    /**
     * A null id repairs every team; each team is purged first so a dead leader is cleared before
     * ensureLeader runs, and the result counts teams that gained a leader.
     */
    public static int repairLeaders(Integer onlyTeamId) {
        int repaired = 0;

        if (onlyTeamId != null) {
            TeamInfo t = TEAMS.get(onlyTeamId);
            if (t == null) return 0;
            purgeTeam(t.id);
            if (ensureLeader(t)) repaired++;
        } else {
            for (TeamInfo t : TEAMS.values()) {
                purgeTeam(t.id);
                if (ensureLeader(t)) repaired++;
            }
        }

        if (repaired > 0) broadcastSync();
        return repaired;
    }
    /** Assign an edge to each team that has a leader but no edge. Returns number of edges assigned. */
    public static int repairEdges(Integer onlyTeamId) {
        // Only teams that have a leader and no edges get an edge, picked by pickCandidate from
        // loaded members with the leader excluded and Mobs preferred.
        int repaired = 0;

        if (onlyTeamId != null) {
            TeamInfo t = TEAMS.get(onlyTeamId);
            if (t == null) return 0;
            purgeTeam(t.id);

            if (t.edges.isEmpty() && t.leader != null) {
                LivingEntity cand = pickCandidate(t, null, t.leader, true);
                if (cand != null) {
                    UUID id = cand.m_20148_();
                    // Guards against promoting the leader as its own edge.
                    if (!id.equals(t.leader)) {
                        t.edges.add(id);
                        MEMBER_ROLE.put(id, TeamRole.EDGE);
                        setRoleInternal(cand, TeamRole.EDGE);
                        SoundAttractIntegrator.ensureGoalsFor(cand, TeamRole.EDGE);
                        pushToSoundAttract(cand.m_9236_());
                        repaired++;
                    }
                }
            }
        } else {
            for (TeamInfo t : TEAMS.values()) {
                purgeTeam(t.id);

                if (t.edges.isEmpty() && t.leader != null) {
                    LivingEntity cand = pickCandidate(t, null, t.leader, true);
                    if (cand != null) {
                        UUID id = cand.m_20148_();
                        if (!id.equals(t.leader)) {
                            t.edges.add(id);
                            MEMBER_ROLE.put(id, TeamRole.EDGE);
                            setRoleInternal(cand, TeamRole.EDGE);
                            SoundAttractIntegrator.ensureGoalsFor(cand, TeamRole.EDGE);
                            pushToSoundAttract(cand.m_9236_());
                            repaired++;
                        }
                    }
                }
            }
        }

        if (repaired > 0) broadcastSync();
        return repaired;
    }
    /**
     * Ensure the team has a leader and, if it has none, one edge.
     * - If no leader: pick the justAssigned Mob, else any loaded Mob, else any loaded member,
     *   else justAssigned if alive, else any alive member.
     * - If no edge and cap allows: pick a candidate that isn't leader (prefer justAssigned).
     */
    private static void ensureInitialLeaderAndEdge(TeamInfo team, LivingEntity justAssigned) {
        // E.g. a lone player just assigned to an empty team is not a Mob, so pickCandidate falls
        // back to that same player as leader, and with the leader excluded no edge candidate
        // remains.
        if (team == null) return;

        // 1) Ensure leader exists
        if (team.leader == null) {
            LivingEntity leaderEnt = pickCandidate(team, justAssigned, null, /*preferMob=*/true);
            if (leaderEnt == null) {
                // fallback: if justAssigned is alive, use it
                if (justAssigned != null && justAssigned.m_6084_()) leaderEnt = justAssigned;
                // otherwise any alive member
                if (leaderEnt == null) {
                    for (UUID id : team.members) {
                        LivingEntity e = findLivingByUUID(id);
                        if (e != null && e.m_6084_()) { leaderEnt = e; break; }
                    }
                }
            }
            if (leaderEnt != null) {
                UUID id = leaderEnt.m_20148_();
                team.leader = id;
                team.edges.remove(id); // safety
                setRoleInternal(leaderEnt, TeamRole.LEADER);
                SoundAttractIntegrator.ensureGoalsFor(leaderEnt, TeamRole.LEADER);
                TeamManagementMod.LOGGER.info("[AutoAssign] {} is now LEADER of team {}.", leaderEnt.m_7755_().getString(), team.id);
            }
        }

        // If still no leader, we can't assign an edge; bail.
        if (team.leader == null) return;

        // 2) Ensure at least one EDGE exists
        if (team.edges.isEmpty()) {
            int cap = TeamConfig.COMMON.edgeCapPerTeam.get();
            // The edge set is empty at this point, so this passes for a cap of 0 or any positive
            // cap.
            if (cap == 0 || team.edges.size() < cap) { // cap 0 = unlimited
                LivingEntity edgeEnt = pickCandidate(team, justAssigned, team.leader, /*preferMob=*/true);
                if (edgeEnt != null) {
                    UUID id = edgeEnt.m_20148_();
                    if (!id.equals(team.leader)) {
                        team.edges.add(id);
                        setRoleInternal(edgeEnt, TeamRole.EDGE);
                        SoundAttractIntegrator.ensureGoalsFor(edgeEnt, TeamRole.EDGE);
                        TeamManagementMod.LOGGER.info("[AutoAssign] {} is now EDGE of team {}.", edgeEnt.m_7755_().getString(), team.id);
                    }
                }
            }
        }
    }
    /**
     * Pick a candidate entity:
     * 1) prefer the given entity (if not excluded and, when preferMob=true, a Mob),
     * 2) else any loaded Mob member (if preferMob=true),
     * 3) else any loaded member (excluding 'exclude' if provided).
     */
    private static LivingEntity pickCandidate(TeamInfo team, LivingEntity prefer, UUID exclude, boolean preferMob) {
        // The preferred entity is returned only when it is not the excluded UUID and, when
        // preferMob is set, is a Mob.
        if (prefer != null && (exclude == null || !prefer.m_20148_().equals(exclude)) && (!preferMob || prefer instanceof Mob)) {
            return prefer;
        }

        // Prefer a Mob
        if (preferMob) {
            for (UUID id : team.members) {
                if (exclude != null && id.equals(exclude)) continue;
                LivingEntity e = findLivingByUUID(id);
                // Candidates need only be loaded; unlike ensureLeader, the m_6084_ state is not
                // checked here.
                if (e instanceof Mob) return e;
            }
        }
        // Fallback: any loaded member
        for (UUID id : team.members) {
            if (exclude != null && id.equals(exclude)) continue;
            LivingEntity e = findLivingByUUID(id);
            if (e != null) return e;
        }
        return null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so the check runs once per server tick.
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        long currentTick = server.m_129921_();
        // The refresh also runs when the stored tick is ahead of the current one; otherwise it
        // waits 200 ticks, e.g. a refresh at 400 runs again at 600, and the first runs at tick
        // 200.
        if (currentTick < lastGoalRefreshTick || currentTick - lastGoalRefreshTick >= GOAL_REFRESH_INTERVAL) {
            lastGoalRefreshTick = currentTick;
            refreshGoalsForAllTeamMembers(server);
        }
    }

    private static long lastGoalRefreshTick = 0;
    private static final int GOAL_REFRESH_INTERVAL = 200;

    /**
     * Every level is searched for every role entry, and the goals come from MEMBER_ROLE, so
     * entries whose entity is in no level or fails m_6084_ are skipped.
     */
    private static void refreshGoalsForAllTeamMembers(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            for (Map.Entry<UUID, TeamRole> entry : MEMBER_ROLE.entrySet()) {
                LivingEntity entity = level.m_8791_(entry.getKey()) instanceof LivingEntity le ? le : null;
                if (entity != null && entity.m_6084_()) {
                    SoundAttractIntegrator.ensureGoalsFor(entity, entry.getValue());
                }
            }
        }
    }
}
