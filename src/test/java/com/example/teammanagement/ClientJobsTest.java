/*
 * Plays client key presses, renders and screen clicks on the shared Play instance. It checks both
 * the server state (TeamOrders, LookoutManager, TeamManager, AllianceManager) and the text each
 * player or the client receives. Helpers put players and mobs into teams with a stick and set
 * prestige to 100, which passes every prestige gate these tests meet. Config values changed inside
 * a test are set back right after use, because every test shares one Play instance and the static
 * config.
 */
package com.example.teammanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.client.TeamScreen;
import com.example.teammanagement.client.TeamSelector;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.item.TeamStickItem;
import com.example.teammanagement.network.msg.S2CSyncTeamState;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamOrders.Order;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Played by the client (steve, an op) from the console: order keys, lookout, TAB,
 * threats shared with allies, the team screen, the HUD panel and the overhead info. Each test plays in its own
 * area with its own teams; edge reports are off so that no mob AI reports threats of its own.
 */
class ClientJobsTest {
    static Play play;

    @BeforeAll
    static void start() throws Exception {
        play = new Play();
        play.run("login steve op", "login alex", "login bob");
        TeamConfig.COMMON.edgeReportEnabled.set(false);
    }

    /** The player uses a stick of the team on each target (itself when the target is its own name). */
    private static void assign(String player, int teamId, String... targets) throws Exception {
        // Slot 8 holds the stick only while it is used on the targets, and is reset after the last
        // one.
        play.game.player(player).inventory.set(8, TeamStickItem.forTeam(teamId));
        play.game.select(player, 8);
        for (String t : targets) play.run(t.equals(player) ? "use " + player : "use " + player + " " + t);
        play.game.player(player).inventory.set(8, ItemStack.f_41583_);
    }

    private static UUID id(String name) { return play.game.entity(name).m_20148_(); }

    private static void prestige(String player) {
        play.game.player(player).getPersistentData().m_128405_(AllianceManager.NBT_PRESTIGE, 100);
    }

