package com.example.teammanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import com.example.teammanagement.config.TeamConfig;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Member AI under orders and combat AI, played through the stand-in game with Sound Attract present. */
class TeamAiTest {
    private Play play;

    @BeforeEach
    void start() throws Exception {
        play = new Play();
    }

    // ==== Helpers (TeamEdgeAiTest uses them too) ====

    static Mob mob(Play p, String name) { return (Mob) p.game.entity(name); }

    static Vec3 pos(Play p, String name) { return p.game.entity(name).m_20182_(); }

    static String at(Play p, String name) { return name + " at " + pos(p, name).f_82479_ + ", " + pos(p, name).f_82481_; }

    static double dist(Play p, String a, String b) { return p.game.entity(a).m_20270_(p.game.entity(b)); }

    static String target(Play p, String name) {
        // Null when the mob has no target, which the assertNull checks rely on.
        Entity t = mob(p, name).m_5448_();
        return t == null ? null : t.m_7755_().getString();
    }

    /** Names of the mob's goals (sorted, without the Goal suffix); only the running ones when asked. */
    static String goals(Play p, String name, boolean running) {
        TreeSet<String> out = new TreeSet<>();
        for (WrappedGoal w : mob(p, name).f_21345_.m_148105_()) {
            // With running false, every registered goal is listed. "Goal" is removed wherever it
            // appears in the name. The TreeSet sorts the names and shows two goals of the same
            // class only once.
            if (!running || w.m_7620_()) out.add(w.m_26015_().toString().replace("Goal", ""));
        }
        return String.join(" ", out);
    }

    /** Spawns each "kind name x z" on the ground. */
    static void spawn(Play p, String... mobs) throws Exception {
        for (String m : mobs) {
            String[] a = m.split(" ");
            // Height is always 64. A spec with fewer than four words throws
            // ArrayIndexOutOfBoundsException.
            p.run("spawn " + a[0] + " " + a[1] + " " + a[2] + " 64 " + a[3]);
        }
    }

    /** Player steve<t> (op, the client's player) takes sticks for teams 1..sticks and joins team t, then the mobs join it in order. */
    static String lead(Play p, int sticks, int t, String... mobs) throws Exception {
        String me = "steve" + t;
        // /teamassign n puts teams 1..n in slots 0..n-1, so team t's stick is in slot t - 1 and
        // sticks must be at least t. A plain use joins the player before any mob.
        List<String> lines = new ArrayList<>(List.of("login " + me + " op", me + " /teamassign " + sticks, "select " + me + " " + (t - 1), "use " + me));
        for (String m : mobs) lines.add("use " + me + " " + m);
        return p.run(lines.toArray(String[]::new));
    }

    // ==== Member AI under orders ====

    @Test
    void job11OrdersByKeyHandOverTheMembersGoals() throws Exception {
        spawn(play, "zombie Zed 6 0", "zombie Zoe 6 3");
        lead(play, 1, 1, "Zed", "Zoe");
        // Orders are checked a couple of ticks later, after the key press has reached the mobs.
        assertTrue(play.run("key retreat", "tick 2").contains("[client] RETREAT"));
        assertTrue(goals(play, "Zoe", true).contains("TeamRetreat"), goals(play, "Zoe", true));
        assertTrue(play.run("look steve1 0.5 65.62 -30", "key march", "tick 2").contains("[client] March!"));
        assertTrue(goals(play, "Zoe", true).contains("TeamMarch") && !goals(play, "Zoe", true).contains("TeamRetreat"));
        String out = play.run("key onslaught", "tick 2");
        // An onslaught with no reported target falls back to Hold and ends any March, Retreat or
        // Onslaught still running.
        assertTrue(out.contains("[steve1] §e[Team] No target found. Holding position.") && out.contains("[client] Hold"), out);
        assertFalse(goals(play, "Zoe", true).matches(".*Team(March|Retreat|Onslaught).*"), goals(play, "Zoe", true));
    }

