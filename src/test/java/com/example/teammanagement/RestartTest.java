package com.example.teammanagement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2 and the alliances' SavedData: teams and alliances come back in a second start, in a new JVM, on the saved world. */
class RestartTest {
    @TempDir
    Path dir;

    private String play(String session) throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.Game", dir.toString()).redirectErrorStream(true).start();
        p.getOutputStream().write(session.getBytes());
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    void teamsAndAlliancesSurviveARestart() throws Exception {
        play("""
                login steve op
                steve /teamassign 2
                spawn zombie Zed 5 64 0
                spawn zombie Zack 6 64 0
                spawn skeleton Bones 9 64 0
                use steve Zed
                use steve Zack
                use steve
                select steve 1
                use steve Bones
                steve /alliance inviteteam 2
                stop
                """);
        assertTrue(Files.exists(dir.resolve("world/data/tm_alliances.dat")));
        String out = play("""
                login steve
                list
                hurt Zack Zed 5
                hurt Bones Zed 5
                list
                steve /alliance leave
                """);
        assertTrue(out.contains("Zed zombie (5.0, 64.0, 0.0) hp 20.0/20.0"), out);
        assertTrue(out.contains("tm_team_id: 1"), out);
        assertTrue(out.contains("[steve] You left the alliance."), "steve leads team 1 again, allied with team 2: " + out);
    }
}
