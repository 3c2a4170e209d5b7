/*
 * Carries a TeamState from server to client. encode writes teams and members field by field, and
 * decode reads them back in the same order. handle stores the result in the static clientState on
 * the main thread and lets TeamScreen rebuild. TeamScreen builds from clientState, so the last
 * state outlives the screen until the next sync.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.TeamScreen;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CSyncTeamState {
    /** Last team state the client received. */
    public static TeamManager.TeamState clientState = new TeamManager.TeamState(new ArrayList<>());

    public final TeamManager.TeamState state;

    public S2CSyncTeamState(TeamManager.TeamState state) {
        this.state = state;
    }

    /**
     * Order must match decode exactly. Per team: id, name and member count. Per member: uuid,
     * name, hp, maxHp, speed, armor, held item and role. Any mismatch shifts every later read.
     */
    public static void encode(S2CSyncTeamState msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.state.teams.size());
        for (TeamManager.TeamSnapshot t : msg.state.teams) {
            buf.m_130130_(t.id);
            buf.m_130070_(t.name);
            buf.m_130130_(t.members.size());
            for (TeamManager.MemberInfo m : t.members) {
                buf.m_130077_(m.uuid);
                buf.m_130070_(m.name);
                buf.writeDouble(m.hp);
                buf.writeDouble(m.maxHp);
                buf.writeDouble(m.speed);
                buf.m_130130_(m.armor);
                buf.m_130070_(m.heldItem);
                buf.m_130068_(m.role);
            }
        }
    }

    public static S2CSyncTeamState decode(FriendlyByteBuf buf) {
        int teamCount = buf.m_130242_();
        List<TeamManager.TeamSnapshot> teams = new ArrayList<>(teamCount);
        for (int i = 0; i < teamCount; i++) {
            int id = buf.m_130242_();
            String name = buf.m_130277_();
            int memberCount = buf.m_130242_();
            List<TeamManager.MemberInfo> members = new ArrayList<>(memberCount);
            for (int j = 0; j < memberCount; j++) {
                // Java evaluates constructor arguments left to right, which keeps these reads in
                // encode's order.
                members.add(new TeamManager.MemberInfo(buf.m_130259_(), buf.m_130277_(), buf.readDouble(), buf.readDouble(),
                        buf.readDouble(), buf.m_130242_(), buf.m_130277_(), buf.m_130066_(TeamRole.class)));
            }
            teams.add(new TeamManager.TeamSnapshot(id, name, members));
        }
        return new S2CSyncTeamState(new TeamManager.TeamState(teams));
    }

    public static void handle(S2CSyncTeamState msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The swap runs inside enqueueWork, so it happens on the main thread where the screen
        // reads clientState; the packet is marked handled straight away.
        ctx.enqueueWork(() -> {
            clientState = msg.state;
            handleClient();
        });
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient() {
        TeamScreen.onStateSynced();
    }
}
