/*
 * Connects this mod's teams to the Sound Attract mod entirely through reflection, so nothing here
 * needs that mod at compile time. initReflection must run first: it resolves the Sound Attract
 * classes and members and sets the present flag, and every other entry point returns early while
 * present is false. pushOurMappingIntoSA rewrites Sound Attract's per-world leader, member and
 * edge structures from a team snapshot and records which member Mob stands in for a player leader.
 * onLevelTick reads that proxy map to send raid messages to the player leader, ensureGoalsFor
 * attaches AI goals by role, and onEntityJoinLevel copies the role tag when a mob loads. All state
 * is static and shared across these event handlers.
 */
package com.example.teammanagement.integration;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.EdgeClearReportGoal;
import com.example.teammanagement.ai.EdgeReportThreatGoal;
import com.example.teammanagement.ai.FallbackFleeUnseenAttackerGoal;
import com.example.teammanagement.ai.TeamAmbushGoal;
import com.example.teammanagement.ai.TeamCoverageGoal;
import com.example.teammanagement.ai.TeamEnemyTargetGoal;
import com.example.teammanagement.ai.TeamFearSuppressionGoal;
import com.example.teammanagement.ai.TeamLookoutGoal;
import com.example.teammanagement.ai.TeamMarchGoal;
import com.example.teammanagement.ai.TeamOnslaughtGoal;
import com.example.teammanagement.ai.TeamRaidPrepSuppressGoal;
import com.example.teammanagement.ai.TeamRetreatGoal;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds only static state and static handlers, so the reflection handles and tracking sets are
 * shared by every level and every call.
 */
public final class SoundAttractIntegrator {

    /**
     * Set only by initReflection, and true whenever SoundAttractionEvents loads, even if later
     * lookups failed; each user therefore also null-checks the specific handles it needs.
     */
    private static boolean present = false;

    /* ---------------------------
       Reflection into SA events
       --------------------------- */
    private static Class<?> saEventsClass;
    private static Field fInitialDelayHasPassed;

    /* ---------------------------
       Reflection for deserter flags and data sync
       --------------------------- */
    private static Class<?> saGroupManagerClass;
    private static Method mPromoteDeserter; // MobGroupManager.promoteToDeserter
    /**
     * Invoked with a null receiver and the level's ResourceLocation; the object it returns is the
     * instance that the pf* fields below are read from.
     */
    private static Method mGetData; // MobGroupManager.getData(ResourceLocation)
    // PerWorldData fields
    private static Field pfUuidToLeader;
    /**
     * These four are resolved one after another inside one try block, so if an earlier lookup
     * throws, the later fields stay null; pushOurMappingIntoSA needs all four and does nothing to
     * Sound Attract when any is missing.
     */
    private static Field pfLeaders; // List of WeakReference<Mob>
    private static Field pfLastEdgeMobMap; // Map<Mob(leader), Set<Mob(edge)>>
    private static Field pfDeserterUuids; // Set<UUID>

    /* ---------------------------
       Reflection for raid messages from SoundAttract
       --------------------------- */
    private static Class<?> saRaidManagerClass;
    /**
     * Read with a null receiver in notifyRaidMessages and keyed by the level's ResourceLocation;
     * all six raid handles must be non-null or no raid message is sent.
     */
    private static Field pfRaidData; // Map<ResourceLocation, PerWorldData>
    private static Class<?> saRaidPerWorldDataClass;
    private static Field pfLeaderToRaid; // Map<Mob, Raid>
    private static Class<?> saRaidClass;
    private static Field pfRaidTarget; // BlockPos
    private static Field pfRaidTicksRemaining; // int
    private static Field pfRaidAdvancing; // boolean

