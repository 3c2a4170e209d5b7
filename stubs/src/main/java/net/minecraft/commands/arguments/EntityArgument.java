// Stand-in for Minecraft's EntityArgument: a player named by the word typed, looked up when the command runs.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        // Only a plain player name is looked up here, ignoring case; the game's player argument
        // also takes selectors such as @p and UUIDs.
        ServerPlayer player = context.getSource().m_81377_().m_6846_().m_11255_(context.getArgument(name, String.class));
        if (player == null) throw new CommandSyntaxException("No player was found");
        return player;
    }

    @Override
    public String parse(String token) {
        return token;
    }
}
