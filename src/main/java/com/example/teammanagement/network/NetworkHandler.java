/*
 * Sets up the mod's one Forge SimpleChannel and offers three ways to send on it: to one player, to
 * the server, or to every connected client. init must run before any send method, because CHANNEL
 * stays null until init assigns it and every send method uses it. Each message class supplies
 * static encode, decode and handle methods, which init binds to ids in registration order.
 */
package com.example.teammanagement.network;

import com.example.teammanagement.network.msg.C2SChangeRole;
import com.example.teammanagement.network.msg.C2SIssueOrder;
import com.example.teammanagement.network.msg.C2SLookoutOrder;
import com.example.teammanagement.network.msg.C2SRenameTeam;
import com.example.teammanagement.network.msg.C2SRequestTeamState;
import com.example.teammanagement.network.msg.S2CControllableTeams;
import com.example.teammanagement.network.msg.S2COpenTeamScreen;
import com.example.teammanagement.network.msg.S2CShowOrderHud;
import com.example.teammanagement.network.msg.S2CSyncTeamState;
import com.example.teammanagement.team.TeamManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class NetworkHandler {
    /**
     * Both acceptance predicates require an exact match with this string, so a peer that reports
     * any other version string is rejected.
     */
    private static final String PROTOCOL = "1";
    public static SimpleChannel CHANNEL;

    public static void init() {
        CHANNEL = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("teammanagement", "main"),
                () -> PROTOCOL,
                v -> PROTOCOL.equals(v),
                v -> PROTOCOL.equals(v)
        );
        // Ids count up from 0 in registration order, so both sides must register the same classes
        // in the same order. For example, S2CSyncTeamState gets 0, S2CShowOrderHud gets 6,
        // C2SLookoutOrder gets 7 and S2CControllableTeams gets 8. Inserting a message in the
        // middle shifts every id after it.
        int id = 0;
        CHANNEL.registerMessage(id++, S2CSyncTeamState.class,
                S2CSyncTeamState::encode, S2CSyncTeamState::decode, S2CSyncTeamState::handle);
        CHANNEL.registerMessage(id++, C2SRequestTeamState.class,
                C2SRequestTeamState::encode, C2SRequestTeamState::decode, C2SRequestTeamState::handle);
        CHANNEL.registerMessage(id++, C2SChangeRole.class,
                C2SChangeRole::encode, C2SChangeRole::decode, C2SChangeRole::handle);
        CHANNEL.registerMessage(id++, S2COpenTeamScreen.class,
                S2COpenTeamScreen::encode, S2COpenTeamScreen::decode, S2COpenTeamScreen::handle);
        CHANNEL.registerMessage(id++, C2SRenameTeam.class,
                C2SRenameTeam::encode, C2SRenameTeam::decode, C2SRenameTeam::handle);
        CHANNEL.registerMessage(id++, C2SIssueOrder.class,
                C2SIssueOrder::encode, C2SIssueOrder::decode, C2SIssueOrder::handle);
        CHANNEL.registerMessage(id++, S2CShowOrderHud.class,
                S2CShowOrderHud::encode, S2CShowOrderHud::decode, S2CShowOrderHud::handle);
        CHANNEL.registerMessage(id++, C2SLookoutOrder.class,
                C2SLookoutOrder::encode, C2SLookoutOrder::decode, C2SLookoutOrder::handle);
        CHANNEL.registerMessage(id++, S2CControllableTeams.class,
                S2CControllableTeams::encode, S2CControllableTeams::decode, S2CControllableTeams::handle);
    }

    public static void sendTo(ServerPlayer player, Object msg) {
        // The PLAYER target uses the supplier to pick the single connection that receives the
        // message.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static void sendToServer(Object msg) {
        CHANNEL.sendToServer(msg);
    }

    public static void broadcastToAll(Object msg) {
        // When no server is running, this returns without sending, so a broadcast made outside a
        // running server does nothing.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.ALL.noArg(), msg);
    }

    /**
     * Broadcast a full state snapshot to all clients
     */
    public static void broadcastSync(TeamManager.TeamState state) {
        // Builds a new sync message from the given snapshot on each call. Because it goes through
        // broadcastToAll, it is dropped when no server is running.
        broadcastToAll(new S2CSyncTeamState(state));
    }
}