    @Test
    void retreatBringsMembersToTheCommanderAndStopsAtThePerimeter() throws Exception {
        spawn(play, "zombie Zed 20 0", "zombie Zoe 20 4", "zombie Far 100 8");
        lead(play, 2, 2, "Zed", "Zoe", "Far");
        // The perimeter is set after joining. With 6.0, members must stop between 5.5 and 6.0 from
        // the leader.
        TeamConfig.COMMON.retreatMinimumPerimeter.set(6.0);
        play.run("key retreat", "tick 70");
        for (String m : List.of("Zed", "Zoe")) {
            assertTrue(dist(play, m, "steve2") > 5.5 && dist(play, m, "steve2") <= 6.0, m + " at " + dist(play, m, "steve2"));
        }
        Vec3 before = pos(play, "Zoe");
        play.run("tick 20");
        // Once a member is at the perimeter it does not move at all; the tolerance is only 1e-9.
        assertEquals(0, before.m_82554_(pos(play, "Zoe")), 1e-9);
        // a member that is still on its way when the order's 10 s run out gives that retreat up
        play.run("tick 130");
        assertFalse(goals(play, "Far", true).contains("TeamRetreat"), goals(play, "Far", true));
    }

    @Test
    void onslaughtWalksToTheReportedPositionUntilTheReportExpires() throws Exception {
        // A cooldown of 0 lets the edge report Bones within the first 5 ticks, instead of waiting
        // out the cooldown counted from world start.
        TeamConfig.COMMON.edgeReportCooldownTicks.set(0);
        spawn(play, "zombie Zed 3 0", "zombie Zoe 3 3");
        lead(play, 3, 3, "Zed", "Zoe");
        spawn(play, "skeleton Bones 25 0");
        // Bones is killed once it has been seen, so the onslaught can only head for the reported
        // position.
        play.run("tick 5", "kill Bones");
        // a report is a position: it outlives the threat until order_contact_ttl_ticks
        play.run("key onslaught", "tick 30");
        assertTrue(goals(play, "Zoe", true).contains("TeamOnslaught"));
        assertTrue(pos(play, "Zoe").f_82479_ > 10, at(play, "Zoe"));
        // By now 315 ticks have passed since the report, long enough for the contact to expire.
        play.run("tick 280");
        assertFalse(goals(play, "Zoe", true).contains("TeamOnslaught"));
    }

    @Test
    void ambushEndsInCoverBehindAWallElseByTheLeader() throws Exception {
        spawn(play, "zombie Zed 5 0", "zombie Zack 6 2", "zombie Zoe 4 -3");
        lead(play, 4, 4, "Zed", "Zack", "Zoe");
        // More samples let the cover search reach the spot behind the nearer wall.
        TeamConfig.COMMON.fleeCoverMaxSamples.set(128);
        // no threat known: the ambush position is where the leader looks, at the foot of a wall too far off to hide behind
        assertTrue(play.run("block 24 64 -24 24 65 24", "look steve4 48 62.5 0.5", "key ambush", "tick 40").contains("[client] Ambush"));
        for (String m : List.of("Zed", "Zack", "Zoe")) assertTrue(dist(play, m, "steve4") < 2.0, at(play, m));
        play.run("block 10 64 -10 10 65 10", "key retreat", "tick 1", "key ambush", "tick 60");
        for (String m : List.of("Zed", "Zack", "Zoe")) {
            Vec3 v = pos(play, m);
            // The second wall is at 10 and spans -10..10. Cover must be on the near side and along
            // its length.
            assertTrue(v.f_82479_ > 7.5 && v.f_82479_ < 10 && Math.abs(v.f_82481_) < 10, at(play, m));
            assertTrue(goals(play, m, true).contains("TeamAmbush"));
        }
    }

    @Test
    void marchFollowsTheLeadersHeadingAndEngagesAMonsterWithinTheRadius() throws Exception {
        spawn(play, "zombie Zed 3 0", "zombie Zoe 2 -2");
        lead(play, 5, 5, "Zed", "Zoe");
        play.run("look steve5 0.5 65.62 -30", "key march", "tick 40");
        for (String m : List.of("Zed", "Zoe")) {
            Vec3 v = pos(play, m);
            assertTrue(v.f_82481_ < -6 && Math.abs(v.f_82479_ - 2.5) < 5, at(play, m));
            assertNull(target(play, m));
        }
        // Near stands 8 ahead of Zoe in the marching direction and 3 to the side. Far, at -60,
        // lies outside the engage radius, so both members must pick Near.
        spawn(play, "zombie Near " + (pos(play, "Zoe").f_82479_ + 3) + " " + (pos(play, "Zoe").f_82481_ - 8), "zombie Far 3 -60");
        play.run("tick 25");
        assertEquals("Near", target(play, "Zoe"));
        assertEquals("Near", target(play, "Zed"));
    }