    /**
     * Turns a position into the block that contains it, so a marker at 600.5, 64.5, 8.5 compares
     * equal to BlockPos 600, 64, 8.
     */
    private static BlockPos block(Vec3 p) { return BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_); }

    @Test
    void orderKeysSetTheTeamsOrderAndEveryPlayerOfTheTeamGetsTheConfirmation() throws Exception {
        // Team 71 gets alex, then steve, then the zombie O7. steve is the last player assigned, so
        // his keys act on team 71. bob alone forms team 72 and is invited as an ally.
        play.run("move steve 300.5 64 0.5", "move alex 302 64 0", "move bob 305 64 0", "spawn zombie O7 301 64 3");
        assign("steve", 71, "alex", "steve", "O7");
        assign("bob", 72, "bob");
        play.run("steve /alliance invite bob", "bob /alliance accept steve", "tick 40");
        // The threat point lies 20 blocks toward negative z from the players, which the allied
        // report later shows as N (20m).
        TeamOrders.reportThreat(71, new Vec3(300, 64, -20), "Raider", play.game.level.m_46467_(), null);
        StringBuilder all = new StringBuilder();
        // Each row holds the key name, the Order constant it must set, and the text the client
        // must show for it.
        String[][] keys = {{"retreat", "RETREAT", "RETREAT"}, {"march", "MARCH", "March!"},
                {"onslaught", "ONSLAUGHT", "Onslaught!"}, {"ambush", "AMBUSH", "Ambush"}};
        for (String[] k : keys) {
            String out = play.run("key " + k[0], "tick");
            all.append(out);
            assertEquals(Order.valueOf(k[1]), TeamOrders.getOrder(71), k[0]);
            assertTrue(out.contains("[client] " + k[2]), out);
            assertTrue(out.contains("[alex] received S2CShowOrderHud"), "alex is in team 71: " + out);
            assertFalse(out.contains("[bob] received S2CShowOrderHud"), "bob is not: " + out);
            if (k[0].equals("retreat")) assertEquals(id("steve"), TeamOrders.getRetreatTarget(71));
            if (k[0].equals("march")) assertEquals(id("steve"), TeamOrders.getMarchCommander(71));
        }
        // The output of all four keys is gathered in one buffer, so the allied report is found
        // whichever key passes it on to bob.
        assertTrue(all.toString().contains("[bob] §6[Allied] Threat N (20m): Raider"), "the allied leader hears the threat the order acts on: " + all);
        // With orders_hud_enabled off, the key still sets the order, but neither the client text
        // nor any HUD packet appears. The flag is restored before the asserts, so a failure cannot
        // leave it off for later tests.
        TeamConfig.COMMON.ordersHudEnabled.set(false);
        String out = play.run("key retreat", "tick");
        TeamConfig.COMMON.ordersHudEnabled.set(true);
        assertEquals(Order.RETREAT, TeamOrders.getOrder(71));
        assertFalse(out.contains("[client]") || out.contains("received S2CShowOrderHud"), "orders_hud_enabled is off: " + out);
    }

    @Test
    void keysOfAPlayerWhoLeadsNoTeamChangeNothing() throws Exception {
        play.run("move steve 1400.5 64 0.5", "move alex 1402 64 0", "block 1400 64 8", "look steve 1400.5 64.5 8.5");
        // steve is left a plain member of team 111, so every order key below is pressed by a
        // player who does not lead.
        assign("steve", 111, "steve", "alex");
        assertEquals(id("alex"), TeamManager.getLeaderUUID(111), "the player assigned last leads");
        play.run("tick 40");
        String out = play.run("key onslaught", "key retreat", "key ambush", "key march", "key lookout", "tick");
        assertEquals(Order.NONE, TeamOrders.getOrder(111));
        // Having no lookout and no threat shows the lookout and ambush keys were refused too, as
        // ambush otherwise records a threat.
        assertNull(LookoutManager.get(111));
        assertNull(TeamOrders.getLastThreat(111));
        assertFalse(out.contains("[client]") || out.contains("received S2CShowOrderHud"), out);
    }

    @Test
    void lookoutKeyMarksTheLookedAtBlockAndItsBeamShowsToThatTeamOnly() throws Exception {
        // steve looks at the centre of block 600, 64, 8, which is where the lookout key must place
        // its marker.
        play.run("move steve 600.5 64 0.5", "move alex 602 64 0", "move bob 604 64 0", "block 600 64 8", "look steve 600.5 64.5 8.5");
        assign("steve", 81, "alex", "steve");
        assign("bob", 82, "bob");
        String out = play.run("tick 40", "key lookout", "tick");
        assertTrue(out.contains("[client] Lookout set") && out.contains("[alex] received S2CShowOrderHud"), out);
        assertFalse(out.contains("[bob] received S2CShowOrderHud"), out);
        LookoutManager.LookoutOrder lookout = LookoutManager.get(81);
        assertEquals(new BlockPos(600, 64, 8), block(lookout.pos));
        assertEquals(id("steve"), lookout.commanderUUID);
        // Particles seen earlier are cleared so that only the ten ticks after the lookout count.
        for (String p : new String[] {"steve", "alex", "bob"}) play.game.player(p).particlesSeen.clear();
        play.run("tick 10");
        ServerPlayer steve = play.game.player("steve");
        assertTrue(steve.particlesSeen.stream().anyMatch(s -> s.startsWith("end_rod 600.5")), steve.particlesSeen.toString());
        // Equal lists show the beam reaches every member of team 81 alike.
        assertEquals(steve.particlesSeen, play.game.player("alex").particlesSeen);
        assertTrue(play.game.player("bob").particlesSeen.isEmpty(), "bob is in team 82");
        TeamConfig.COMMON.ordersHudEnabled.set(false);
        out = play.run("key lookout", "tick");
        TeamConfig.COMMON.ordersHudEnabled.set(true);
        assertFalse(out.contains("[client]") || out.contains("received S2CShowOrderHud"), "orders_hud_enabled is off: " + out);
    }

    @Test
    void controllableTeamsReachTheClientAndTabCommandsAnAlliedMobLedTeam() throws Exception {
        play.run("move steve 900.5 64 0.5", "spawn zombie M1 903 64 0", "spawn zombie M2 904 64 0");
        assign("steve", 91, "steve");
        // M1 and M2 form team 92 with no player in it, and steve can command it once the alliance
        // with his team 91 exists.
        assign("steve", 92, "M1", "M2");
        prestige("steve");
        assertTrue(play.run("steve /alliance inviteteam 92").contains("[steve] Alliance invite sent."));
        play.run("tick 40");
        assertEquals(2, TeamSelector.getTeamCount());
        assertEquals(91, TeamSelector.getSelectedTeamId());
        // The message names the selected team and its place, 2 of 2. A second press wraps back to
        // 1 of 2.
        assertTrue(play.run("key cycle_team", "tick").contains("[client] Commanding Team 92 (2/2)"));
        play.run("key retreat", "tick");
        assertEquals(Order.RETREAT, TeamOrders.getOrder(92));
        assertEquals(id("steve"), TeamOrders.getRetreatTarget(92));
        // The retreat goes only to the selected team, while steve's own team 91 keeps no order.
        assertEquals(Order.NONE, TeamOrders.getOrder(91));
        assertTrue(play.run("key cycle_team", "tick").contains("[client] Commanding Team 91 (1/2)"));
    }

    @Test
    void ambushWithoutAThreatMarksTheLookedAtBlockAndTheThreatReachesTheAllyAndItsLeader() throws Exception {
        // alex stands at z 30.5 and the marked block's centre at z 10.5, so the allied report puts
        // the ambush point 20 blocks away to the N.
        play.run("move steve 500.5 64 0.5", "move alex 500.5 64 30.5", "block 500 64 10", "look steve 500.5 64.5 10.5");
        assign("steve", 101, "steve");
        assign("alex", 102, "alex");
        prestige("steve");
        prestige("alex");
        play.run("steve /alliance invite alex", "alex /alliance accept steve");
        assertTrue(AllianceManager.isAllied(101, 102));
        String out = play.run("tick 40", "key ambush", "tick");
        assertEquals(Order.AMBUSH, TeamOrders.getOrder(101));
        TeamOrders.ThreatInfo threat = TeamOrders.getLastThreat(101);
        assertEquals("Ambush Position", threat.name);
        assertEquals(new BlockPos(500, 64, 10), block(threat.pos));
        // The allied team 102 gets an equal threat record, not just a chat line.
        assertEquals(threat, TeamOrders.getLastThreat(102), "shared with the allied team");
        assertTrue(out.contains("[client] Ambush"), out);
        assertTrue(out.contains("[alex] §6[Allied] Threat N (20m): Ambush Position"), out);
    }

    @Test
    void teamScreenShowsTheSyncedTeamsRenamesAndChangesRolesForAnOp() throws Exception {
        play.run("move steve 1000.5 64 0.5", "spawn zombie S1 1003 64 0", "spawn zombie S2 1004 64 0");
        assign("steve", 1, "steve", "S1", "S2");
        play.run("steve /team gui", "tick");
        assertInstanceOf(TeamScreen.class, Minecraft.m_91087_().f_91080_);
        String out = play.run("render");
        assertTrue(out.contains("text \"#1 Team 1\"") && out.contains("text \"S1  20/20 HP\""), out);
        assertTrue(out.contains("text \"LEADER\"") && out.contains("text \"EDGE\"") && out.contains("text \"MEMBER\""), out);
        play.run("type 1 Wolves", "click 1", "tick");
        assertEquals("Wolves", play.game.entity("S2").getPersistentData().m_128461_("tm_team_name"));
        // One click on S2's role button makes S2 leader and drops steve to MEMBER, so the lead
        // moves and is not shared.
        play.run("click " + PlainPlayerScreenTest.roleButton("S2"), "tick");
        assertEquals(id("S2"), TeamManager.getLeaderUUID(1));
        assertEquals(TeamRole.MEMBER, TeamManager.getRole(id("steve")));
        // The cap is lowered to 1 only for this click and set back to 8 right after.
        TeamConfig.COMMON.edgeCapPerTeam.set(1);
        play.run("click " + PlainPlayerScreenTest.roleButton("S2"), "tick");
        TeamConfig.COMMON.edgeCapPerTeam.set(8);
        assertEquals(id("S2"), TeamManager.getLeaderUUID(1), "LEADER to EDGE past the edge cap is refused whole");
        out = play.run("render");
        assertTrue(out.contains("text \"#1 Wolves\""), out);
        // Done comes after one first button, then one button per synced team and one per member of
        // that team. With a single synced team of three members this gives 1 + 4 = 5.
        int buttons = 1 + S2CSyncTeamState.clientState.teams.stream().mapToInt(t -> 1 + t.members.size()).sum();
        play.run("click " + buttons);
        assertNull(Minecraft.m_91087_().f_91080_, "Done closes the screen");
    }

    @Test
    void aDemotedLeaderHandsTheLeadToAMemberAndAnOnlyMemberLeadsOnAsNoEdge() throws Exception {
        // the sets' order varies: a few teams
        for (int t = 121; t <= 126; t++) {
            // Each team is filled with L, E and M in that order, then L is demoted to EDGE by a
            // call with no sending player. The lead must pass to M, not to E.
            play.run("spawn zombie L" + t + " 1100 64 " + t, "spawn zombie E" + t + " 1101 64 " + t, "spawn zombie M" + t + " 1102 64 " + t);
            assign("steve", t, "L" + t, "E" + t, "M" + t);
            assertTrue(TeamManager.changeRole(null, id("L" + t), t, TeamRole.EDGE));
            assertEquals(id("M" + t), TeamManager.getLeaderUUID(t));
            assertEquals(TeamRole.EDGE, TeamManager.getRole(id("L" + t)));
        }
        play.run("spawn zombie Solo 1100 64 130", "spawn zombie Next 1101 64 130");
        assign("steve", 127, "Solo");
        // Solo is the team's only member when demoted, so it keeps the lead. Next joins later and
        // is given the EDGE role.
        TeamManager.changeRole(null, id("Solo"), 127, TeamRole.EDGE);
        assign("steve", 127, "Next");
        assertEquals(id("Solo"), TeamManager.getLeaderUUID(127));
        assertEquals(TeamRole.EDGE, TeamManager.getRole(id("Next")), "the leader is not the team's edge");
    }

    @Test
    void hudPanelListsThePlayersTeamAfterHAtTheConfiguredPosition() throws Exception {
        play.run("move steve 700.5 64 0.5", "spawn zombie H1 703 64 0", "spawn zombie H2 704 64 0");
        assign("steve", 181, "steve", "H1", "H2");
        assertFalse(play.run("tick 40", "render").contains("Team 181"), "the panel is off until H");
        // The position is set before the key, so the first render already uses TOP_RIGHT. There
        // the team line starts at 310,15 and the player's head sits below it at 310,35.
        TeamConfig.COMMON.hudPosition.set("TOP_RIGHT");
        String out = play.run("key toggle_team_hud", "tick 40", "render");
        assertTrue(out.contains("text \"Team 181 [3/32]\" at 310,15"), out);
        // [3/32] counts the three members steve, H1 and H2. At the starting frame rate a zombie
        // row is a green square, not its head item.
        assertTrue(out.contains("color #ff00aa00") && !out.contains("item.minecraft.zombie_head"), "below 80 fps a zombie is a green square: " + out);
        out = play.run("fps 120", "tick 40", "render");
        play.run("fps 60");
        assertTrue(out.contains("item 1 item.minecraft.zombie_head at 310,"), "its icon item above 90 fps: " + out);
        assertTrue(out.contains("blit minecraft:textures/entity/player/wide/steve.png at 310,35"), "the player's head: " + out);
        for (String icon : new String[] {"\u265b", "\ud80c\udc80", "\ud800\udc2a"}) assertTrue(out.contains("text \"" + icon + "\""), icon);
        TeamConfig.COMMON.hudPosition.set("BOTTOM_LEFT");
        assertTrue(play.run("render").contains("text \"Team 181 [3/32]\" at 3,165"));
        TeamConfig.COMMON.hudPosition.set("TOP_LEFT");
        // TOP_LEFT is set again, and a second press of H hides the panel.
        assertFalse(play.run("key toggle_team_hud", "tick", "render").contains("Team 181"));
    }

    /**
     * Captures the text and then the x, y and z of each world-space text line in a rendered frame.
     */
    private static final Pattern WORLD_TEXT = Pattern.compile("world text \"(.*)\" at (\\S+),(\\S+),(\\S+) ");

    /** The overhead lines drawn over the entity in this frame. */
    private static String overhead(String frame, String name) {
        Entity e = play.game.entity(name);
        StringBuilder found = new StringBuilder();
        Matcher m = WORLD_TEXT.matcher(frame);
        while (m.find()) {
            // A line belongs to the entity when its x is within 1.5 and its z within 0.5 of the
            // entity's. y is not compared, so any height over the entity matches.
            if (Math.abs(Double.parseDouble(m.group(2)) - e.m_20185_()) < 1.5 && Math.abs(Double.parseDouble(m.group(4)) - e.m_20189_()) < 0.5) {
                found.append(m.group(1)).append(' ');
            }
        }
        // Matches are joined with spaces, so role and task come out as one string such as §eEDGE
        // §7MARCH, or as empty when none matched.
        return found.toString().strip();
    }

    @Test
    void overheadInfoShowsRoleAndTaskOverTeamAndAlliedMobsPerMode() throws Exception {
        // V1 to V4 stand 15 blocks from steve on four sides, so the x and z match cannot mix up
        // their overhead lines.
        play.run("move steve 800.5 64 0.5", "spawn zombie V1 800 64 15", "spawn zombie V2 815 64 0", "spawn zombie V3 800 64 -15",
                "spawn zombie V4 785 64 0", "spawn zombie V5 805 64 5");
        // Team 191 holds steve, V1 and V5. V2 alone is team 192, allied below. V3 alone is team
        // 193, and V4 has no team.
        assign("steve", 191, "steve", "V1", "V5");
        assign("steve", 192, "V2");
        assign("steve", 193, "V3");
        prestige("steve");
        // march is pressed for team 191 only, so its edge V1 shows MARCH while the allied leader
        // V2 shows Hold.
        String frame = play.run("steve /alliance inviteteam 192", "tick 40", "key march", "tick", "render");
        assertEquals("", overhead(frame, "V1"), "TOGGLE mode starts hidden");
        // V5 is moved to z 40.5, 40 blocks from steve, just before the render, which puts it past
        // team_info_overlay_range.
        frame = play.run("key toggle_overhead_info", "tick", "move V5 800.5 64 40.5", "render");
        assertEquals("§eEDGE §7MARCH", overhead(frame, "V1"));
        assertEquals("§eLEADER §7Hold", overhead(frame, "V2"), "allied team");
        assertEquals("", overhead(frame, "V3"), "other team");
        assertEquals("", overhead(frame, "V4"), "no team");
        assertEquals("", overhead(frame, "V5"), "beyond team_info_overlay_range");
        // DISABLED draws no world text at all. ALWAYS_ON then keeps the line shown even after the
        // O key, and TOGGLE is restored for later tests.
        TeamConfig.COMMON.teamInfoOverlayMode.set("DISABLED");
        assertFalse(play.run("render").contains("world text"));
        TeamConfig.COMMON.teamInfoOverlayMode.set("ALWAYS_ON");
        assertEquals("§eLEADER §7Hold", overhead(play.run("key toggle_overhead_info", "tick", "render"), "V2"), "O does not hide it");
        TeamConfig.COMMON.teamInfoOverlayMode.set("TOGGLE");
    }
}
