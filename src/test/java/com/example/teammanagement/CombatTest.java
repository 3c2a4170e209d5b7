/*
 * Checks the combat rules that team membership and alliances impose. These cover which blows land,
 * how an edge on lookout reacts to outsiders, and who replaces a dead leader or edge. They also
 * cover which targets mobs refuse and the glow shown while a team stick is held. Mobs are spawned,
 * hurt and killed through Play commands, and each test uses its own team ids and spawn area on the
 * shared instance.
 */
package com.example.teammanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.item.TeamStickItem;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Damage gate, deaths, targeting gate and glow. */
class CombatTest {
    static Play play;

    @BeforeAll
    static void start() throws Exception {
        play = new Play();
        play.run("login steve op", "login alex");
    }

    private static void assign(String player, int teamId, String... targets) throws Exception {
        play.game.player(player).inventory.set(8, TeamStickItem.forTeam(teamId));
        play.game.select(player, 8);
        for (String t : targets) play.run(t.equals(player) ? "use " + player : "use " + player + " " + t);
        play.game.player(player).inventory.set(8, ItemStack.f_41583_);
    }

    private static float hp(String name) { return play.game.living(name).m_21223_(); }
    private static UUID id(String name) { return play.game.entity(name).m_20148_(); }

    @Test
    void damageGateFollowsTeamsAlliancesAndConfig() throws Exception {
        play.run("spawn zombie A1 0 64 20", "spawn zombie A2 1 64 20", "spawn zombie B1 2 64 20", "spawn zombie C1 3 64 20");
        assign("alex", 11, "A1", "A2");
        assign("alex", 12, "B1");
        assign("alex", 13, "C1");
        // A2 hitting its teammate A1 for 3 is held back, so A1 stays at 20. With allowFriendlyFire
        // on, the same blow takes A1 to 17.
        play.run("hurt A2 A1 3");
        assertEquals(20, hp("A1"));
        TeamConfig.COMMON.allowFriendlyFire.set(true);
        play.run("hurt A2 A1 3");
        TeamConfig.COMMON.allowFriendlyFire.set(false);
        assertEquals(17, hp("A1"));

        // B1 belongs to the unallied team 12, so its blow of 2 lands and takes A1 from 17 to 15.
        play.run("hurt B1 A1 2");
        assertEquals(15, hp("A1"));
        assign("steve", 12, "steve");
        assign("alex", 11, "alex");
        // The invite to team 13, which has no player, is enough for C1's blow on A1 to be held
        // back below.
        String out = play.run("alex /alliance inviteteam 13");
        assertTrue(out.contains("[alex] Alliance invite sent."), out);
        play.run("hurt C1 A1 2");
        assertEquals(15, hp("A1"));
        // The betrayal works one way only: A1's hit of 2 brings C1 from 20 to 18, while A1 stays
        // at 15.
        assertTrue(play.run("alex /alliance betray").contains("secretly hostile"));
        play.run("hurt A1 C1 2", "hurt C1 A1 2");
        assertEquals(18, hp("C1"), "the betrayer's blows go through");
        assertEquals(15, hp("A1"), "the betrayed team is still held back");
    }

    @Test
    void edgeOnLookoutHitByOutsiderRaisesEmergency() throws Exception {
        play.run("spawn zombie E1 0 64 30", "spawn zombie E2 1 64 30", "spawn skeleton Foe 5 64 30");
        assign("alex", 21, "E1", "E2", "alex");
        assertEquals(TeamRole.EDGE, TeamManager.getRole(id("E2")));
        // E2 claims the team 21 lookout, making it the edge on lookout that the hits below are
        // aimed at.
        LookoutManager.set(21, new Vec3(0, 64, 40), 0, id("alex"), 21);
        assertTrue(LookoutManager.attemptClaim(21, id("E2")));
        play.run("hurt E1 E2 1");
        assertFalse(play.game.entity("E2").getPersistentData().m_128471_("tm_edge_emergency"));
        // an ally that secretly betrayed is no ally to the edge
        play.run("spawn skeleton Foe2 7 64 30");
        assign("steve", 22, "steve", "Foe2");
        // steve and Foe2 form team 22 and ally with alex's team, then steve betrays, so Foe2's hit
        // counts as an outsider's.
        play.run("alex /alliance invite steve", "steve /alliance accept alex", "steve /alliance betray", "hurt Foe2 E2 1");
        assertTrue(play.game.entity("E2").getPersistentData().m_128471_("tm_edge_emergency"));
        // The stored x is the attacker's, since Foe2 stands at x 7. Foe at x 5 then hits and
        // overwrites it with 5.0, so the latest attacker's position is kept.
        assertEquals(7.0, play.game.entity("E2").getPersistentData().m_128459_("tm_edge_emergency_x"));
        play.run("hurt Foe E2 1");
        assertTrue(play.game.entity("E2").getPersistentData().m_128471_("tm_edge_emergency"));
        assertEquals(5.0, play.game.entity("E2").getPersistentData().m_128459_("tm_edge_emergency_x"));

        // Killing the edge clears team 21's lookout within one tick and sends alex, its commander,
        // a HUD update.
        String out = play.run("kill E2", "tick 1");
        assertNull(LookoutManager.get(21));
        assertTrue(out.contains("[alex] received S2CShowOrderHud"), out);
    }

