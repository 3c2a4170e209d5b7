/*
 * Pushes to each online player the list of team ids they may command, as built by
 * TeamOrders.getControllableTeams. A login sends the list at once. After that, a server-tick check
 * runs on every 40th end-phase tick and resends only when the list differs from the one last sent
 * to that player. Both paths record what was sent in lastSynced, keyed by player UUID, so the
 * periodic check always compares against the latest send.
 */
package com.example.teammanagement.orders;

import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2CControllableTeams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "teammanagement", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ControllableTeamsSyncer {
    private ControllableTeamsSyncer() {}

    /**
     * Entries are compared with List.equals, so the same ids in a different order count as a
     * change and trigger a resend.
     */
    private static final Map<UUID, List<Integer>> lastSynced = new HashMap<>();
    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncToPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        tickCounter++;
        if (tickCounter < 40) return; // every 2 seconds
        tickCounter = 0;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (var player : server.m_6846_().m_11314_()) {
            var current = TeamOrders.getControllableTeams(player);
            var last = lastSynced.get(player.m_20148_());
            // A player with no entry yet is always sent the list.
            if (last != null && last.equals(current)) continue;
            NetworkHandler.sendTo(player, new S2CControllableTeams(current));
            lastSynced.put(player.m_20148_(), current);
        }
    }

    private static void syncToPlayer(ServerPlayer player) {
        var teams = TeamOrders.getControllableTeams(player);
        NetworkHandler.sendTo(player, new S2CControllableTeams(teams));
        lastSynced.put(player.m_20148_(), teams);
    }
}
