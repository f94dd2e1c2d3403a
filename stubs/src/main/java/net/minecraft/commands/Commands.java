// Stand-in for Minecraft's net.minecraft.commands.Commands
package net.minecraft.commands;

import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.server.permissions.Permission;

/** The server's command tree. */
public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The vanilla commands the mods hook come with the tree. */
    public Commands() {
        // Only these three commands are registered here; Minecraft's tree holds every vanilla
        // command.
        net.minecraft.server.commands.WeatherCommand.register(dispatcher);
        net.minecraft.server.commands.GameRuleCommand.register(dispatcher);
        net.minecraft.server.commands.TimeCommand.register(dispatcher);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line (a leading slash is dropped); a failure is reported to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            // Only syntax errors are caught here; Minecraft also catches other exceptions thrown
            // by a command and reports them to the source.
            source.sendFailure(net.minecraft.network.chat.Component.literal(e.getMessage()));
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.permissions().hasPermission(new Permission(level));
    }

    /** Sends the player the command tree they may use; the stand-in has no client to send to. */
    public void sendCommands(net.minecraft.server.level.ServerPlayer player) {
    }
}