    @Test
    void deadLeaderAndEdgeAreReplacedAndPlayerRejoins() throws Exception {
        play.run("spawn zombie D1 0 64 40", "spawn zombie D2 1 64 40", "spawn zombie D3 2 64 40", "spawn zombie D4 3 64 40");
        assign("alex", 31, "D1", "D2", "D3", "D4");
        assertEquals(id("D1"), TeamManager.getLeaderUUID(31));
        assertEquals(TeamRole.EDGE, TeamManager.getRole(id("D2")));
        play.run("kill D1");
        UUID leader = TeamManager.getLeaderUUID(31);
        assertTrue(leader != null && !leader.equals(id("D2")), "a member, not the edge, takes over");
        // With D2 dead, exactly one of the two remaining members, D3 and D4, is made the new edge.
        play.run("kill D2");
        long edges = Stream.of("D3", "D4").filter(n -> TeamManager.getRole(id(n)) == TeamRole.EDGE).count();
        assertEquals(1, edges);

        assign("steve", 32, "steve");
        assertEquals(id("steve"), TeamManager.getLeaderUUID(32));
        String out = play.run("kill steve");
        assertEquals(20, hp("steve"));
        assertEquals(32, TeamManager.getTeamId(id("steve")));
        assertEquals(id("steve"), TeamManager.getLeaderUUID(32), "a dead leader comes back as leader: " + out);
        // without real-leader mode a player who is not op leads again too
        TeamConfig.COMMON.realLeaderMode.set(false);
        play.run("spawn zombie D5 4 64 40");
        assign("alex", 33, "alex", "D5");
        play.run("kill alex");
        // realLeaderMode is set back to true before the assert, so a failure cannot leave it off
        // for the remaining tests.
        TeamConfig.COMMON.realLeaderMode.set(true);
        assertEquals(id("alex"), TeamManager.getLeaderUUID(33));
    }

    @Test
    void mobsDoNotTargetTeammatesOrAllies() throws Exception {
        play.run("login tom", "spawn zombie T1 0 64 60", "spawn zombie T2 0 64 62", "move tom 2 64 60");
        assign("tom", 41, "T1", "tom");
        Mob t1 = (Mob) play.game.entity("T1");
        LivingEntity tom = play.game.living("tom");
        // T1 is asked to target its teammate tom and refuses at once. After 40 ticks of AI it
        // still has no target.
        t1.m_6710_(tom);
        assertNull(t1.m_5448_());
        play.run("tick 40");
        assertNull(t1.m_5448_(), "a teammate is never targeted");
        Mob t2 = (Mob) play.game.entity("T2");
        // T2, not yet in any team, picks tom by itself during those ticks.
        assertEquals(tom, t2.m_5448_(), "an outsider zombie targets the player");
        // T2's target is cleared before it joins team 42 and the alliance, so the asserts below
        // only see targets refused after that point.
        t2.m_6710_(null);
        assign("tom", 42, "T2");
        assertTrue(play.run("tom /alliance inviteteam 42").contains("Alliance invite sent."));
        t2.m_6710_(tom);
        assertNull(t2.m_5448_(), "an ally is not targeted");
        // tom's team 41 holds T1, so T1 is an ally of T2 too and is refused as well.
        t2.m_6710_(t1);
        assertNull(t2.m_5448_());
    }

    @Test
    void holdingAStickMakesTeamMobsGlowInTheirColourUntilPutAway() throws Exception {
        play.run("spawn zombie G1 0 64 80", "spawn zombie G2 30 64 80", "move alex 0 64 82");
        Scoreboard sb = play.game.level.m_6188_();
        PlayerTeam guards = sb.m_83492_("guards");
        // G1 is first put in a scoreboard team of its own, so the test can check that it returns
        // there after its glow team.
        sb.m_6546_(play.game.entity("G1").m_20149_(), guards);
        assign("alex", 51, "G1");
        // The held stick is for team 1, not 51, yet G1 of team 51 glows in team 51's colour.
        play.game.player("alex").inventory.set(7, TeamStickItem.forTeam(1));
        play.run("select alex 7", "tick 2");
        LivingEntity g1 = play.game.living("G1");
        assertTrue(g1.m_21023_(MobEffects.f_19619_));
        assertFalse(play.game.living("G2").m_21023_(MobEffects.f_19619_), "not in a team");
        PlayerTeam glow = sb.m_83500_(g1.m_20149_());
        assertEquals("tm_glow_51", glow.m_5758_());
        assertEquals(ChatFormatting.DARK_AQUA, glow.m_7414_(), "team 51's colour");
        play.run("select alex 0", "tick 40");
        assertEquals(guards, sb.m_83500_(g1.m_20149_()));
        assertFalse(g1.m_21023_(MobEffects.f_19619_));
        // a mob gone before its glow ends leaves the glow team for its own all the same
        play.run("select alex 7", "tick 2", "kill G1", "select alex 0", "tick 40");
        assertEquals(guards, sb.m_83500_(g1.m_20149_()));
    }
}
