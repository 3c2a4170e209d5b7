// Stand-in for Minecraft's PlayerList: the players on the server and the ops (the real game provides this class).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public List<ServerPlayer> m_11314_() { return players; }
    public boolean m_11303_(GameProfile profile) { return ops.contains(profile.getId()); }
    public void op(GameProfile profile) { ops.add(profile.getId()); }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }
}
