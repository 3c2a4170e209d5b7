// Stand-in for Brigadier's CommandDispatcher: a tree of literal and argument nodes walked one space-separated word at a time.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * Returns nothing here; Brigadier's register returns the built command node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        Map<String, Object> args = new HashMap<>();
        String trimmed = input.trim();
        // Every space-separated word is one token, so each argument takes exactly one word;
        // Brigadier reads arguments from the string itself, so quoted or greedy ones can span
        // spaces.
        for (String token : trimmed.isEmpty() ? new String[0] : trimmed.split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            String argName = null;
            Object value = null;
            CommandSyntaxException error = null;
            for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                if (!child.getRequirement().test(source)) continue; // invisible without permission
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    if (literal.getLiteral().equals(token)) {
                        next = child; // a matching literal wins over arguments
                        argName = null;
                        break;
                    }
                } else if (next == null) {
                    RequiredArgumentBuilder<?, ?> argument = (RequiredArgumentBuilder<?, ?>) child;
                    try {
                        value = argument.getType().parse(token);
                        next = child;
                        argName = argument.getName();
                    } catch (CommandSyntaxException e) {
                        if (error == null) error = e;
                    }
                }
            }
            if (next == null) throw error != null ? error : unknown();
            if (argName != null) args.put(argName, value);
            node = next;
        }
        if (node.getCommand() == null) throw unknown();
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    private static CommandSyntaxException unknown() {
        return new CommandSyntaxException("Unknown or incomplete command, see below for error");
    }
}
