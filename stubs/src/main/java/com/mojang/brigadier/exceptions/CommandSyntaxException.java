// Stand-in for Brigadier's CommandSyntaxException: a command error whose message is shown to the source.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
