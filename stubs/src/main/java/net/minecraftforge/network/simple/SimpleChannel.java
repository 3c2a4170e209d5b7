// Stand-in for Forge's SimpleChannel: messages are encoded to bytes, queued, then decoded and handled on the other side (Forge provides this class).
package net.minecraftforge.network.simple;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** Where the queued messages go: the game says which player the client plays and what other players get. */
    public interface Receiver {
        ServerPlayer clientPlayer();
        void otherPlayerReceived(ServerPlayer player, Object message);
    }

    private static final Deque<Runnable> QUEUE = new ArrayDeque<>();
    private final ResourceLocation name;
    private final Map<Integer, Registered<?>> byId = new HashMap<>();
    private final Map<Class<?>, Registered<?>> byClass = new HashMap<>();
    private static Receiver receiver;

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public static void setReceiver(Receiver r) { receiver = r; }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        Registered<M> r = new Registered<>(id, encoder, decoder, handler);
        byId.put(id, r);
        byClass.put(type, r);
    }

    /**
     * Nothing is handled until deliverQueued runs, and only the client player's copy reaches a
     * handler; other players' copies go to the receiver, and with no receiver nothing is delivered
     * at all.
     */
    public void send(PacketDistributor.PacketTarget target, Object message) {
        for (ServerPlayer player : target.players()) {
            queue(message, decoded -> {
                if (receiver != null && player == receiver.clientPlayer()) handle(decoded, null);
                else if (receiver != null) receiver.otherPlayerReceived(player, decoded);
            });
        }
    }

    /**
     * Without a receiver the handler's context has a null sender, whereas on a Forge server it is
     * the player who sent the message.
     */
    public void sendToServer(Object message) {
        queue(message, decoded -> handle(decoded, receiver == null ? null : receiver.clientPlayer()));
    }

    @SuppressWarnings("unchecked")
    private void queue(Object message, Consumer<Object> deliver) {
        Registered<Object> r = (Registered<Object>) byClass.get(message.getClass());
        if (r == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        ByteBuf bytes = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
        buf.m_130130_(r.id);
        r.encoder.accept(message, buf);
        QUEUE.add(() -> {
            FriendlyByteBuf in = new FriendlyByteBuf(bytes);
            deliver.accept(byId.get(in.m_130242_()).decoder.apply(in));
        });
    }

    @SuppressWarnings("unchecked")
    private void handle(Object message, ServerPlayer sender) {
        NetworkEvent.Context ctx = new NetworkEvent.Context(sender);
        ((Registered<Object>) byClass.get(message.getClass())).handler.accept(message, () -> ctx);
    }

    /** Delivers every queued message, including those sent while delivering. */
    public static void deliverQueued() {
        while (!QUEUE.isEmpty()) QUEUE.poll().run();
    }

    private record Registered<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                 BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}
}
