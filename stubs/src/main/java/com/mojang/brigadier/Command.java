// Stand-in for brigadier's com.mojang.brigadier.Command
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Unlike brigadier's Command, this has no SINGLE_SUCCESS constant.
 */
@FunctionalInterface
public interface Command<S> {

    int execute(CommandContext<S> context) throws CommandSyntaxException;
}
