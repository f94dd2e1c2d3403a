/*
 * Registers the /melnevex command tree when the server collects commands, and turns each
 * subcommand into chat replies about the currently running remote service. Each handler first
 * calls service(), which reports a failure and gives null when no service is running, so the
 * handler returns 0 without saying anything else. All texts are translation keys built from two
 * prefixes, with helpers for copy buttons, a clickable confirm button, dates and ages in minutes.
 * Two package-visible builders let other code produce the same pairing and company-question lines
 * as the commands do.
 */
package com.melnevex.tech.remote;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.melnevex.tech.computer.parts.Companies;
import com.melnevex.tech.outernet.OuternetConfig;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jspecify.annotations.Nullable;

/**
 * Game-side administration of the remote link, reached through /melnevex.
 * Players manage their own tokens; /melnevex remote sessions and kick need
 * game master permission.
 */
@EventBusSubscriber(modid = "melnevex_tech")
public final class RemoteCommands {
	/**
	 * Prefix for every remote-link key; C plays the same role for company keys, so a key is the
	 * prefix plus a suffix such as "closed".
	 */
	private static final String K = "commands.melnevex_tech.remote.";
	private static final String C = "commands.melnevex_tech.company.";

	/**
	 * Static-only holder; never instantiated.
	 */
	private RemoteCommands() {
	}

	/**
	 * The requires checks on sessions and kick hide those nodes from sources without game master
	 * permission, so they are neither suggested nor runnable. The revoke and kick suggestions are
	 * computed each time they are requested, from whatever service is current then.
	 */
	@SubscribeEvent
	static void register(RegisterCommandsEvent event) {
		// The tree is registered twice under the same root literal. Brigadier merges children into
		// the existing "melnevex" node, so remote and company sit side by side.
		event.getDispatcher().register(literal("melnevex")
				.then(literal("remote")
						.executes(RemoteCommands::status)
						.then(literal("pair").executes(RemoteCommands::pair))
						.then(literal("tokens").executes(RemoteCommands::tokens))
						.then(literal("revoke")
								.then(argument("id", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(ids(c.getSource()), b))
										.executes(RemoteCommands::revoke)))
						.then(literal("sessions").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
								.executes(RemoteCommands::sessions))
						.then(literal("kick").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
								.then(argument("player", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(connected(), b))
										.executes(RemoteCommands::kick)))));

		// Confirm has no suggestions and no permission check; its id normally arrives through the
		// click button built in companyQuestion.
		event.getDispatcher().register(literal("melnevex")
				.then(literal("company")
						.then(literal("confirm")
								.then(argument("id", StringArgumentType.word())
										.executes(RemoteCommands::confirmCompany)))));
	}

	/**
	 * Sends the "not running" failure itself, so callers only need to return 0 on null.
	 */
	private static @Nullable RemoteService service(CommandSourceStack source) {
		RemoteService s = RemotePort.current();
		if (s == null)
			source.sendFailure(Component.translatable(K + "not_running"));
		return s;
	}

	// ------------------------------------------------------------------
	// status and pairing
	// ------------------------------------------------------------------

	/**
	 * With no arguments, the link's state: the address and port when open, the
	 * fingerprint with a copy button, and for a player the token count and own sessions.
	 */
	private static int status(CommandContext<CommandSourceStack> c) {
		CommandSourceStack source = c.getSource();
		RemoteService s = service(source);
		if (s == null)
			return 0;

		// The order of checks matters: a port of zero or less reads as closed even when enabled,
		// and only an open port with the link disabled reads as off.
		if (s.port() <= 0) {
			source.sendSuccess(() -> Component.translatable(K + "closed"), false);
		} else if (!s.enabled()) {
			source.sendSuccess(() -> Component.translatable(K + "off"), false);
		} else {
			Component host = s.publicHost().isEmpty() ? Component.translatable(K + "address.unknown")
					: Component.literal(s.publicHost());
			source.sendSuccess(() -> Component.translatable(K + "port", host, s.port()), false);
		}
		// The fingerprint is shown in all three states, including closed.
		source.sendSuccess(() -> Component.translatable(K + "fingerprint", copyable(s.fingerprint())), false);

		// Non-player sources stop here; the command result is the port, so a closed link gives a
		// result of zero or less.
		ServerPlayer player = source.getPlayer();
		if (player == null)
			return s.port();

		int held = s.directory().held(player.getUUID()).size();
		source.sendSuccess(() -> Component.translatable(K + "tokens.count", held), false);

		// Passing the player's UUID asks for that player's connections; sessions passes null to
		// get all of them.
		List<RemoteConnection> mine = s.connections(player.getUUID());
		if (mine.isEmpty())
			source.sendSuccess(() -> Component.translatable(K + "sessions.none"), false);
		for (RemoteConnection conn : mine) {
			source.sendSuccess(() -> Component.translatable(K + "session", conn.client,
					conn.channels.size(), minutes(conn.since)), false);
		}
		return s.port();
	}

