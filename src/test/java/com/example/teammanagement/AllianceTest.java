/*
 * Drives alliances through chat commands run on the shared Play instance, then checks the replies
 * each player receives and the state AllianceManager reports. All tests share that instance, so
 * each test uses its own team ids to keep their alliances apart.
 */
package com.example.teammanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.item.TeamStickItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Alliances by invite, accept, leave, betray and betrayal detection, with the prestige gates. */
class AllianceTest {
    static Play play;

    @BeforeAll
    static void start() throws Exception {
        play = new Play();
        play.run("login steve op", "login alex", "login bob");
    }

    /**
     * Puts a stick for the team in slot 0, selects it and uses it on the player itself, which
     * places the player in that team. The tests then issue the team's alliance commands as that
     * player.
     */
    private static void lead(String player, int teamId) throws Exception {
        play.game.player(player).inventory.set(0, TeamStickItem.forTeam(teamId));
        play.run("select " + player + " 0", "use " + player);
    }

    /**
     * Writes the prestige straight into the player's persistent data under the key AllianceManager
     * reads, so a gate can be tried just below and above its threshold.
     */
    private static void prestige(String player, int value) {
        play.game.player(player).getPersistentData().m_128405_(AllianceManager.NBT_PRESTIGE, value);
    }

    @Test
    void playerLeadersInviteAcceptBetrayAndDetect() throws Exception {
        lead("steve", 1);
        lead("alex", 2);
        assertTrue(play.run("alex /alliance accept steve").contains("[alex] No alliance invite to accept"));
        String out = play.run("steve /alliance invite alex");
        assertTrue(out.contains("[steve] Alliance invite sent."), out);
        prestige("alex", 60);
        // 60 is refused and 100 is accepted, so the join threshold lies above 60 and no higher
        // than 100.
        assertTrue(play.run("alex /alliance accept steve").contains("No alliance invite to accept"), "below alliance_prestige_to_join");
        prestige("alex", 100);
        out = play.run("alex /alliance accept steve");
        assertTrue(out.contains("[alex] Alliance accepted.") && out.contains("[steve] Alliance joined: alex"), out);
        assertTrue(AllianceManager.isAllied(1, 2));

        assertTrue(play.run("alex /alliance betray").contains("[alex] Your team is now secretly hostile"));
        assertTrue(AllianceManager.isSecretHostile(2, 1));
        prestige("steve", 40);
        assertTrue(play.run("steve /betray_detected alex").contains("Could not accuse"), "below alliance_prestige_to_detect");
        prestige("steve", 100);
        assertTrue(play.run("steve /betray_detected alex").contains("[steve] Betrayal accusation made."));
        assertFalse(AllianceManager.isAllied(1, 2), "the betrayer is thrown out");
        // alex had 100 before the accusation, so a proven betrayal costs the betrayer 20 prestige.
        assertEquals(80, AllianceManager.getPrestige(play.game.player("alex")));
    }

    @Test
    void wrongAccusationCostsTheAccuserAndLeaveEndsTheAlliance() throws Exception {
        play.run("spawn zombie Mo 0 64 5");
        lead("bob", 3);
        // Slot 1 holds a team 4 stick that is used on the zombie Mo, making team 4 a team with no
        // player in it. lead is then called again so that slot 0 is held once more.
        play.game.player("bob").inventory.set(1, TeamStickItem.forTeam(4));
        play.run("select bob 1", "use bob Mo");
        lead("bob", 3);
        String out = play.run("bob /alliance inviteteam 4");
        assertTrue(out.contains("[bob] Alliance formed with Team 4 (auto-accepted)"), out);
        assertTrue(AllianceManager.isAllied(3, 4));
        assertTrue(play.run("bob /alliance inviteteam 4").contains("Could not invite"), "already allied");

        lead("steve", 5);
        prestige("steve", 10);
        assertTrue(play.run("steve /alliance inviteteam 3").contains("Alliance invite sent."), "a player-led team gets an invite");
        assertTrue(play.run("bob /alliance accept steve").contains("No alliance invite"), "the inviter lacks prestige");
        prestige("steve", 100);
        assertTrue(play.run("bob /alliance accept steve").contains("Alliance accepted."));
        assertTrue(play.run("steve /betray_detected bob").contains("Betrayal accusation made."));
        // steve accuses bob, who never betrayed, so steve drops from 100 to 90 and the alliance
        // stays in place.
        assertEquals(90, AllianceManager.getPrestige(play.game.player("steve")));
        assertTrue(AllianceManager.isAllied(3, 5));

        assertTrue(play.run("bob /alliance leave").contains("[bob] You left the alliance."));
        assertFalse(AllianceManager.isAllied(3, 4));
        assertTrue(play.run("bob /alliance leave").contains("Could not leave"));
    }
}
