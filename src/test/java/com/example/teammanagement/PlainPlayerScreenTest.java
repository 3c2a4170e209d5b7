package com.example.teammanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.network.msg.S2CSyncTeamState;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import org.junit.jupiter.api.Test;

/** Rights on the team screen, with a client player who is not an op: no renaming, role changes only as the leader. */
class PlainPlayerScreenTest {
    /**
     * Reads the role from TeamManager, the server-side state, not from what the screen shows.
     */
    private static TeamRole role(Play play, String name) { return TeamManager.getRole(play.game.entity(name).m_20148_()); }

    /** The role button of the member on the open team screen (counted from 1, after the first team's Rename). */
    static int roleButton(String member) {
        // Button 1 is the first team's Rename, so members count from 2. A name not in the team
        // gives indexOf -1, and 2 + -1 = 1 clicks Rename.
        return 2 + S2CSyncTeamState.clientState.teams.get(0).members.stream().map(m -> m.name).toList().indexOf(member);
    }

    @Test
    void aPlainPlayerCannotRenameAndChangesRolesOnlyWhileLeadingTheTeam() throws Exception {
        Play play = new Play();
        play.run("login alex", "alex /teamassign 1", "spawn zombie P1 3 64 0", "spawn zombie P2 4 64 0",
                "select alex 0", "use alex", "use alex P1", "use alex P2", "alex /team gui", "tick");
        assertEquals(TeamRole.EDGE, role(play, "P1"));
        // As a non-op, typing and clicking Rename must change neither the screen text nor the
        // entity's saved tm_team_name.
        String out = play.run("type 1 Foxes", "click 1", "tick", "render");
        assertTrue(out.contains("text \"#1 Team 1\""), "not renamed: " + out);
        assertEquals("Team 1", play.game.entity("P1").getPersistentData().m_128461_("tm_team_name"));

        // alex leads at this point, so promoting P2 goes through and demotes alex to MEMBER.
        play.run("click " + roleButton("P2"), "tick");
        assertEquals(TeamRole.LEADER, role(play, "P2"), "the leader may change roles");
        assertEquals(TeamRole.MEMBER, role(play, "alex"));
        assertTrue(play.run("render").contains("text \"LEADER\" at"));

        // alex is now a plain member, so this click must leave P1 as EDGE.
        play.run("click " + roleButton("P1"), "tick");
        assertEquals(TeamRole.EDGE, role(play, "P1"), "a plain member may not");
    }
}
