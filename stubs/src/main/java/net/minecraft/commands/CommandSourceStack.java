// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console) and where replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player; // null for the console

    private CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    // Stand-in only: the sources the game runs commands as.
    public static CommandSourceStack player(ServerPlayer player) {
        return new CommandSourceStack(player.m_20194_(), player);
    }

    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(server, null);
    }

    public boolean m_6761_(int level) {
        int own = player == null ? 4 : server.m_6846_().m_11303_(player.m_36316_()) ? 2 : 0;
        return own >= level;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        send(message.get());
    }

    public void m_81352_(Component message) {
        send(message); // red in the real game
    }

    private void send(Component message) {
        if (player != null) player.m_213846_(message);
        else System.out.println("[console] " + message.getString());
    }
}
