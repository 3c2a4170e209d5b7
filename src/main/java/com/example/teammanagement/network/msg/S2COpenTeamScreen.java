package com.example.teammanagement.network.msg;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2COpenTeamScreen {
    public static void encode(S2COpenTeamScreen msg, FriendlyByteBuf buf) {
    }

    public static S2COpenTeamScreen decode(FriendlyByteBuf buf) {
        return new S2COpenTeamScreen();
    }

    public static void handle(S2COpenTeamScreen msg, Supplier<NetworkEvent.Context> ctxSup) {
        ctxSup.get().setPacketHandled(true);
    }
}
