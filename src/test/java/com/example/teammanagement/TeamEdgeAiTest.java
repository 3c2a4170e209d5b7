/*
 * Drives edge mobs, goal sets by role and the team data pushed into MobGroupManager through
 * console lines, asserting on printed messages, positions, targets and goal names. Tests build
 * teams with the TeamAiTest helpers on a fresh Play each time. Many checks tick one at a time
 * through until and stop as soon as a message appears, so timing varies without making a test
 * fail. Goal lists are compared as sorted, space-joined names, which is why sorted builds the
 * expected text in the same form as goals.
 */
package com.example.teammanagement;

import static com.example.teammanagement.TeamAiTest.dist;
import static com.example.teammanagement.TeamAiTest.goals;
import static com.example.teammanagement.TeamAiTest.lead;
import static com.example.teammanagement.TeamAiTest.mob;
import static com.example.teammanagement.TeamAiTest.pos;
import static com.example.teammanagement.TeamAiTest.spawn;
import static com.example.teammanagement.TeamAiTest.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import com.example.soundattract.ai.MobGroupManager;
import com.example.teammanagement.config.TeamConfig;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Edge AI, goals by role and the Sound Attract mapping, played through the stand-in game. */
class TeamEdgeAiTest {
    /**
     * Replaced before each test, so no test sees another's mobs, teams or output.
     */
    private Play play;

    @BeforeEach
    void start() throws Exception {
        play = new Play();
    }

    /** Ticks one at a time until the text is printed (at most max ticks); returns all that was printed. */
    private String until(String text, int max) throws Exception {
        // Collects the output of every tick, so the returned text holds the awaited message and
        // anything printed before it.
        StringBuilder out = new StringBuilder();
        // Stops at max ticks even if the text never appears; the caller's contains check then
        // fails with all the output it saw.
        for (int i = 0; i < max && !out.toString().contains(text); i++) out.append(play.run("tick 1"));
        return out.toString();
    }

    /**
     * Joins the groups, splits on single spaces and lets the TreeSet sort and drop duplicates,
     * e.g. sorted("B A", "A C") gives "A B C".
     */
    private static String sorted(String... names) {
        return String.join(" ", new TreeSet<>(Arrays.asList(String.join(" ", names).split(" "))));
    }

    // ==== Edge AI ====

    @Test
    void job12AnEdgeHearingANoiseReportsClearToItsPlayerLeader() throws Exception {
        spawn(play, "zombie Zed 8 0", "zombie Zoe -3 0");
        lead(play, 1, 1, "Zed", "Zoe");
        play.run("tick 200"); // the edge report cooldown counts from the world's start
        play.run("sound 25 64 0", "tick 1");
        assertTrue(goals(play, "Zed", true).contains("Attraction EdgeClearReport"), goals(play, "Zed", true));
        String out = play.run("tick 40");
        // The -1 limit keeps a trailing empty piece, so the count is exact: "x[steve1] Clear."
        // splits into "x" and "", giving 1; without it the trailing piece drops and the count
        // would be 0.
        assertEquals(1, out.split("\\[steve1] Clear\\.", -1).length - 1, out);
        assertTrue(dist(play, "Zed", "steve1") <= 3.0);
        // the member walks to the noise
        assertTrue(goals(play, "Zoe", true).contains("Attraction") && pos(play, "Zoe").f_82479_ > 5, goals(play, "Zoe", true));
        // far from the leader: the noise is long over when the edge gets back, and it reports all the same
        play.run("move Zed 70 64 0", "tick 200", "sound 85 64 0");
        // until returns as soon as the message is printed, so the 300 ticks are only an upper
        // bound for the long walk back.
        assertTrue(until("[steve1] Clear.", 300).contains("[steve1] Clear."));
    }