	/** Issues a pairing code with a copy button, its lifetime in minutes and the host to connect to. */
	private static int pair(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CommandSourceStack source = c.getSource();
		// Runs before service(), so a console source gets the player-required error rather than
		// the "not running" message.
		ServerPlayer player = source.getPlayerOrException();

		RemoteService s = service(source);
		if (s == null)
			return 0;

		// Unlike status, pairing checks only the enabled flag, not the port.
		if (!s.enabled()) {
			source.sendFailure(Component.translatable(K + "off"));
			return 0;
		}

		String code;
		try {
			// Any runtime failure from issuing the code is shown to the player with its message
			// instead of escaping the command.
			code = s.code(player.getUUID(), player.getGameProfile().name(), null);
		} catch (RuntimeException e) {
			source.sendFailure(Component.translatable(K + "pair.fail", e.getMessage()));
			return 0;
		}

		// The lifetime comes from config and is only displayed here; this method does not enforce
		// it.
		int minutes = OuternetConfig.get(OuternetConfig.PAIR_CODE_MINUTES);
		source.sendSuccess(() -> Component.translatable(K + "pair", copyable(code).withStyle(ChatFormatting.YELLOW),
				minutes, host(s)), false);
		return 1;
	}

	/**
	 * Joins host and port into one address, e.g. host "h" with port 25566 gives "h:25566"; status
	 * shows the two parts separately instead.
	 */
	private static Component host(RemoteService s) {
		return s.publicHost().isEmpty() ? Component.translatable(K + "address.unknown")
				: Component.literal(s.publicHost() + ":" + s.port());
	}

	/** A pairing code requested from a computer, with a copy button. */
	static Component codeFromComputer(RemoteService s, String computer, String code, int minutes) {
		// Reuses the same copy button and host line as /melnevex remote pair, with the requesting
		// computer's name added.
		return Component.translatable(K + "pair.computer", Component.literal(computer).withStyle(ChatFormatting.WHITE),
				copyable(code).withStyle(ChatFormatting.YELLOW), minutes, host(s));
	}

	// ------------------------------------------------------------------
	// company confirmation
	// ------------------------------------------------------------------

	/**
	 * The question a holder answers with /melnevex company confirm.
	 *
	 * A blank company means clearing it, so it gets its own sentence.
	 */
	static Component companyQuestion(String computer, String company, String id) {
		// The button runs the confirm command with the id appended, and that command parses the id
		// as a single word, so only an id without spaces round-trips through the click.
		MutableComponent confirm = Component.translatable(C + "confirm")
				.withStyle(style -> style.withColor(ChatFormatting.GREEN)
						.withClickEvent(new ClickEvent.RunCommand("/melnevex company confirm " + id))
						.withHoverEvent(new HoverEvent.ShowText(Component.translatable(C + "confirm.hover"))));

		Component who = Component.literal(computer).withStyle(ChatFormatting.WHITE);
		// An empty company selects the clearing sentence, which takes no company argument.
		if (company.isEmpty())
			return Component.translatable(C + "ask.clear", who, confirm);
		return Component.translatable(C + "ask", who, Component.literal(company).withStyle(ChatFormatting.YELLOW), confirm);
	}

	private static int confirmCompany(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CommandSourceStack source = c.getSource();
		ServerPlayer player = source.getPlayerOrException();

		RemoteService s = service(source);
		if (s == null)
			return 0;

		// A null result is treated as nothing pending for this player and id.
		String company = s.confirmCompany(player.getUUID(), StringArgumentType.getString(c, "id"));
		if (company == null) {
			source.sendFailure(Component.translatable(C + "none"));
			return 0;
		}

		// The reply is based on the name Companies.set returns, not on the requested one, so an
		// empty kept value reports "cleared".
		String kept = Companies.set(source.getServer(), player.getUUID(), company);
		if (kept.isEmpty())
			source.sendSuccess(() -> Component.translatable(C + "cleared"), false);
		else
			source.sendSuccess(() -> Component.translatable(C + "set", Component.literal(kept).withStyle(ChatFormatting.YELLOW)), false);
		return 1;
	}

	// ------------------------------------------------------------------
	// tokens
	// ------------------------------------------------------------------

	private static int tokens(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CommandSourceStack source = c.getSource();
		ServerPlayer player = source.getPlayerOrException();

		RemoteService s = service(source);
		if (s == null)
			return 0;

		// Each held entry pairs a token id with its token; an empty list gives the "none" line and
		// a result of 0.
		List<RemoteDirectory.Held> held = s.directory().held(player.getUUID());
		if (held.isEmpty())
			source.sendSuccess(() -> Component.translatable(K + "tokens.none"), false);

		for (RemoteDirectory.Held h : held) {
			// The label goes through printable with a limit of 64 before display; created and used
			// times of zero or less print as "-".
			source.sendSuccess(() -> Component.translatable(K + "token",
					Component.literal(h.id()).withStyle(ChatFormatting.YELLOW),
					RemoteService.printable(h.token().label(), 64),
					when(h.token().created()), when(h.token().used())), false);
		}
		return held.size();
	}

