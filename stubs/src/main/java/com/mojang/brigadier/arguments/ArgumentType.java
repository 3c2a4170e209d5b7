// Stand-in for Brigadier's ArgumentType: parses one space-separated word into a value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;
}
