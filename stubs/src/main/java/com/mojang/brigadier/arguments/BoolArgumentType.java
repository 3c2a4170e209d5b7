// Stand-in for Brigadier's BoolArgumentType: the word true or false.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class BoolArgumentType implements ArgumentType<Boolean> {
    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    /**
     * Takes one whole word, unlike Brigadier, which reads from a StringReader.
     */
    @Override
    public Boolean parse(String token) throws CommandSyntaxException {
        if (token.equals("true")) return true;
        if (token.equals("false")) return false;
        throw new CommandSyntaxException("Invalid boolean, expected 'true' or 'false' but found '" + token + "'");
    }
}
