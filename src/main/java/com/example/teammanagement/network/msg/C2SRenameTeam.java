/*
 * Carries a client's request to rename a team. The team id and then the name are written, read
 * back in that same order, and applied through TeamManager.renameTeam on the server's work queue
 * together with the sending player.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.team.TeamManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2SRenameTeam {
    public final int teamId;
    public final String name;

    public C2SRenameTeam(int teamId, String name) {
        this.teamId = teamId;
        this.name = name;
    }

    public static void encode(C2SRenameTeam msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.teamId);
        buf.m_130070_(msg.name);
    }

    public static C2SRenameTeam decode(FriendlyByteBuf buf) {
        return new C2SRenameTeam(buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(C2SRenameTeam msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // Without a sending player nothing is queued, yet the packet still counts as handled.
        if (sender != null) {
            ctx.enqueueWork(() -> TeamManager.renameTeam(sender, msg.teamId, msg.name));
        }
        ctx.setPacketHandled(true);
    }
}
