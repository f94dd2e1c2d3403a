package com.melnevex.portals.space.free.handoff;

import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.SpaceWorlds;
import com.melnevex.portals.space.system.SystemWorld;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator commands for the space hand-off.
 *
 * <p>{@code /hardhoofportals space depart} sends the caller from the body they stand on out into free space.
 */
public final class HandoffCommands {

	// Every node of the command requires gamemaster permission.
	private static final Predicate<CommandSourceStack> GAMEMASTER = source -> source.permissions().hasPermission(
			Permissions.COMMANDS_GAMEMASTER);

	private HandoffCommands() {}

	public static void register(final RegisterCommandsEvent event) {
		// The requirement is repeated on every node so no literal can be reached without
		// gamemaster permission.
		event.getDispatcher().register(Commands.literal("hardhoofportals").requires(GAMEMASTER)
				.then(Commands.literal("space").requires(GAMEMASTER)
						.then(Commands.literal("depart").requires(GAMEMASTER).executes(HandoffCommands::depart))));
	}

	private static int depart(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		final CommandSourceStack source = context.getSource();
		final ServerPlayer player = source.getPlayerOrException();
		final MinecraftServer server = source.getServer();
		final ServerLevel level = player.level();
		// Departing from free space itself is refused before anything else is looked up.
		if (FreeSpace.is(level)) {
			return fail(source, "in_free_space");
		}
		// Checks that the free-space level is loaded, because the hand-off needs a destination.
		if (server.getLevel(FreeSpace.LEVEL) == null) {
			return fail(source, "no_free_space");
		}

		// Only a level that belongs to a body, and whose frame can be found, can be departed from.
		final String body = SpaceWorlds.get().bodyOf(level);
		// frameOf is only asked when a body is known, so it never sees a null body.
		final PlanetFrame frame = body == null ? null : SpaceHandoff.frameOf(server, body, level);
		if (body == null || frame == null) {
			return fail(source, "not_a_body");
		}

		// Departs at rest, from no lower than the bands' depart line.
		final double departY = Math.max(player.getY(), new SpaceBands(frame).departLine());
		// A zero vector here means the departure starts at rest relative to the planet level.
		final double[] velocity = new double[3];
		// The tick count is passed so the body's pose is taken at the current server time.
		if (!SpaceHandoff.depart(server, player, server.getTickCount(), body, frame, player.getX(), departY, player.getZ(), velocity)) {
			return fail(source, "refused");
		}
		// Reports the body left and the caller's position after the hand-off.
		final String name = SpaceHandoff.name(SystemWorld.home(server).system(), body);
		source.sendSuccess(
				() -> Component.translatable("command.melnevex_portals.space.depart", name, grouped(player.getX()),
						grouped(player.getY()), grouped(player.getZ())),
				false
		);
		return 1;
	}

	private static int fail(final CommandSourceStack source, final String why) {
		// The reason string chooses the translation key suffix, for example ".refused".
		source.sendFailure(Component.translatable("command.melnevex_portals.space.depart." + why));
		return 0;
	}

	// Rounds to a whole block and groups the digits with commas.
	private static String grouped(final double value) {
		// Locale.ROOT keeps the comma grouping whatever the server locale. For example, 1234567.6
		// becomes "1,234,568".
		return String.format(Locale.ROOT, "%,d", Math.round(value));
	}
}