    // Proxy leader mapping and notification tracking so we don't spam chat.
    private static final ConcurrentHashMap<UUID, UUID> proxyLeaderToPlayerLeader = new ConcurrentHashMap<>();
    /**
     * Holds leader UUIDs that have already been sent the scheduled message; Set.add returning
     * false is what stops repeats, and the set is pruned each level tick to leaders still present
     * in Sound Attract's raid map.
     */
    private static final Set<UUID> notifiedScheduled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Same scheme as notifiedScheduled, for the advancing message; the two sets are independent.
     */
    private static final Set<UUID> notifiedAdvancing = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /* ---------------------------
       Init
       --------------------------- */
    public static void initReflection() {
        // Only a ClassNotFoundException from the first Class.forName reaches the outer catch;
        // every later lookup has its own catch, so integration can end up enabled with only some
        // handles resolved.
        try {
            saEventsClass = Class.forName("com.example.soundattract.SoundAttractionEvents");
            // A failure here leaves the field null and is not logged.
            try { fInitialDelayHasPassed = saEventsClass.getDeclaredField("initialDelayHasPassed"); fInitialDelayHasPassed.setAccessible(true); } catch (Throwable ignored) {}

            // Deserter flag & promotion
            try {
                // Nested so that a missing MobGroupManager is logged at debug level but does not
                // clear the present flag set below.
                saGroupManagerClass = Class.forName("com.example.soundattract.ai.MobGroupManager");

                try {
                    mPromoteDeserter = saGroupManagerClass.getDeclaredMethod("promoteToDeserter", Mob.class);
                    mPromoteDeserter.setAccessible(true);
                } catch (Throwable ignored) {}

                // Resolve static getData(ResourceLocation) method
                try {
                    // Looked up with a ResourceLocation parameter to match the key that
                    // setDeserter and pushOurMappingIntoSA pass in.
                    mGetData = saGroupManagerClass.getDeclaredMethod("getData", ResourceLocation.class);
                    mGetData.setAccessible(true);
                } catch (Throwable t) {
                    TeamManagementMod.LOGGER.debug("[TeamManagement] Could not resolve SA MobGroupManager.getData: {}", t.toString());
                }

                // Resolve fields on inner class PerWorldData
                try {
                    Class<?> perWorldDataCls = null;
                    // Finds the inner class by its simple name; if no inner class matches, the
                    // four PerWorldData fields stay null and nothing is logged.
                    for (Class<?> inner : saGroupManagerClass.getDeclaredClasses()) {
                        if (inner.getSimpleName().equals("PerWorldData")) { perWorldDataCls = inner; break; }
                    }
                    if (perWorldDataCls != null) {
                        pfUuidToLeader = perWorldDataCls.getDeclaredField("uuidToLeader"); pfUuidToLeader.setAccessible(true);
                        pfLeaders = perWorldDataCls.getDeclaredField("leaders"); pfLeaders.setAccessible(true);
                        pfLastEdgeMobMap = perWorldDataCls.getDeclaredField("lastEdgeMobMap"); pfLastEdgeMobMap.setAccessible(true);
                        pfDeserterUuids = perWorldDataCls.getDeclaredField("deserterUuids"); pfDeserterUuids.setAccessible(true);
                    }
                } catch (Throwable t) {
                    TeamManagementMod.LOGGER.debug("[TeamManagement] Could not access SA MobGroupManager.PerWorldData fields: {}", t.toString());
                }
            } catch (Throwable t) {
                TeamManagementMod.LOGGER.debug("[TeamManagement] Could not resolve SA MobGroupManager or its methods: {}", t.toString());
            }

            // Reached whenever SoundAttractionEvents loaded, regardless of how many of the lookups
            // above succeeded.
            present = true;
            TeamManagementMod.LOGGER.info("[TeamManagement] Detected Sound Attract; integration enabled.");
        } catch (ClassNotFoundException e) {
            // Only the missing SoundAttractionEvents class leads here; every handler and goal
            // method then returns without doing anything.
            present = false;
            TeamManagementMod.LOGGER.warn("[TeamManagement] Sound Attract not found. Running with fallback integration.");
        }
    }

    /* ---------------------------
       Public API for wiring
       --------------------------- */

    /** Mark/unmark a Mob as SA “deserter” (adds/removes into SA per-world deserterUuids). */
    public static void setDeserter(ServerLevel level, Mob mob, boolean deserter) {
        // Returns until initReflection has run and found Sound Attract.
        if (!present) return;
        if (level == null || mob == null) return;
        try {
            if (mGetData == null || pfDeserterUuids == null) return;
            // Looks up the per-world data for this level; any failure in the invoke or field read
            // is swallowed by the catch below and nothing changes.
            Object perWorldData = mGetData.invoke(null, level.m_46472_().m_135782_());
            @SuppressWarnings("unchecked")
            Set<UUID> deserterUuids = (Set<UUID>) pfDeserterUuids.get(perWorldData);
            // A per-world object with no deserter set is left untouched rather than given a new
            // one.
            if (deserterUuids == null) return;
            // Set add and remove are idempotent, so marking an already-marked mob, or clearing an
            // unmarked one, has no effect.
            if (deserter) deserterUuids.add(mob.m_20148_()); else deserterUuids.remove(mob.m_20148_());
        } catch (Throwable ignored) { }
    }