    // ==== Combat AI ====

    @Test
    void job13CoverageRegroupsAFarMemberAndSharesTargets() throws Exception {
        spawn(play, "zombie Zed 3 0", "zombie Zoe -3 3", "zombie Zack 40 0");
        lead(play, 6, 6, "Zed", "Zoe", "Zack");
        play.run("tick 40");
        // Zack starts 40 away and must be pulled back under 32 within 40 ticks.
        assertTrue(pos(play, "Zack").f_82479_ < 32, at(play, "Zack"));
        assertTrue(goals(play, "Zack", false).contains("TeamCoverage"));
        // bob is seen by the edge Zed only; Zoe, behind a wall, takes Zed's target
        play.run("block -2 64 5 -6 65 5", "login bob", "move bob -3 64 12", "tick 20");
        assertEquals("bob", target(play, "Zed"));
        assertEquals("bob", target(play, "Zoe"));
    }

    @Test
    void teamMobsTargetEnemiesButNotTeammatesOrAlliesNorWhileALookoutIsSet() throws Exception {
        // villagers: no vanilla hostility to players; the edge Zed is too far to see and report ben
        spawn(play, "villager Zed -70 0", "villager Zoe 3 3", "villager Ally 6 3");
        // Eight sticks; selecting slot 7 gives the team 8 stick, so alex and Ally join team 8,
        // which alex then allies with team 7.
        lead(play, 8, 7, "Zed", "Zoe");
        play.run("login alex", "move alex 8 64 3", "select steve7 7", "use steve7 alex", "use steve7 Ally",
                "steve7 /alliance invite alex", "alex /alliance accept steve7");
        assertTrue(play.run("look steve7 10.5 64 0.5", "key lookout", "tick 1").contains("[client] Lookout set"));
        play.run("login ben", "move ben 12 64 3", "tick 5");
        // While the lookout is set, even a plain enemy like ben is not targeted.
        assertNull(target(play, "Zoe"));
        // an order clears the lookout
        play.run("key onslaught", "tick 5");
        assertEquals("ben", target(play, "Zoe"));
        // Ally is on the allied team 8 and takes the same enemy.
        assertEquals("ben", target(play, "Ally"));
    }

    @Test
    void aMobHitByAnUnseenAttackerFleesToATeammateElseCoverElseItsLeader() throws Exception {
        spawn(play, "zombie Vic 0 18", "zombie Mate -4 22", "zombie Vic2 -15 -10", "zombie RotA 20 18", "zombie RotB 14.74 -6.08");
        lead(play, 9, 9, "Vic", "Mate", "Vic2");
        // Vic is hit by a zombie it cannot see from behind the long wall. Mate is close by, so Vic
        // flees to it first.
        play.run("block 8 64 5 8 65 31", "block -14 64 -10 -14 65 -10", "hurt RotA Vic 1", "tick 30");
        assertTrue(dist(play, "Vic", "Mate") < 1.5, at(play, "Vic"));
        // no teammate near: off to a spot the long wall hides from RotA
        Vec3 hit = pos(play, "Vic");
        // Killing Mate removes the teammate option, so Vic must look for cover next.
        play.run("kill Mate", "hurt RotA Vic 1", "hurt RotB Vic2 1", "tick 80");
        assertTrue(pos(play, "Vic").m_82554_(hit) > 5 && !mob(play, "Vic").m_142582_(mob(play, "RotA")), at(play, "Vic"));
        // Vic2's small wall hides it from RotB but leaves no cover among the searched spots
        assertTrue(dist(play, "Vic2", "steve9") < 1.5, at(play, "Vic2"));
    }
}
