/*
 * Server-to-client message carrying the list of team ids the receiving player may control.
 * Encoding writes the list size and then each id, and decoding reads them back in that order, so
 * the client sees the ids in the order the server sent them. On receipt the list is handed to
 * TeamSelector as queued work.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.TeamSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CControllableTeams {
    public final List<Integer> teamIds;

    public S2CControllableTeams(List<Integer> teamIds) {
        this.teamIds = teamIds;
    }

    public static void encode(S2CControllableTeams msg, FriendlyByteBuf buf) {
        // The count must come first because decode uses it to know how many ids follow; an empty
        // list writes only a zero.
        buf.m_130130_(msg.teamIds.size());
        for (Integer teamId : msg.teamIds) {
            buf.m_130130_(teamId);
        }
    }

    public static S2CControllableTeams decode(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        // Sized from the count read off the wire, so a count of 3 reads exactly three ids.
        List<Integer> teamIds = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            teamIds.add(buf.m_130242_());
        }
        return new S2CControllableTeams(teamIds);
    }

    public static void handle(S2CControllableTeams msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // Queued work rather than a direct call, so TeamSelector receives the decoded list inside
        // the enqueued task.
        ctx.enqueueWork(() -> TeamSelector.updateControllableTeams(msg.teamIds));
        ctx.setPacketHandled(true);
    }
}