    /** No-op. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!present) return;
    }

    /**
     * Runs once per level per tick; exceptions from the raid lookup are swallowed so a reflection
     * failure cannot break the tick.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (!present) return;
        // Level ticks fire for both START and END phases; filtering to END keeps the raid check
        // from running twice per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        try { notifyRaidMessages(level); } catch (Throwable ignored) {}
    }

    /**
     * Walks Sound Attract's leader-to-raid map for this level and sends raid messages only to the
     * player behind a proxy leader, using the notified sets so each message is sent once per
     * leader.
     */
    private static void notifyRaidMessages(ServerLevel level) throws Exception {
        if (saRaidManagerClass == null || pfRaidData == null || pfLeaderToRaid == null || pfRaidTarget == null || pfRaidTicksRemaining == null || pfRaidAdvancing == null) return;
        @SuppressWarnings("unchecked")
        Map<ResourceLocation, Object> data = (Map<ResourceLocation, Object>) pfRaidData.get(null);
        if (data == null) return;
        Object perWorldData = data.get(level.m_46472_().m_135782_());
        if (perWorldData == null) return;
        @SuppressWarnings("unchecked")
        Map<Mob, Object> leaderToRaid = (Map<Mob, Object>) pfLeaderToRaid.get(perWorldData);
        if (leaderToRaid == null) return;

        // Every non-null leader key is collected, including those with a null raid, no proxy
        // mapping or no online player, so their notification flags survive until the leader leaves
        // the map.
        Set<UUID> currentLeaders = new HashSet<>();
        for (Map.Entry<Mob, Object> e : leaderToRaid.entrySet()) {
            Mob leader = e.getKey();
            if (leader == null) continue;
            currentLeaders.add(leader.m_20148_());
            Object raid = e.getValue();
            if (raid == null) continue;
            BlockPos target = (BlockPos) pfRaidTarget.get(raid);
            int ticksRemaining = (int) pfRaidTicksRemaining.get(raid);
            boolean advancing = (boolean) pfRaidAdvancing.get(raid);
            // Map proxy leader to the player leader who owns the team
            UUID playerLeader = proxyLeaderToPlayerLeader.get(leader.m_20148_());
            if (playerLeader == null) continue;

            // Fetch the player
            MinecraftServer server = level.m_7654_();
            ServerPlayer sp = null;
            // Scans the server's player list for the leader's UUID; the scan is linear in the
            // number of online players.
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (p.m_20148_().equals(playerLeader)) { sp = p; break; }
            }
            // If the player leader is offline, no flag is set, so the message is still sent on a
            // later tick when they are found and the raid is in the same state.
            if (sp == null) continue;

            // Scheduled message (only once per leader while not advancing)
            if (ticksRemaining > 0 && !advancing && notifiedScheduled.add(leader.m_20148_())) {
                int secs = Math.max(0, ticksRemaining / 20);
                sp.m_5661_(Component.m_237113_(String.format("[Raid] Scheduled at %d %d %d in %ds", target.m_123341_(), target.m_123342_(), target.m_123343_(), secs)).m_130940_(ChatFormatting.GRAY), true);
            }

            // Advancing message once
            if (advancing && notifiedAdvancing.add(leader.m_20148_())) {
                sp.m_5661_(Component.m_237113_(String.format("[Raid] GO to %d %d %d", target.m_123341_(), target.m_123342_(), target.m_123343_())).m_130940_(ChatFormatting.GOLD), true);
            }
        }

