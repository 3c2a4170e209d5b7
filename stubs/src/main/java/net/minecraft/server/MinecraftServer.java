// Stand-in for Minecraft's MinecraftServer: the integrated server with its overworld, players, scoreboard and tick count (the real game provides this class).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class MinecraftServer {
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Scoreboard scoreboard = new Scoreboard();
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.overworld = new ServerLevel(this, Level.f_46428_, worldFolder.resolve("data"));
    }

    public ServerLevel m_129783_() { return overworld; }
    public Iterable<ServerLevel> m_129785_() { return List.of(overworld); }
    /**
     * Only the overworld exists, so any other dimension gives null, whereas Minecraft's server
     * also has the nether and the end.
     */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return overworld.m_46472_().equals(dimension) ? overworld : null; }
    public PlayerList m_6846_() { return playerList; }
    public Scoreboard m_129896_() { return scoreboard; }
    public int m_129921_() { return tickCount; }
    public void countTick() { tickCount++; }
}
