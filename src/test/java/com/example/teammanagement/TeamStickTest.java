/*
 * Drives the Team Stick through console lines and checks team ids, roles, persistent data and the
 * messages printed to players. All three tests share one Play created once, with steve as op and
 * alex logged in, so mobs and teams made by one test stay for the others. Config limits are set
 * just before a command and put back right after it, ahead of the assertions.
 */
package com.example.teammanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.item.TeamStickItem;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Team Stick assigns entities and players; the assignment rules. */
class TeamStickTest {
    static Play play;

    @BeforeAll
    static void start() throws Exception {
        play = new Play();
        play.run("login steve op", "login alex");
    }

    /**
     * The roles and team ids are read from TeamManager by entity id, not from the entity's own
     * data.
     */
    private static TeamRole role(String name) { return TeamManager.getRole(play.game.entity(name).m_20148_()); }
    private static int team(String name) { return TeamManager.getTeamId(play.game.entity(name).m_20148_()); }

    /**
     * Slot 8 is left unused by the /teamassign sticks, which fill slots from 0, so holding a stick
     * here does not replace them.
     */
    private static void hold(String player, ItemStack stack) {
        play.game.player(player).inventory.set(8, stack);
        play.game.select(player, 8);
    }

    @Test
    void sticksFromCommandAssignMobsAndThePlayer() throws Exception {
        String out = play.run("steve /teamassign 2", "spawn zombie Zed 5 64 0", "spawn zombie Zack 6 64 2",
                "select steve 0", "use steve Zed", "use steve Zack", "use steve");
        assertTrue(out.contains("[steve] Gave 2 team sticks (teams 1-2)."), out);
        // Sticks are given in team order: slot 0 holds team 1 and slot 1 holds team 2.
        assertEquals(1, TeamStickItem.getTeam(play.game.player("steve").inventory.get(0)));
        assertEquals(2, TeamStickItem.getTeam(play.game.player("steve").inventory.get(1)));
        assertTrue(out.contains("[steve] Zed joined Team 1") && out.contains("[steve] steve joined Team 1"), out);
        // Joining also writes the team id into the entity's persistent data under tm_team_id.
        assertEquals(1, play.game.entity("Zed").getPersistentData().m_128451_("tm_team_id"));
        // auto leader and edge, then real-leader mode makes the player the leader and demotes the mob
        assertEquals(TeamRole.EDGE, role("Zack"));
        assertEquals(TeamRole.LEADER, role("steve"));
        assertEquals(TeamRole.MEMBER, role("Zed"));
        assertEquals("member", play.game.entity("Zed").getPersistentData().m_128461_("tm_role"));

        // Slot 1 is the team 2 stick, so using it on Zed moves Zed out of team 1.
        out = play.run("select steve 1", "use steve Zed");
        assertTrue(out.contains("[steve] Zed moved to Team 2"), out);
        assertEquals(2, team("Zed"));
        // Zed is alone in team 2 after the move, so it leads it.
        assertEquals(TeamRole.LEADER, role("Zed"));

        // a leader moved away hands its team to a member, and the edge stays edge (the sets' order varies: a few teams)
        for (int t = 11; t <= 16; t++) {
            play.run("spawn zombie L" + t + " 0 64 " + t, "spawn zombie E" + t + " 1 64 " + t, "spawn zombie M" + t + " 2 64 " + t);
            hold("alex", TeamStickItem.forTeam(t));
            play.run("use alex L" + t, "use alex E" + t, "use alex M" + t);
            hold("alex", TeamStickItem.forTeam(20));
            // Team 20 takes each L in turn and is never checked; it only pulls the leader out of
            // team t.
            play.run("use alex L" + t);
            assertEquals(TeamRole.LEADER, role("M" + t));
            assertEquals(TeamRole.EDGE, role("E" + t));
        }
    }

    @Test
    void commandIsCappedByConfig() throws Exception {
        TeamConfig.COMMON.maxTeamsPerCommand.set(2);
        String out = play.run("alex /teamassign 5");
        // Put back before the assertions so a failing check cannot leave the cap at 2 for later
        // tests in the shared game.
        TeamConfig.COMMON.maxTeamsPerCommand.set(16);
        assertTrue(out.contains("[alex] Gave 2 team sticks (teams 1-2)."), out);
        // Slot 2 is the first slot past the two sticks and must pass m_41619_.
        assertTrue(play.game.player("alex").inventory.get(2).m_41619_());
        play.run("alex /teamassign 0");
        // The /teamassign 0 must leave that same slot passing m_41619_ as well.
        assertTrue(play.game.player("alex").inventory.get(2).m_41619_(), "no stick for 0 teams");
    }

    @Test
    void fullTeamAndStickWithoutTeamAreRefused() throws Exception {
        play.run("spawn villager Vic 0 64 9", "spawn villager Val 1 64 9");
        // With room for one, the first use fills team 5 and the second is refused.
        TeamConfig.COMMON.maxTeamSize.set(1);
        hold("alex", TeamStickItem.forTeam(5));
        String out = play.run("use alex Vic", "use alex Val");
        // Reset before the assertions for the same reason as the cap above.
        TeamConfig.COMMON.maxTeamSize.set(32);
        assertTrue(out.contains("[alex] Vic joined Team 5") && out.contains("[alex] Team 5 is full"), out);
        // A refused mob keeps team id 0, the value reported for no team.
        assertEquals(0, team("Val"));

        // A stick built without forTeam carries no team number, so it is refused before anything
        // is written.
        hold("alex", new ItemStack(TeamManagementMod.TEAM_STICK.get()));
        out = play.run("use alex Val");
        assertTrue(out.contains("[alex] This stick has no team"), out);
        // Val's persistent data must still fail m_128441_ for tm_team_id.
        assertFalse(play.game.entity("Val").getPersistentData().m_128441_("tm_team_id"));
    }
}