        // Cleanup sets for leaders that no longer exist
        notifiedScheduled.removeIf(uuid -> !currentLeaders.contains(uuid));
        notifiedAdvancing.removeIf(uuid -> !currentLeaders.contains(uuid));
    }

    /**
     * Immediately copy our team membership into SoundAttract’s per-world maps.
     * Replaces: uuidToLeader, leaders, lastEdgeMobMap; unsets deserter for members.
     * Does nothing when memberRole is null or empty.
     */
    @SuppressWarnings("unchecked")
    public static void pushOurMappingIntoSA(
            ServerLevel level,
            Map<Integer, TeamManager.TeamInfo> teams,
            Map<UUID, TeamRole> memberRole
    ) {
        // With a null or empty role map, neither the tags, the proxy map nor Sound Attract's
        // structures are touched, so the previous mapping stays in place.
        if (memberRole != null && !memberRole.isEmpty()) {
            // Tag every member with its SA role
            proxyLeaderToPlayerLeader.clear();
            for (Map.Entry<UUID, TeamRole> e : memberRole.entrySet()) {
                // Entities that don't resolve to a LivingEntity get no tag.
                Entity ent = level.m_8791_(e.getKey());
                if (ent instanceof LivingEntity le) {
                    try {
                        // Missing role defaults to MEMBER
                        String tagRole = e.getValue() == null ? TeamRole.MEMBER.tag : e.getValue().tag;
                        CompoundTag tag = le.getPersistentData();
                        // Writes the same "sat:role" key that onEntityJoinLevel fills from
                        // "tm_role".
                        tag.m_128359_("sat:role", tagRole);
                    } catch (Throwable ignored) { }
                }
            }

            try {
                // The return exits the whole method, after the role tags above have already been
                // written.
                if (!present || mGetData == null || pfUuidToLeader == null || pfLeaders == null || pfLastEdgeMobMap == null || pfDeserterUuids == null) return;

                Object perWorldData = mGetData.invoke(null, level.m_46472_().m_135782_());

                Map<UUID, Mob> uuidToLeader = (Map<UUID, Mob>) pfUuidToLeader.get(perWorldData);
                List<WeakReference<Mob>> leaders = (List<WeakReference<Mob>>) pfLeaders.get(perWorldData);
                Map<Mob, Set<Mob>> lastEdgeMobMap = (Map<Mob, Set<Mob>>) pfLastEdgeMobMap.get(perWorldData);
                Set<UUID> deserterUuids = (Set<UUID>) pfDeserterUuids.get(perWorldData);

                // Clear previous mapping (we respect our current team snapshot)
                if (uuidToLeader != null) uuidToLeader.clear();
                if (leaders != null) leaders.clear();
                if (lastEdgeMobMap != null) lastEdgeMobMap.clear();

                for (TeamManager.TeamInfo t : teams.values()) {
                    // Teams without a stored leader UUID add nothing to Sound Attract.
                    if (t.leader == null) continue;
                    Entity leaderEntityRaw = level.m_8791_(t.leader);
                    Mob leaderMob = null;
                    UUID playerLeaderUuid = null;
                    // A Mob leader is used directly. For a Player leader, the first entry of
                    // t.members that resolves to a Mob becomes the proxy; for example, with
                    // members [A unresolved, B Mob, C Mob], B is chosen. A leader that is neither
                    // a Mob nor a Player, or a player team with no Mob member, leaves leaderMob
                    // null and the team is skipped.
                    if (leaderEntityRaw instanceof Mob lm) {
                        leaderMob = lm;
                    } else if (leaderEntityRaw instanceof Player pl) {
                        playerLeaderUuid = pl.m_20148_();
                        // Use the first loaded member Mob as a transient proxy leader for SA services
                        for (UUID mid : t.members) {
                            Entity e = level.m_8791_(mid);
                            if (e instanceof Mob m) { leaderMob = m; break; }
                        }
                        if (leaderMob != null) {
                            // Records proxy UUID to player UUID, which notifyRaidMessages uses to
                            // route raid messages.
                            proxyLeaderToPlayerLeader.put(leaderMob.m_20148_(), playerLeaderUuid);
                        }
                    }
                    if (leaderMob == null) continue;

                    // Ensure leader appears in lookup structures
                    boolean alreadyLeader = false;
                    // Compares referents by identity; because the list was cleared above, this
                    // only matters when more than one team resolves to the same leader Mob.
                    for (WeakReference<Mob> ref : leaders) {
                        Mob m = ref.get();
                        if (m == leaderMob) { alreadyLeader = true; break; }
                    }
                    if (!alreadyLeader) leaders.add(new WeakReference<>(leaderMob));

                    // Add members
                    for (UUID mid : t.members) {
                        Entity e = level.m_8791_(mid);
                        if (!(e instanceof Mob m)) continue;
                        uuidToLeader.put(mid, leaderMob);
                        // Always remove deserter flag for team members
                        deserterUuids.remove(mid);
                    }

                    // Build edge set for SA scouting
                    Set<Mob> edges = new HashSet<>();
                    for (UUID eid : t.edges) {
                        Entity e = level.m_8791_(eid);
                        if (e instanceof Mob m) edges.add(m);
                    }
                    lastEdgeMobMap.put(leaderMob, edges);
                }
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Ensure ourselves that the proper SA AI goals are attached to team members.
     */
    public static void ensureGoalsFor(LivingEntity entity, TeamRole role) {
        // Without Sound Attract, only a warning is logged and no goals are added.
        if (!present) {
             TeamManagementMod.LOGGER.warn("[TeamManagement] ensureGoalsFor called but Sound Attract not present for {}", entity.m_7755_().getString());
             return;
        }
        // Non-Mob entities have no goal selectors and are ignored without a log entry.
        if (!(entity instanceof Mob mob)) return;

        TeamManagementMod.LOGGER.info("[TeamManagement] Adding goals for {} (role: {})", entity.m_7755_().getString(), role);

        try {
            // Goal speed from SA config (default 1.15). Read reflectively to avoid hard dep.
            double speed = getSaMobMoveSpeedConfigSafe();
            boolean smartEdge = isSaEdgeSmartSafe();

            // Loads a Sound Attract goal by class name, skips it if an instance is already
            // attached so repeated calls don't stack goals, and builds it through a (Mob, double)
            // constructor with the configured speed. Any failure, such as a missing class or
            // constructor, skips only that one goal.
            BiConsumer<String, Integer> addGoal = (className, priority) -> {
                try {
                    Class<?> clazz = Class.forName(className);
                    boolean exists = mob.f_21345_.m_148105_().stream()
                            .anyMatch(w -> clazz.isInstance(w.m_26015_()));
                    if (!exists) {
                        Constructor<?> ctor = clazz.getConstructor(Mob.class, double.class);
                        Object goal = ctor.newInstance(mob, speed);
                        mob.f_21345_.m_25352_(priority, (Goal) goal);
                    }
                } catch (Throwable t) {
                }
            };

            // Lower numbers run first in the goal selector, so leader attraction at 3 outranks
            // following at 5.
            if (role == TeamRole.LEADER) {
                addGoal.accept("com.example.soundattract.ai.FollowLeaderGoal", 5);
                addGoal.accept("com.example.soundattract.ai.LeaderAttractionGoal", 3);
            } else if (role == TeamRole.EDGE) {
                // In real-leader mode, an edge's goals depend on whether its team leader is a
                // Player.
                if (TeamConfig.COMMON.realLeaderMode.get()) {
                    addGoal.accept("com.example.soundattract.ai.FollowLeaderGoal", 5);
                    // Real-player leader: edges should not drive leader attraction
                    int teamId = TeamManager.getTeamId(mob.m_20148_());
                    LivingEntity leaderEnt = TeamManager.getLeaderEntity(teamId);
                    // instanceof is false for null, so an edge whose leader can't be found gets
                    // the mob-leader branch below.
                    boolean leaderIsPlayer = (leaderEnt instanceof Player);
                    if (leaderIsPlayer) {
                        // Remove SA FollowerEdgeRelayGoal; add our EdgeReportThreatGoal when enabled
                        try {
                            // Only the first matching relay goal is removed.
                            Class<?> clazz = Class.forName("com.example.soundattract.ai.FollowerEdgeRelayGoal");
                            mob.f_21345_.m_148105_().stream()
                                .filter(w -> clazz.isInstance(w.m_26015_()))
                                .findFirst().ifPresent(w -> mob.f_21345_.m_25363_(w.m_26015_()));
                        } catch (Throwable ignored) { }
                        // Added at priority 0 and checked by type, so repeated calls add it once.
                        if (TeamConfig.COMMON.edgeReportEnabled.get()) {
                            boolean existsER = mob.f_21345_.m_148105_().stream()
                                    .anyMatch(w -> w.m_26015_() instanceof EdgeReportThreatGoal);
                            if (!existsER) {
                                mob.f_21345_.m_25352_(0, new EdgeReportThreatGoal(mob));
                            }
                        }
                        // Optionally scout towards sound if enabled, and add clear report
                        if (TeamConfig.COMMON.edgeScoutToSound.get()) {
                            // The scouting AttractionGoal uses the same priority, 4, as a member's
                            // attraction goal.
                            addGoal.accept("com.example.soundattract.ai.AttractionGoal", 4);
                            boolean existsClear = mob.f_21345_.m_148105_().stream()
                                    .anyMatch(w -> w.m_26015_() instanceof EdgeClearReportGoal);
                            if (!existsClear) {
                                mob.f_21345_.m_25352_(5, new EdgeClearReportGoal(mob));
                            }
                        }
                    } else {
                        // Fallback to SA relay with mob leader
                        addGoal.accept("com.example.soundattract.ai.FollowerEdgeRelayGoal", 1);
                        if (TeamConfig.COMMON.edgeScoutToSound.get()) {
                            addGoal.accept("com.example.soundattract.ai.AttractionGoal", 4);
                        }
                    }
                    // Always add fear suppression to keep edges brave
                    boolean hasFearSuppressEdge = mob.f_21345_.m_148105_().stream()
                        .anyMatch(w -> w.m_26015_() instanceof TeamFearSuppressionGoal);
                    if (!hasFearSuppressEdge) {
                        mob.f_21345_.m_25352_(0, new TeamFearSuppressionGoal(mob));
                    }

                    // Behavior goals for edges (retreat/lookout) when orders enabled
                    if (TeamConfig.COMMON.ordersEnabled.get()) {
                        boolean hasRetreat = mob.f_21345_.m_148105_().stream()
                                .anyMatch(w -> w.m_26015_() instanceof TeamRetreatGoal);
                        if (!hasRetreat) {
                            mob.f_21345_.m_25352_(0, new TeamRetreatGoal(mob));
                        }
                        boolean hasLookout = mob.f_21345_.m_148105_().stream()
                                .anyMatch(w -> w.m_26015_() instanceof TeamLookoutGoal);
                        if (!hasLookout) {
                            mob.f_21345_.m_25352_(0, new TeamLookoutGoal(mob));
                        }
                        // Also allow offensive behaviors if activated
                        boolean hasOnslaught = mob.f_21345_.m_148105_().stream()
                                .anyMatch(w -> w.m_26015_() instanceof TeamOnslaughtGoal);
                        if (!hasOnslaught) {
                            mob.f_21345_.m_25352_(2, new TeamOnslaughtGoal(mob));
                        }
                        boolean hasAmbush = mob.f_21345_.m_148105_().stream()
                                .anyMatch(w -> w.m_26015_() instanceof TeamAmbushGoal);
                        if (!hasAmbush) {
                            mob.f_21345_.m_25352_(3, new TeamAmbushGoal(mob));
                        }
                        boolean hasMarch = mob.f_21345_.m_148105_().stream()
                                .anyMatch(w -> w.m_26015_() instanceof TeamMarchGoal);
                        if (!hasMarch) {
                            mob.f_21345_.m_25352_(3, new TeamMarchGoal(mob));
                        }
                    }
                } else {
                    // Stub leader edges: do NOT lead attraction, just follow via SA relay
                    addGoal.accept("com.example.soundattract.ai.FollowLeaderGoal", 5);
                    addGoal.accept("com.example.soundattract.ai.FollowerEdgeRelayGoal", 1);
                }
            } else {
                // Reached for MEMBER and any other role that is not LEADER or EDGE, null included.
                addGoal.accept("com.example.soundattract.ai.FollowLeaderGoal", 5);
                // Attraction is added only when Sound Attract's edgeMobSmartBehavior flag is
                // false; otherwise the first existing AttractionGoal is removed.
                if (!smartEdge) {
                    addGoal.accept("com.example.soundattract.ai.AttractionGoal", 4);
                } else {
                    // Remove SA AttractionGoal if present
                    try {
                        Class<?> clazz = Class.forName("com.example.soundattract.ai.AttractionGoal");
                        mob.f_21345_.m_148105_().stream()
                            .filter(w -> clazz.isInstance(w.m_26015_()))
                            .findFirst().ifPresent(w -> mob.f_21345_.m_25363_(w.m_26015_()));
                    } catch (Throwable ignored) { }
                }
                // Suppress fear for members as well to maximize fighting contribution
                boolean hasFearSuppressMember = mob.f_21345_.m_148105_().stream()
                    .anyMatch(w -> w.m_26015_() instanceof TeamFearSuppressionGoal);
                if (!hasFearSuppressMember) {
                    mob.f_21345_.m_25352_(0, new TeamFearSuppressionGoal(mob));
                }
                // Add member orders (retreat/onslaught/ambush/march) when enabled
                if (TeamConfig.COMMON.ordersEnabled.get()) {
                    // Because these goals are added before the non-edge block below, its type
                    // checks find them, so the different priorities there (onslaught 3, ambush 4,
                    // march 6) apply only to leaders.
                    boolean hasRetreat = mob.f_21345_.m_148105_().stream()
                            .anyMatch(w -> w.m_26015_() instanceof TeamRetreatGoal);
                    if (!hasRetreat) {
                        mob.f_21345_.m_25352_(0, new TeamRetreatGoal(mob));
                    }
                    boolean hasOnslaught = mob.f_21345_.m_148105_().stream()
                            .anyMatch(w -> w.m_26015_() instanceof TeamOnslaughtGoal);
                    if (!hasOnslaught) {
                        mob.f_21345_.m_25352_(2, new TeamOnslaughtGoal(mob));
                    }
                    boolean hasAmbush = mob.f_21345_.m_148105_().stream()
                            .anyMatch(w -> w.m_26015_() instanceof TeamAmbushGoal);
                    if (!hasAmbush) {
                        mob.f_21345_.m_25352_(3, new TeamAmbushGoal(mob));
                    }
                    boolean hasMarch = mob.f_21345_.m_148105_().stream()
                            .anyMatch(w -> w.m_26015_() instanceof TeamMarchGoal);
                    if (!hasMarch) {
                        mob.f_21345_.m_25352_(3, new TeamMarchGoal(mob));
                    }
                }
            }

            // Optional: scared-of-unseen-attacker (SA) if present
            // Our own fallback flee goal is added below regardless
            try {
                // Uses a fixed speed of 1.25 rather than the configured speed, at priority 2; if
                // the class or constructor is missing, the goal is skipped.
                Class<?> clazz = Class.forName("com.example.soundattract.ai.FleeFromUnseenAttackerGoal");
                boolean exists = mob.f_21345_.m_148105_().stream()
                        .anyMatch(w -> clazz.isInstance(w.m_26015_()));
                if (!exists) {
                    Constructor<?> ctor = clazz.getConstructor(Mob.class, double.class);
                    Object goal = ctor.newInstance(mob, 1.25d);
                    mob.f_21345_.m_25352_(2, (Goal) goal);
                }
            } catch (Throwable ignored) { /* SA goal unavailable */ }

            // Always add fallback flee-unseen goal if not already attached
            boolean hasFallbackFlee = mob.f_21345_.m_148105_().stream()
                    .anyMatch(w -> w.m_26015_() instanceof FallbackFleeUnseenAttackerGoal);
            if (!hasFallbackFlee) {
                mob.f_21345_.m_25352_(2, new FallbackFleeUnseenAttackerGoal(mob, 1.25d));
            }

            // Ensure team members always aggressively target non-team entities
            boolean hasEnemyTargetGoal = mob.f_21346_.m_148105_().stream()
                    .anyMatch(w -> w.m_26015_() instanceof TeamEnemyTargetGoal);
            if (!hasEnemyTargetGoal) {
                mob.f_21346_.m_25352_(2, new TeamEnemyTargetGoal(mob));
            }
            // Suppress fear for all team roles
            boolean hasFearSuppress = mob.f_21345_.m_148105_().stream()
                    .anyMatch(w -> w.m_26015_() instanceof TeamFearSuppressionGoal);
            if (!hasFearSuppress) {
                mob.f_21345_.m_25352_(0, new TeamFearSuppressionGoal(mob));
            }
            // Add raid-prep suppression for non-edges
            if (role != TeamRole.EDGE) {
                boolean hasSuppress = mob.f_21345_.m_148105_().stream()
                        .anyMatch(w -> w.m_26015_() instanceof TeamRaidPrepSuppressGoal);
                if (!hasSuppress) {
                    mob.f_21345_.m_25352_(1, new TeamRaidPrepSuppressGoal(mob));
                }
                // Coverage goal at lower priority
                boolean hasCoverage = mob.f_21345_.m_148105_().stream()
                        .anyMatch(w -> w.m_26015_() instanceof TeamCoverageGoal);
                if (!hasCoverage) {
                    mob.f_21345_.m_25352_(5, new TeamCoverageGoal(mob, speed));
                }
                // Order goals when enabled
                if (TeamConfig.COMMON.ordersEnabled.get()) {
                    boolean hasRetreat = mob.f_21345_.m_148105_().stream()
                            .anyMatch(w -> w.m_26015_() instanceof TeamRetreatGoal);
                    if (!hasRetreat) {
                        mob.f_21345_.m_25352_(0, new TeamRetreatGoal(mob));
                    }
                    boolean hasOnslaught = mob.f_21345_.m_148105_().stream()
                        .anyMatch(w -> w.m_26015_() instanceof TeamOnslaughtGoal);
                    if (!hasOnslaught) {
                        mob.f_21345_.m_25352_(3, new TeamOnslaughtGoal(mob));
                    }
                    boolean hasAmbush = mob.f_21345_.m_148105_().stream()
                            .anyMatch(w -> w.m_26015_() instanceof TeamAmbushGoal);
                    if (!hasAmbush) {
                        mob.f_21345_.m_25352_(4, new TeamAmbushGoal(mob));
                    }
                    boolean hasMarch = mob.f_21345_.m_148105_().stream()
                            .anyMatch(w -> w.m_26015_() instanceof TeamMarchGoal);
                    if (!hasMarch) {
                        mob.f_21345_.m_25352_(6, new TeamMarchGoal(mob));
                    }
                }
            }

        } catch (Throwable t) {
            // Catches failures outside addGoal's own catch, such as config access or a team goal
            // constructor; goals attached before the failure stay attached.
            TeamManagementMod.LOGGER.error("[TeamManagement] CRITICAL: Failed to add goals for {} (role: {}). Mob will be unresponsive! Error: {}", 
                entity.m_7755_().getString(), role, t.toString());
            t.printStackTrace();
        }
    }

    /**
     * Reads SoundAttractConfig.COMMON, then its mobMoveSpeed field, then calls get() on that
     * value; getDeclaredField only finds fields declared on COMMON's exact runtime class. Any
     * failure or non-Number result gives 1.15.
     */
    private static double getSaMobMoveSpeedConfigSafe() {
        try {
            Class<?> cfg = Class.forName("com.example.soundattract.config.SoundAttractConfig");
            Field fCommon = cfg.getDeclaredField("COMMON");
            Object common = fCommon.get(null);
            Field fSpeed = common.getClass().getDeclaredField("mobMoveSpeed");
            Object dv = fSpeed.get(common);
            Method mGet = dv.getClass().getMethod("get");
            Object res = mGet.invoke(dv);
            if (res instanceof Number n) return n.doubleValue();
        } catch (Throwable ignored) {}
        return 1.15;
    }

    /**
     * Same reflective path as the speed lookup, for edgeMobSmartBehavior; any failure or
     * non-Boolean result gives false.
     */
    private static boolean isSaEdgeSmartSafe() {
        try {
            Class<?> cfg = Class.forName("com.example.soundattract.config.SoundAttractConfig");
            Field fCommon = cfg.getDeclaredField("COMMON");
            Object common = fCommon.get(null);
            Field fFlag = common.getClass().getDeclaredField("edgeMobSmartBehavior");
            Object dv = fFlag.get(common);
            Method mGet = dv.getClass().getMethod("get");
            Object res = mGet.invoke(dv);
            if (res instanceof Boolean b) return b;
        } catch (Throwable ignored) {}
        return false;
    }

    /** Copies our tm_role tag into the SA role tag when a mob joins the level. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // HIGHEST priority lets the tag copy run before listeners at lower priorities see the
        // joining mob.
        if (!present) return;
        // Returns early when the level's m_5776_() reports true.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        CompoundTag tag = mob.getPersistentData();
        // Only mobs carrying "tm_role" are changed, and any existing "sat:role" value is
        // overwritten.
        if (tag.m_128441_("tm_role")) {
            tag.m_128359_("sat:role", tag.m_128461_("tm_role"));
        }
    }
}
