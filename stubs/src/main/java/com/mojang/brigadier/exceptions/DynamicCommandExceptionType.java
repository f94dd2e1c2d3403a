// Stand-in for brigadier's com.mojang.brigadier.exceptions.DynamicCommandExceptionType
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

import java.util.function.Function;

public class DynamicCommandExceptionType {
    private final Function<Object, Message> function;

    public DynamicCommandExceptionType(Function<Object, Message> function) {
        this.function = function;
    }

    /**
     * Lacks Brigadier's createWithContext, so errors carry no cursor.
     */
    public CommandSyntaxException create(Object arg) {
        return new CommandSyntaxException(function.apply(arg));
    }
}
