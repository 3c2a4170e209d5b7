/*
 * Client-to-server request that places a lookout point for a team. The message carries three
 * coordinates and a target team id. On the server, handle checks that the sender may command that
 * team, clears the team's current order, and records the lookout in LookoutManager. If the HUD
 * setting is on, it then tells each online member of that team through S2CShowOrderHud. The checks
 * and updates run inside enqueueWork rather than directly in handle.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class C2SLookoutOrder {
    public final double x, y, z;
    /**
     * Only positive values pick another team, and those are checked with
     * TeamOrders.canCommandTeam. Zero or a negative value falls back to the sender's own team.
     */
    public final int targetTeamId;

    public C2SLookoutOrder(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.targetTeamId = 0; // 0 = use own team
    }

    public C2SLookoutOrder(double x, double y, double z, int targetTeamId) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.targetTeamId = targetTeamId;
    }

    public static void encode(C2SLookoutOrder msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        // The write order must match decode: three doubles, then the team id.
        buf.m_130130_(msg.targetTeamId);
    }

    public static C2SLookoutOrder decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the three readDouble calls yield x, y and z
        // in the order they were written.
        return new C2SLookoutOrder(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130242_());
    }

    public static void handle(C2SLookoutOrder msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // A message that has no sending player is marked handled and dropped without doing any
        // work.
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> {
            // Determine the target team
            int teamId;
            if (msg.targetTeamId > 0) {
                // Commanding a different team - verify access
                if (!TeamOrders.canCommandTeam(sender, msg.targetTeamId)) {
                    return;
                }
                teamId = msg.targetTeamId;
            } else {
                // Commanding own team - verify leadership
                teamId = TeamManager.getTeamId(sender.m_20148_());
                UUID leader = TeamManager.getLeaderUUID(teamId);
                // On the own-team path, only the recorded leader may set a lookout; a null leader
                // also rejects the order.
                if (leader == null || !leader.equals(sender.m_20148_())) {
                    return;
                }
            }
            long now = sender.f_8924_.m_129783_().m_46467_();
            // This is the sender's own team, which differs from teamId when the sender commands
            // another team. For example, a sender in team 3 ordering team 5 gives teamId 5 and
            // commanderTeamId 3.
            int commanderTeamId = TeamManager.getTeamId(sender.m_20148_());
            // clear other orders
            TeamOrders.setOrder(teamId, TeamOrders.Order.NONE);
            LookoutManager.set(teamId, new Vec3(msg.x, msg.y, msg.z), now, sender.m_20148_(), commanderTeamId);
            String text = "Lookout set";
            // Notify teammates
            if (!TeamConfig.COMMON.ordersHudEnabled.get()) return;
            for (ServerPlayer sp : sender.f_8924_.m_6846_().m_11314_()) {
                // Recipients are chosen by membership in teamId, the commanded team. A commander
                // from another team does not get the notice.
                if (TeamManager.getTeamId(sp.m_20148_()) == teamId) {
                    NetworkHandler.sendTo(sp, new S2CShowOrderHud(text));
                }
            }
        });
        // The packet is marked handled right away, before the queued work has run.
        ctx.setPacketHandled(true);
    }
}
