/*
 * Registers /adventure xp add, xp set, level set and respec, each for players picked by a selector
 * and each needing gamemaster permission. Every branch hands each a profile transformation. each
 * reads the player's current profile, stores the result through AdventureProgression, and reports
 * the new level and XP. Level set works by setting total XP to the amount that level needs, so the
 * level is always derived from XP.
 */
package com.melnevex.adventure.command;

import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureProgression;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The operator console for the character sheet, under the same {@code /adventure} root as
 * {@link SpeciesCommands}: add or set experience, set a level, and hand back every spent point.
 */
public final class AdventureCommands {

    /**
     * Applied once on the root literal, so every subcommand below it needs this permission.
     */
    private static final Predicate<CommandSourceStack> GAMEMASTER_OR_ABOVE =
            source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("adventure")
                .requires(GAMEMASTER_OR_ABOVE)
                .then(Commands.literal("xp")
                        .then(Commands.literal("add")
                                .then(targets().then(Commands.argument("amount", LongArgumentType.longArg(0))
                                        .executes(c -> each(c, p -> p.plusXp(LongArgumentType.getLong(c, "amount")),
                                                "command.melnevex_adventure.xp.add")))))
                        .then(Commands.literal("set")
                                .then(targets().then(Commands.argument("amount", LongArgumentType.longArg(0))
                                        .executes(c -> each(c, p -> p.withXp(LongArgumentType.getLong(c, "amount")),
                                                "command.melnevex_adventure.xp.set"))))))
                .then(Commands.literal("level")
                        .then(Commands.literal("set")
                                .then(targets().then(Commands.argument("level",
                                                IntegerArgumentType.integer(0, AdventureLevels.MAX_LEVEL))
                                        .executes(c -> each(c, p -> p.withXp(AdventureLevels.totalForLevel(
                                                        IntegerArgumentType.getInteger(c, "level"))),
                                                "command.melnevex_adventure.level.set"))))))
                .then(Commands.literal("respec")
                        .then(targets().executes(c -> each(c, AdventureProfile::respec,
                                "command.melnevex_adventure.respec")))));
    }

    /**
     * A new node for each branch, since each branch attaches its own argument or executor to it.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ?> targets() {
        return Commands.argument("targets", EntityArgument.players());
    }

    /** Applies the change to every target's profile and reports each one; returns the count. */
    private static int each(CommandContext<CommandSourceStack> c, UnaryOperator<AdventureProfile> change, String key)
            throws CommandSyntaxException {
        // getPlayers fails the command when the selector matches nobody, so the loop always runs
        // at least once.
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
        for (ServerPlayer p : targets) {
            AdventureProfile next = change.apply(AdventureData.get(p));
            // The new profile is stored before the report, and the message reads its level and XP
            // from that same profile.
            AdventureProgression.set(p, next);
            // Passing true also broadcasts the message to other operators.
            c.getSource().sendSuccess(() -> Component.translatable(key, p.getDisplayName(), next.level(), next.xp()),
                    true);
        }
        // The command result is the number of players changed.
        return targets.size();
    }

    private AdventureCommands() {
    }
}
