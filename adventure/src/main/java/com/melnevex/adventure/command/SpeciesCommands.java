/*
 * Registers the gamemaster-only /adventure command tree, which can force a player's species, coat
 * and omen, replay or undo the waking, set a kinship pull, and set, clear or reopen the choice of
 * spec. Each branch looks up its string ids against lists built from the enums and checks them,
 * then hands a per-player action to each. That method applies the action to every selected player,
 * reports one success line per player, and returns the count as the command result. Unknown ids
 * throw UNKNOWN before any player is touched, because each is always the last call.
 */
package com.melnevex.adventure.command;

import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.spec.Calling;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.Kinship;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.waking.Omen;
import com.melnevex.adventure.species.waking.Waking;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The operator console for waking, resetting and setting species, kinship and specs on players by hand.
 * Gamemasters and above.
 */
public final class SpeciesCommands {

    /**
     * Attached only to the root literal, so every subcommand inherits it; a source that fails the
     * check cannot see or run any part of the tree.
     */
    private static final Predicate<CommandSourceStack> GAMEMASTER_OR_ABOVE =
            source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);

    /**
     * Wraps the rejected id in a translatable message; throwing it makes Brigadier report a
     * syntax-style failure instead of a result.
     */
    private static final DynamicCommandExceptionType UNKNOWN =
            new DynamicCommandExceptionType(id -> Component.translatable("command.melnevex_adventure.species.unknown", id));

    public static void register(RegisterCommandsEvent event) {
        // In "species set", a missing coat means coat 0 and a missing omen means null, which
        // setSpecies turns into UNMARKED. The 0..3 coat range is only a parse-time cap, and each
        // species' real coat count is checked later. "reset" runs Waking.forget alone, while
        // "reset fresh" also wipes the stored state and kinship through fresh. "spec clear" reuses
        // Calling.set with null. "spec calling" only sends the OpenCalling packet to each target's
        // client.
        event.getDispatcher().register(Commands.literal("adventure")
                .requires(GAMEMASTER_OR_ABOVE)

                .then(Commands.literal("species")

                        .then(Commands.literal("set")
                                .then(targets()
                                        .then(named("species", ids(Species.VALUES))
                                                .executes(c -> setSpecies(c, 0, null))
                                                .then(Commands.argument("coat", IntegerArgumentType.integer(0, 3))
                                                        .executes(c -> setSpecies(
                                                                c, IntegerArgumentType.getInteger(c, "coat"), null))
                                                        .then(named("omen", ids(Omen.VALUES))
                                                                .executes(c -> setSpecies(
                                                                        c, IntegerArgumentType.getInteger(c, "coat"),
                                                                        StringArgumentType.getString(c, "omen"))))))))

                        .then(Commands.literal("wake")
                                .then(targets().executes(c -> each(c, p -> Waking.offer(p, false),
                                        "command.melnevex_adventure.species.wake"))))

                        .then(Commands.literal("reset")
                                .then(targets()
                                        .executes(c -> each(c, p -> Waking.forget(p, false),
                                                "command.melnevex_adventure.species.reset"))
                                        .then(Commands.literal("fresh")
                                                // as if the character had never woken at all — kinship and all
                                                .executes(c -> each(c, SpeciesCommands::fresh,
                                                        "command.melnevex_adventure.species.fresh")))))

                        // sets a player's kinship for a given species to the given pull
                        .then(Commands.literal("kinship")
                                .then(targets()
                                        .then(named("species", ids(Species.VALUES))
                                                .then(Commands.argument("pull", FloatArgumentType.floatArg(0f, 100f))
                                                        .executes(SpeciesCommands::kinship))))))

                .then(Commands.literal("spec")
                        .then(Commands.literal("set")
                                .then(targets().then(named("spec", ids(Specialization.VALUES))
                                        .executes(SpeciesCommands::setSpec))))
                        .then(Commands.literal("clear")
                                .then(targets().executes(c -> each(c, p -> Calling.set(p, null),
                                        "command.melnevex_adventure.spec.clear"))))
                        .then(Commands.literal("calling")
                                .then(targets().executes(c -> each(c, p -> PacketDistributor.sendToPlayer(
                                                p, new AdventureNetwork.OpenCalling(false)),
                                        "command.melnevex_adventure.spec.calling"))))));
    }

    /**
     * Returns a new builder on every call, so each branch gets its own targets node with its own
     * children. The players() selector may match several players but accepts only players, not
     * other entities.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ?> targets() {
        return Commands.argument("targets", EntityArgument.players());
    }

    /**
     * Parses one word and suggests the given ids, but suggestions do not restrict input: any word
     * gets through, so each executor must still check it with byId.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> named(String name, String[] ids) {
        return Commands.argument(name, StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(ids, b));
    }

    /**
     * Example: a constant named FOO_BAR becomes "foo_bar". Locale.ROOT keeps the lowercasing the
     * same on every server locale.
     */
    private static String[] ids(Enum<?>[] values) {
        return Arrays.stream(values).map(v -> v.name().toLowerCase(Locale.ROOT)).toArray(String[]::new);
    }

    /**
     * The checks run in a fixed order: species id, then coat, then omen. Every check happens
     * before each runs, so a bad input changes no player.
     */
    private static int setSpecies(CommandContext<CommandSourceStack> c, int coat, String omenId)
            throws CommandSyntaxException {
        String id = StringArgumentType.getString(c, "species");
        Species species = Species.byId(id);
        if (species == null) throw UNKNOWN.create(id);
        // The coat bound is exclusive. Example: with coatCount 2, coat 3 fails and the message
        // shows 1 as the highest allowed value. This path returns 0 rather than throwing.
        if (coat >= species.coatCount()) {
            c.getSource().sendFailure(Component.translatable(
                    "command.melnevex_adventure.species.coat_invalid", species.coatCount() - 1));
            return 0;
        }
        // omenId is null only when the omen argument was left off. In that case UNMARKED is used
        // rather than a lookup.
        Omen omen = omenId == null ? Omen.UNMARKED : Omen.byId(omenId);
        if (omen == null) throw UNKNOWN.create(omenId);
        return each(c, p -> Waking.set(p, species, coat, omen), "command.melnevex_adventure.species.set");
    }

    /**
     * A clean slate for testing — the character goes as if they had never woken at all, kinship included, and the
     * waking can happen again.
     */
    private static void fresh(ServerPlayer p) {
        // Runs the normal forget first; the state is read only afterwards, so the fields carried
        // over reflect what forget left behind.
        Waking.forget(p, false);

        SpeciesState s = SpeciesData.state(p);
        // The first seven fields are blanked to empty strings, zeros and false. The spec,
        // specSince and techniqueReadyAt are carried over, so a fresh start does not strip the
        // player's spec or its cooldown.
        SpeciesData.set(p, new SpeciesState("", 0, "", false, 0L,
                false, 0L, s.spec(), s.specSince(), s.techniqueReadyAt(),
                // the waking flags live in data, not the record — take them back out
                s.withData(t -> {
                    t.remove("waking_once");
                    t.remove("waking_warned");
                }).data()));
        // Kinship is stored in its own attachment rather than in SpeciesState, so it is reset
        // separately here.
        p.setData(SpeciesData.KINSHIP, Kinship.NONE);
    }

    /**
     * Sets an absolute pull by adding the difference to the current value. Example: if the current
     * pull is 30 and the request is 80, plus receives 50.
     */
    private static int kinship(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String id = StringArgumentType.getString(c, "species");
        Species species = Species.byId(id);
        if (species == null) throw UNKNOWN.create(id);
        // The argument type already limits the pull to 0..100 at parse time.
        float pull = FloatArgumentType.getFloat(c, "pull");
        return each(c, p -> {
            // Read inside the per-player action because each target has its own current pull, so
            // the difference is different for each player.
            Kinship k = SpeciesData.kinship(p);
            p.setData(SpeciesData.KINSHIP, k.plus(species, pull - k.pull(species)));
        }, "command.melnevex_adventure.species.kinship");
    }

    /**
     * Same lookup-then-each pattern as setSpecies; the clear branch passes null to the same
     * Calling.set.
     */
    private static int setSpec(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String id = StringArgumentType.getString(c, "spec");
        Specialization spec = Specialization.byId(id);
        if (spec == null) throw UNKNOWN.create(id);
        return each(c, p -> Calling.set(p, spec), "command.melnevex_adventure.spec.set");
    }

    /**
     * Shared driver for every branch: the action runs first, then the success line, once per
     * player, in selector order.
     */
    private static int each(
            CommandContext<CommandSourceStack> c,
            Consumer<ServerPlayer> action,
            String key
    ) throws CommandSyntaxException {
        // Vanilla's getPlayers throws when the selector matches nobody, so an empty selection ends
        // up as a command error, not a zero result.
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
        for (ServerPlayer p : targets) {
            action.accept(p);
            // The message is built lazily from the supplier. Passing true also broadcasts it to
            // other operators.
            c.getSource().sendSuccess(() -> Component.translatable(key, p.getDisplayName()), true);
        }
        // The number of players acted on becomes the command's integer result.
        return targets.size();
    }

    /**
     * Static-only holder; never instantiated.
     */
    private SpeciesCommands() {
    }
}
