// Stand-in for Forge's PacketDistributor: to whom a server message goes, one player or all (Forge provides this class).
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    /**
     * Only the PLAYER and ALL targets exist in this stub; Forge's class also has others, such as
     * NEAR and DIMENSION.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(p.get()));
    public static final PacketDistributor<Void> ALL =
            new PacketDistributor<>(v -> List.copyOf(ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_()));

    private final Function<Supplier<T>, List<ServerPlayer>> players;

    private PacketDistributor(Function<Supplier<T>, List<ServerPlayer>> players) { this.players = players; }

    public PacketTarget with(Supplier<T> arg) { return new PacketTarget(players.apply(arg)); }
    public PacketTarget noArg() { return new PacketTarget(players.apply(() -> null)); }

    public record PacketTarget(List<ServerPlayer> players) {}
}