    @Test
    void aLookoutEdgeDesertsCirclesThePointComesBackAndReportsOrGivesUpOnAPointItCannotReach() throws Exception {
        spawn(play, "zombie Zed 3 0");
        lead(play, 2, 2, "Zed");
        // The set is fetched once and read again after later ticks, so the checks at 439 and 452
        // see whatever this set instance holds at that moment.
        Set<UUID> deserters = MobGroupManager.getData(play.game.level.m_46472_().m_135782_()).deserterUuids;
        play.run("look steve2 12.5 64 0.5", "key lookout", "tick 2");
        assertTrue(deserters.contains(mob(play, "Zed").m_20148_()));
        Set<String> sides = new TreeSet<>();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 400 && !out.toString().contains("No enemy found."); i++) {
            out.append(play.run("tick 1"));
            Vec3 v = pos(play, "Zed");
            // Only positions within 4 blocks of the look point (12.5, 0.5) count.
            if (Math.abs(v.f_82481_ - 0.5) < 4 && Math.abs(v.f_82479_ - 12.5) < 4) {
                // Sorts each position into a side of the point, e.g. (15, 0.5) gives E and (12.5,
                // 3) gives S; the middle band gives "-" and is not required.
                sides.add(v.f_82479_ > 14 ? "E" : v.f_82479_ < 11 ? "W" : v.f_82481_ > 2 ? "S" : v.f_82481_ < -1 ? "N" : "-");
            }
        }
        // All four sides must have been visited, which a mob walking straight to the point and
        // back would not do.
        assertTrue(sides.containsAll(List.of("E", "N", "S", "W")), "circled " + sides);
        assertTrue(out.toString().contains("[steve2] No enemy found."), out.toString());
        assertTrue(dist(play, "Zed", "steve2") <= 3.0);
        assertFalse(deserters.contains(mob(play, "Zed").m_20148_()));
        // a monster near the point is reported with its direction and distance from the leader
        spawn(play, "zombie Rotter 70 0");
        play.run("look steve2 30.5 64 0.5", "key lookout");
        // Rotter is at x = 70, so the report must name the east side.
        assertTrue(until("Threat", 300).contains("[steve2] Threat E (69m): Rotter"));
        // the top of a pillar cannot be reached on foot
        play.run("block 10 64 -5 10 70 5", "look steve2 10 69 0.5", "key lookout");
        String gaveUp = until("No enemy found.", 200);
        assertTrue(gaveUp.contains("[steve2] §c[Lookout] Position unreachable (too high/low). Returning...")
                && gaveUp.contains("[steve2] No enemy found."), gaveUp);
        // a monster seen while the leader moves off: the way back takes over 10 s, and the threat is reported all the same
        spawn(play, "zombie Ghoul -70 0");
        // The leader moves to x = 150 while Ghoul stands at x = -70, so the expected distance is
        // 150 + 70 = 220 m, measured from where the leader is when the report arrives.
        play.run("look steve2 -29.5 64 0.5", "key lookout", "tick 115", "move steve2 150 64 0.5");
        assertTrue(until("[steve2]", 300).contains("[steve2] Threat W (220m): Ghoul"));
    }

    @Test
    void anEdgeTellsItsPlayerLeaderAndAlliedLeadersWhereAThreatIs() throws Exception {
        TeamConfig.COMMON.edgeReportCooldownTicks.set(0);
        spawn(play, "zombie Zed 3 0");
        lead(play, 4, 3, "Zed");
        play.run("login alex", "select steve3 3", "use steve3 alex", "move alex 0.5 64 30",
                "steve3 /alliance invite alex", "alex /alliance accept steve3");
        spawn(play, "skeleton Bones 25 0");
        String out = play.run("tick 3");
        // For alex at (0.5, 30) and Bones at (25, 0), dx = 24.5 and dz = -30, about 38.7 m, shown
        // as 38; negative z is north, hence NE.
        assertTrue(out.contains("[steve3] Threat E (24m): Bones") && out.contains("[alex] §6[Allied] Threat NE (38m): Bones"), out);
        out = play.run("move Bones 3 64 -30", "tick 3");
        // Bones at (3, -30) is 60 m from alex along z with dx only 2.5, so the report reads N
        // (60m).
        assertTrue(out.contains("[steve3] Threat N (30m): Bones") && out.contains("[alex] §6[Allied] Threat N (60m): Bones"), out);
        // seen only from beyond a wall: the edge walks back to its leader and reports there
        play.run("block 5 64 -6 5 65 6", "move Zed 2 64 25", "move Bones 25 64 0");
        // The wall at x = 5 lies between Zed's new spot and Bones, so the report must be printed
        // only once Zed has walked back.
        assertTrue(until("[steve3] Threat", 150).contains("[steve3] Threat E (24m): Bones"));
    }

    @Test
    void raidPrepHoldClearsTheTargetsOfAMobLedTeamWhileItsEdgeRelays() throws Exception {
        spawn(play, "zombie Lead 40 0", "zombie Scout 20 0", "zombie Grunt 30 5");
        play.run("login steve7 op", "steve7 /teamassign 7", "select steve7 6", "use steve7 Lead", "use steve7 Scout", "use steve7 Grunt",
                "move steve7 25 64 10", "tick 2");
        // Right after joining, Scout already targets the player while Grunt has none; raid prep
        // keeps members idle while the edge relays.
        assertEquals("steve7", target(play, "Scout"));
        assertTrue(goals(play, "Scout", true).contains("FollowerEdgeRelay"));
        assertNull(target(play, "Grunt"));
        // Ticks while FollowerEdgeRelay still runs, up to 100 ticks, so the next check sees where
        // the relay ended.
        for (int i = 0; i < 100 && goals(play, "Scout", true).contains("FollowerEdgeRelay"); i++) play.run("tick 1");
        assertTrue(dist(play, "Scout", "Lead") <= 3.0);
        play.run("tick 2");
        assertEquals("steve7", target(play, "Grunt"));
    }

    // ==== Goals by role, the mapping pushed into Sound Attract ====

    @Test
    void job14GoalsFollowTheRoleAndComeBackWithThePeriodicRefresh() throws Exception {
        spawn(play, "zombie E1 3 0", "zombie M1 3 2", "zombie L2 30 0", "zombie E2 30 2", "zombie M2 30 4");
        lead(play, 6, 5, "E1", "M1");
        play.run("select steve5 5", "use steve5 L2", "use steve5 E2", "use steve5 M2");
        // Goals every role gets; the role-specific names are added on top in the expected strings
        // below.
        String common = "FallbackFleeUnseenAttacker TeamAmbush TeamFearSuppression TeamMarch TeamOnslaught TeamRetreat";
        String leader = sorted(common, "TeamCoverage TeamRaidPrepSuppress");
        assertEquals(leader, goals(play, "L2", false));
        // M1 is in the player-led team and M2 in the mob-led one, yet both must list the leader's
        // set plus Attraction.
        assertEquals(sorted(leader, "Attraction"), goals(play, "M1", false));
        assertEquals(sorted(leader, "Attraction"), goals(play, "M2", false));
        // E1 serves a player leader and has the report goals; E2 at 512 serves the mob leader L2
        // and has FollowerEdgeRelay instead.
        assertEquals(sorted(common, "Attraction EdgeClearReport EdgeReportThreat TeamLookout"), goals(play, "E1", false));
        assertEquals(sorted(common, "Attraction FollowerEdgeRelay TeamLookout"), goals(play, "E2", false));
        for (String m : List.of("E1", "M1", "L2", "E2", "M2")) {
            // Every role, leader included, must hold TeamEnemyTargetGoal in f_21346_.
            assertTrue(mob(play, m).f_21346_.m_148105_().stream().anyMatch(w -> w.m_26015_().toString().equals("TeamEnemyTargetGoal")), m);
        }
        // Saved before the m_25363_ calls so the refreshed lists can be compared with them.
        String e1 = goals(play, "E1", false), e2 = goals(play, "E2", false);
        for (String m : List.of("E1", "E2")) {
            GoalSelector s = mob(play, m).f_21345_;
            // Walks a copy of m_148105_ so the m_25363_ calls do not act on the collection being
            // iterated.
            for (WrappedGoal w : new ArrayList<>(s.m_148105_())) s.m_25363_(w.m_26015_());
        }
        // Ticks until goals reports something for E1 again, up to 1000 ticks; a refresh that never
        // comes leaves e1 unequal and fails the test.
        for (int i = 0; i < 1000 && goals(play, "E1", false).isEmpty(); i++) play.run("tick 1");
        assertEquals(e1, goals(play, "E1", false));
        assertEquals(e2, goals(play, "E2", false));
    }

    @Test
    void theTeamMappingReachesSoundAttract() throws Exception {
        spawn(play, "zombie E9 3 0", "zombie L8 30 0", "zombie E8 30 2", "zombie M8 30 4");
        lead(play, 9, 9, "E9");
        play.run("select steve9 7", "use steve9 L8", "use steve9 E8", "use steve9 M8");
        // Per-world data is looked up with the key from the level, the same lookup the lookout
        // test uses for deserters.
        MobGroupManager.PerWorldData data = MobGroupManager.getData(play.game.level.m_46472_().m_135782_());
        Mob l8 = mob(play, "L8"), e9 = mob(play, "E9");
        // assertSame demands the very L8 object, not an equal one.
        for (String m : List.of("L8", "E8", "M8")) assertSame(l8, data.uuidToLeader.get(mob(play, m).m_20148_()), m);
        assertTrue(data.leaders.stream().anyMatch(r -> r.get() == l8));
        // The edge set for L8 must hold exactly E8; the members L8 and M8 are not in it.
        assertEquals(Set.of(mob(play, "E8")), data.lastEdgeMobMap.get(l8));
        // a player-led team's first mob stands in as its leader
        assertEquals(Set.of(e9), data.lastEdgeMobMap.get(e9));
        assertSame(e9, data.uuidToLeader.get(e9.m_20148_()));
    }
}
