/*
 * Checks that saved state survives a restart and that worlds stay apart. The first test runs the
 * game twice as a child JVM on one directory, feeding each session as standard input, so the
 * second run sees only what the first wrote to disk. The second test opens two worlds one after
 * the other in this JVM, each in its own subdirectory, and checks the later one against its own
 * teams only.
 */
package com.example.teammanagement;

import static com.example.teammanagement.TeamAiTest.goals;
import static com.example.teammanagement.TeamAiTest.mob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import net.minecraft.world.entity.ai.goal.GoalSelector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Teams and alliances (the alliances' SavedData) come back in a second start, in a new JVM, on the saved world;
 * and a second world opened in the same game starts from its own state.
 */
class RestartTest {
    /**
     * JUnit gives each test a fresh directory; both child runs of the first test get the same
     * path, which is how the second run finds the saved world.
     */
    @TempDir
    Path dir;

    private String play(String session) throws Exception {
        // Runs the current JVM's java with the same class path and the directory as the only
        // argument; stderr is merged so errors appear in the returned text.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.Game", dir.toString()).redirectErrorStream(true).start();
        p.getOutputStream().write(session.getBytes());
        // Closing stdin ends the session; without it the child could wait for more lines and
        // readAllBytes would never return.
        p.getOutputStream().close();
        // Reading all output before waitFor keeps the child from blocking on a full output pipe.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    void teamsAndAlliancesSurviveARestart() throws Exception {
        play("""
                login steve op
                login alex
                steve /teamassign 3
                spawn zombie Zed 5 64 0
                spawn zombie Zack 6 64 0
                spawn skeleton Bones 9 64 0
                use steve Zed
                use steve Zack
                use steve
                select steve 1
                use steve Bones
                select steve 2
                use steve alex
                steve /alliance inviteteam 2
                steve /betray_detected alex
                stop
                """);
        assertTrue(Files.exists(dir.resolve("world/data/tm_alliances.dat")));
        String out = play("""
                login steve
                login alex
                spawn zombie Rot 5 64 3
                hurt Zack Zed 5
                hurt Rot Zed 5
                list
                tick 40
                key cycle_team
                tick
                steve /betray_detected alex
                steve /alliance leave
                list
                """);
        // Zed starts at 20 hp and takes two blows of 5: Zack's is cancelled, Rot's lands, so 20 -
        // 5 = 15.
        assertTrue(out.contains("Zed zombie (5.0, 64.0, 0.0) hp 15.0/20.0"), "the teammate's blow is cancelled, the outsider's lands: " + out);
        assertTrue(out.contains("[client] Commanding Team 2 (2/2)"), "the skeleton leads its allied team again: " + out);
        assertTrue(out.contains("tm_prestige: 80"), "a wrong accusation before and after: " + out);
        assertTrue(out.contains("[steve] You left the alliance."), "steve leads team 1 again, allied with team 2: " + out);
    }

    @Test
    void aWorldOpenedAfterAnotherKeepsNoneOfItsAlliancesAndTheClientFollowsTheNewWorld() throws Exception {
        Play first = new Play(dir.resolve("first"));
        first.run("login steve op", "steve /teamassign 3", "spawn zombie A 3 64 0", "spawn zombie B 20 64 0", "select steve 0", "use steve",
                "use steve A", "select steve 2", "use steve B", "steve /alliance inviteteam 3", "key toggle_team_hud", "key toggle_overhead_info",
                "tick 300", "select steve 1", "use steve", "tick 30");
        // a second world, whose clock starts again at 0, with a team 1 of its own
        Play second = new Play(dir.resolve("second"));
        // Play's constructor points System.out at its own buffer, so this text holds only the
        // second world's lines.
        String out = second.run("login alex op", "alex /teamassign 1", "spawn zombie Z 3 64 0", "spawn zombie Y 4 64 0", "select alex 0",
                "use alex", "use alex Z", "use alex Y", "tick 30", "render");
        // The 3 counts alex, Z and Y, who joined team 1 here.
        assertTrue(out.contains("text \"Team 1 [3/32]\""), "the HUD lists this world's team: " + out);
        assertTrue(out.contains("world text \"§eEDGE"), "the overhead info shows over its edge: " + out);
        assertTrue(second.run("alex /alliance leave").contains("[alex] Could not leave"), "no alliance in this world");
        String goals = goals(second, "Z", false);
        GoalSelector selector = mob(second, "Z").f_21345_;
        // Walks a copy of the m_148105_ collection so m_25363_ does not act on the collection
        // being iterated.
        new ArrayList<>(selector.m_148105_()).forEach(w -> selector.m_25363_(w.m_26015_()));
        second.run("tick 180");
        assertEquals(goals, goals(second, "Z", false), "the periodic refresh puts the goals back");
    }
}
