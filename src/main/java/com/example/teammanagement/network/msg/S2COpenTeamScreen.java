/*
 * Tells the client to open the team screen. The message has no payload, so encode writes nothing
 * and decode builds an empty instance.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.TeamScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2COpenTeamScreen {
    public static void encode(S2COpenTeamScreen msg, FriendlyByteBuf buf) {
    }

    public static S2COpenTeamScreen decode(FriendlyByteBuf buf) {
        return new S2COpenTeamScreen();
    }

    public static void handle(S2COpenTeamScreen msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The screen is opened from the queued work, not from the network thread. handleClient is
        // marked client-only, so the screen code stays on the client side.
        ctx.enqueueWork(S2COpenTeamScreen::handleClient);
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient() {
        Minecraft.m_91087_().m_91152_(new TeamScreen());
    }
}
