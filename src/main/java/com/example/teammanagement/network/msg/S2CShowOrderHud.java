/*
 * Server-to-client message that carries one string, which the client shows to its local player.
 * encode and decode handle just that single string.
 */
package com.example.teammanagement.network.msg;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CShowOrderHud {
    public final String text;

    public S2CShowOrderHud(String text) {
        this.text = text;
    }

    public static void encode(S2CShowOrderHud msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.text);
    }

    public static S2CShowOrderHud decode(FriendlyByteBuf buf) {
        return new S2CShowOrderHud(buf.m_130277_());
    }

    public static void handle(S2CShowOrderHud msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // Display is deferred through enqueueWork. handleClient is marked client-only, so it is
        // reached only through this lambda.
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CShowOrderHud msg) {
        Minecraft mc = Minecraft.m_91087_();
        // If either the client instance or its f_91074_ field is null, the message is silently
        // ignored.
        if (mc != null && mc.f_91074_ != null) {
            // Action bar message for simple HUD feedback
            mc.f_91074_.m_5661_(Component.m_237113_(msg.text), true);
        }
    }
}
