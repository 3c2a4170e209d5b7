/*
 * Answers a client's request for team data with a single S2CSyncTeamState reply. It checks the
 * sender's standing through the server's player list: players who pass get the state built for all
 * teams, and everyone else gets only the state built for their own team id. The packet has no
 * payload, so encode writes nothing and decode makes a fresh empty instance.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.team.TeamManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2SRequestTeamState {
    public static void encode(C2SRequestTeamState msg, FriendlyByteBuf buf) {
    }

    public static C2SRequestTeamState decode(FriendlyByteBuf buf) {
        return new C2SRequestTeamState();
    }

    public static void handle(C2SRequestTeamState msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // No player sender means there is nobody to reply to, so the packet is only marked
        // handled.
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> {
            // Check if admin
            boolean isAdmin = sender.m_20194_() != null &&
                              sender.m_20194_().m_6846_().m_11303_(sender.m_36316_());

            if (isAdmin) {
                // Admins see ALL teams
                NetworkHandler.sendTo(sender, new S2CSyncTeamState(TeamManager.buildTeamState()));
            } else {
                // Players only see their own team
                int teamId = TeamManager.getTeamId(sender.m_20148_());
                // The team id comes straight from TeamManager, so whatever it returns for a
                // teamless player is what the filtered state gets built for.
                NetworkHandler.sendTo(sender, new S2CSyncTeamState(TeamManager.buildTeamStateForTeam(teamId)));
            }
        });
        ctx.setPacketHandled(true);
    }
}
