/*
 * Carries a client's request to give a team member a new role. encode writes the member UUID, then
 * the team id, then the role, and decode must read them back in that same order. handle passes
 * them, with the sending player, to TeamManager.changeRole on the server's work queue.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2SChangeRole {
    public final UUID member;
    public final int teamId;
    public final TeamRole role;

    public C2SChangeRole(UUID member, int teamId, TeamRole role) {
        this.member = member;
        this.teamId = teamId;
        this.role = role;
    }

    public static void encode(C2SChangeRole msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.member);
        buf.m_130130_(msg.teamId);
        buf.m_130068_(msg.role);
    }

    public static C2SChangeRole decode(FriendlyByteBuf buf) {
        return new C2SChangeRole(buf.m_130259_(), buf.m_130242_(), buf.m_130066_(TeamRole.class));
    }

    public static void handle(C2SChangeRole msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // Work is queued only when a sending player is known. The packet is marked handled either
        // way, so one without a sender is dropped with no effect.
        if (sender != null) {
            ctx.enqueueWork(() -> TeamManager.changeRole(sender, msg.member, msg.teamId, msg.role));
        }
        ctx.setPacketHandled(true);
    }
}
