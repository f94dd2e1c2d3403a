// Stand-in for brigadier's com.mojang.brigadier.exceptions.SimpleCommandExceptionType
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    /**
     * Lacks Brigadier's createWithContext, so no position.
     */
    public CommandSyntaxException create() {
        return new CommandSyntaxException(message);
    }
}
