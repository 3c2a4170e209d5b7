/*
 * Checks the op-only /team maintenance commands. A leader or edge is discarded from the world,
 * then repair leaders, repair edges, purge and clear must fix the team records and report their
 * counts.
 */
package com.example.teammanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.item.TeamStickItem;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Purge, repair leaders and edges, clear; ops only. */
class MaintenanceTest {
    static Play play;

    @BeforeAll
    static void start() throws Exception {
        play = new Play();
        play.run("login steve op", "login alex");
    }

    /**
     * Every mob is spawned at 0 64 0 and put in the team with alex's stick from slot 0.
     */
    private static void assign(int teamId, String... mobs) throws Exception {
        play.game.player("alex").inventory.set(0, TeamStickItem.forTeam(teamId));
        play.run("select alex 0");
        for (String m : mobs) play.run("spawn zombie " + m + " 0 64 0", "use alex " + m);
    }

    @Test
    void maintenanceCommandsReportWhatTheyFixed() throws Exception {
        // alex is not an op, and for him the command is reported as unknown rather than refused.
        assertTrue(play.run("alex /team purge").contains("Unknown or incomplete command"), "ops only");
        assign(7, "L7", "E7");
        assertEquals(TeamRole.LEADER, TeamManager.getRole(play.game.entity("L7").m_20148_()));
        // L7 is discarded, not killed, so team 7 still names it as leader until the repair.
        play.game.entity("L7").discard();
        String out = play.run("steve /team repair leaders 7");
        assertTrue(out.contains("[steve] Repaired 1 leaders."), out);
        assertEquals(play.game.entity("E7").m_20148_(), TeamManager.getLeaderUUID(7));
        assign(9, "L9", "E9", "M9");
        assertEquals(TeamRole.EDGE, TeamManager.getRole(play.game.entity("E9").m_20148_()));
        play.game.entity("E9").discard();
        assertTrue(play.run("steve /team repair edges 9").contains("[steve] Assigned 1 edges."));
        assertEquals(TeamRole.EDGE, TeamManager.getRole(play.game.entity("M9").m_20148_()));
        // A second run finds nothing to assign once an edge is present.
        assertTrue(play.run("steve /team repair edges 9").contains("Assigned 0 edges."));

        assign(8, "A8", "B8");
        UUID b8 = play.game.entity("B8").m_20148_();
        play.game.entity("B8").discard();
        out = play.run("console /team purge");
        assertTrue(out.contains("[console] Purged 2 stale team entries."), "B8 was a member and the edge: " + out);
        assertEquals(0, TeamManager.getTeamId(b8));

        // Four entities are still in teams at this point: E7, L9, M9 and A8. L7, E9 and B8 were
        // discarded.
        out = play.run("steve /team clear true");
        assertTrue(out.contains("[steve] Cleared all teams (4 entities wiped)."), out);
        assertEquals(0, TeamManager.getTeamId(play.game.entity("A8").m_20148_()));
        // clear removes the tm_team_id key itself rather than leaving a zero behind.
        assertFalse(play.game.entity("A8").getPersistentData().m_128441_("tm_team_id"));
    }
}
