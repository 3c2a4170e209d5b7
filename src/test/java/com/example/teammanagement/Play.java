package com.example.teammanagement;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Game;

/** Plays console verbs in a stand-in game and keeps what it printed. */
public class Play {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    public final Game game;

    public Play() throws Exception {
        this(Files.createTempDirectory("tm-game"));
    }

    public Play(Path dir) throws Exception {
        // Replaces System.out for the whole JVM. Only the most recently created Play collects what
        // the game prints.
        System.setOut(new PrintStream(out, true));
        game = new Game(dir);
    }

    /** Runs the lines and returns what they printed. */
    public String run(String... lines) throws Exception {
        // Cleared first so each call returns only the output of its own lines.
        out.reset();
        for (String line : lines) game.run(line);
        return out.toString();
    }
}
