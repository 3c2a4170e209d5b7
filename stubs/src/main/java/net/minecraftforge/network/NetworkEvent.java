// Stand-in for Forge's NetworkEvent: the context a message handler gets (Forge provides this class).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;

        /** sender: the player a client-to-server message came from, null on the client. */
        public Context(ServerPlayer sender) { this.sender = sender; }

        public ServerPlayer getSender() { return sender; }

        /** Work runs at once: the stand-in game delivers messages on its game thread. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean handled) {} // a message is done once its handler returns
    }
}
