// Stand-in for Minecraft's ClientLevel: the client's view of the integrated server's level (the real game provides this class).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(server.m_46472_());
        this.server = server;
    }

    @Override public boolean m_5776_() { return true; }
    @Override public Scoreboard m_6188_() { return server.m_6188_(); }
    @Override public List<? extends Player> m_6907_() { return server.m_6907_(); }
    @Override public long m_46467_() { return server.m_46467_(); }
    @Override public BlockState m_8055_(BlockPos pos) { return server.m_8055_(pos); }

    /** The entities the client draws; the local player is the client's own player. */
    public Iterable<Entity> m_104735_() {
        AbstractClientPlayer local = Minecraft.m_91087_().f_91074_;
        List<Entity> out = new ArrayList<>();
        for (Entity e : server.allEntities()) out.add(local != null && e.m_20148_().equals(local.m_20148_()) ? local : e);
        return out;
    }
}