	private static int revoke(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		CommandSourceStack source = c.getSource();
		ServerPlayer player = source.getPlayerOrException();

		RemoteService s = service(source);
		if (s == null)
			return 0;

		String id = StringArgumentType.getString(c, "id");
		// The raw word is passed on unchanged, including "all", which the suggestions offer next
		// to the real ids. The returned list names the tokens that were revoked, and an empty list
		// means nothing matched.
		List<String> ended = s.directory().revoke(player.getUUID(), id);
		if (ended.isEmpty()) {
			source.sendFailure(Component.translatable(K + "revoke.none", id));
			return 0;
		}

		// end the live connections using the revoked tokens
		s.endTokens(ended);

		// The result is the number of revoked tokens, e.g. 3 for revoking "all" with three tokens
		// held.
		source.sendSuccess(() -> Component.translatable(K + "revoked", ended.size()), false);
		return ended.size();
	}

	// ------------------------------------------------------------------
	// sessions
	// ------------------------------------------------------------------

	/** Every live connection: player, client, address, open channels and age in minutes. */
	private static int sessions(CommandContext<CommandSourceStack> c) {
		CommandSourceStack source = c.getSource();
		RemoteService s = service(source);
		if (s == null)
			return 0;

		// Null selects every live connection, whichever player it belongs to.
		List<RemoteConnection> all = s.connections(null);
		if (all.isEmpty())
			source.sendSuccess(() -> Component.translatable(K + "sessions.all.none"), false);

		for (RemoteConnection conn : all) {
			// Collects the ida of each open route; a connection with no channels shows "-" instead
			// of an empty field.
			StringJoiner idas = new StringJoiner(", ");
			for (RemoteService.Route r : conn.channels.values())
				idas.add(r.ida());
			String open = idas.length() == 0 ? "-" : idas.toString();
			source.sendSuccess(() -> Component.translatable(K + "sessions.all.line", conn.playerName,
					conn.client, conn.address, open, minutes(conn.since)), false);
		}
		return all.size();
	}

	private static int kick(CommandContext<CommandSourceStack> c) {
		CommandSourceStack source = c.getSource();
		RemoteService s = service(source);
		if (s == null)
			return 0;

		String name = StringArgumentType.getString(c, "player");
		// The reply is sent even when n is 0, and the true flag also broadcasts it to other
		// operators.
		int n = s.kick(name);
		source.sendSuccess(() -> Component.translatable(K + "kicked", n, name), true);
		return n;
	}

	// ------------------------------------------------------------------

	/** "all" plus the ids of the tokens this player holds. */
	private static List<String> ids(CommandSourceStack source) {
		// Without a service or a player source, only "all" is suggested.
		RemoteService s = RemotePort.current();
		ServerPlayer player = source.getPlayer();
		if (s == null || player == null)
			return List.of("all");

		List<String> out = new ArrayList<>(List.of("all"));
		for (RemoteDirectory.Held h : s.directory().held(player.getUUID()))
			out.add(h.id());
		return out;
	}

	private static List<String> connected() {
		RemoteService s = RemotePort.current();
		if (s == null)
			return List.of();
		// distinct removes repeats, since one player may hold several connections.
		return s.connections(null).stream().map(conn -> conn.playerName).distinct().toList();
	}

	/**
	 * Clicking copies the exact text to the clipboard; hovering shows the copy hint.
	 */
	private static MutableComponent copyable(String text) {
		return Component.literal(text).withStyle(style -> style
				.withClickEvent(new ClickEvent.CopyToClipboard(text))
				.withHoverEvent(new HoverEvent.ShowText(Component.translatable(K + "copy"))));
	}

	/**
	 * Uses the server's default time zone and the root locale, so digits and layout do not depend
	 * on the player's language.
	 */
	private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
			.withZone(ZoneId.systemDefault());

	/**
	 * Zero or less means the event never happened and prints "-"; otherwise, e.g., a time that
	 * falls at 14:05 on the server clock prints with "14:05" as the time part.
	 */
	private static String when(long millis) {
		return millis <= 0 ? "-" : WHEN.format(Instant.ofEpochMilli(millis));
	}

	/**
	 * Integer division truncates, e.g. 150000 ms ago gives 2; a since value in the future would
	 * give a negative age, so it is clamped to 0.
	 */
	private static long minutes(long since) {
		return Math.max(0, (System.currentTimeMillis() - since) / 60000L);
	}
}
