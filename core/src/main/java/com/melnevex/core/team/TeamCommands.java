/*
 * Registers the /teams command tree and turns each branch's arguments into one TeamService call,
 * reporting the returned TeamResult as chat feedback. Helper methods resolve typed text against
 * the server's Teams data. A team name resolves only among the caller's own teams, an invite only
 * among the caller's unexpired invites, and a member only within the resolved team. Each helper
 * throws a command error when nothing matches. Suggestion providers read the same data, quoting
 * team names wherever the argument is parsed as a single string.
 */
package com.melnevex.core.team;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /teams} — every action goes through {@link TeamService}. This class is grammar and
 * suggestion lists only.
 */
public final class TeamCommands {

    /**
     * Each type builds a translated refusal that carries the unmatched text; throwing one makes
     * Brigadier report the failure instead of running the action.
     */
    private static final DynamicCommandExceptionType NO_SUCH_TEAM = new DynamicCommandExceptionType(
            name -> Component.translatable("team.melnevex_core.refused.no_such_team", name));

    private static final DynamicCommandExceptionType NO_SUCH_MEMBER = new DynamicCommandExceptionType(
            name -> Component.translatable("team.melnevex_core.refused.no_such_member", name));

    private static final DynamicCommandExceptionType NO_SUCH_COLOR = new DynamicCommandExceptionType(
            name -> Component.translatable("team.melnevex_core.refused.no_such_color", name));

    private static final DynamicCommandExceptionType NO_SUCH_ROLE = new DynamicCommandExceptionType(
            name -> Component.translatable("team.melnevex_core.refused.no_such_role", name));

    private TeamCommands() {
    }

    public static void register(RegisterCommandsEvent event, TeamService service) {
        // Team arguments read with string() need quotes around names that contain spaces, so these
        // suggestions are quoted; greedy arguments take the rest of the line and use raw names.
        SuggestionProvider<CommandSourceStack> myTeamsQuoted = (c, b) -> SharedSuggestionProvider.suggest(
                myTeams(c).map(TeamCommands::quoted), b);
        SuggestionProvider<CommandSourceStack> myTeams = (c, b) -> SharedSuggestionProvider.suggest(myTeams(c), b);
        // names of the teams with a pending invite for the player
        SuggestionProvider<CommandSourceStack> invitedTo = (c, b) -> {
            ServerPlayer player = c.getSource().getPlayer();
            // A console or other non-player source gets no suggestions rather than an error.
            if (player == null) {
                return b.buildFuture();
            }
            Teams teams = Teams.get(c.getSource().getServer());
            // Invites are filtered against the current time; an invite whose team no longer exists
            // suggests an empty string.
            return SharedSuggestionProvider.suggest(teams.invitesFor(player.getUUID(), System.currentTimeMillis())
                    .stream().map(i -> teams.team(i.team()).map(Team::name).orElse("")), b);
        };
        SuggestionProvider<CommandSourceStack> members = (c, b) -> {
            // Suggestions run while the player is still typing, so an unresolved or foreign team
            // name simply yields no member suggestions.
            try {
                return SharedSuggestionProvider.suggest(team(c).members().stream().map(TeamMember::name), b);
            } catch (CommandSyntaxException e) {
                return b.buildFuture();
            }
        };
        SuggestionProvider<CommandSourceStack> roles = (c, b) -> SharedSuggestionProvider.suggest(
                Arrays.stream(TeamRole.values()).map(TeamRole::getSerializedName), b);
        // Only these three roles are offered for invites, but the role helper parses any role name
        // that is typed.
        SuggestionProvider<CommandSourceStack> inviteRoles = (c, b) -> SharedSuggestionProvider.suggest(
                Stream.of(TeamRole.MEMBER, TeamRole.GUEST, TeamRole.INVITER).map(TeamRole::getSerializedName), b);
        SuggestionProvider<CommandSourceStack> colors = (c, b) -> SharedSuggestionProvider.suggest(
                TeamColors.PALETTE.stream().map(TeamColors.Named::name), b);

        // A bare /teams does the same as /teams list. The create and rename branches take the name
        // as a greedy string, so names may contain spaces without quotes. The invite branch
        // without a role sends MEMBER.
        event.getDispatcher().register(Commands.literal("teams")
                .executes(TeamCommands::list)
                .then(Commands.literal("list").executes(TeamCommands::list))
                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(c -> report(c, service.create(player(c),
                                        StringArgumentType.getString(c, "name"), -1)))))
                .then(Commands.literal("invite")
                        .then(Commands.argument("team", StringArgumentType.string()).suggests(myTeamsQuoted)
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(c -> report(c, service.invite(player(c), team(c).id(),
                                                EntityArgument.getPlayer(c, "player"), TeamRole.MEMBER)))
                                        .then(Commands.argument("role", StringArgumentType.word()).suggests(inviteRoles)
                                                .executes(c -> report(c, service.invite(player(c), team(c).id(),
                                                        EntityArgument.getPlayer(c, "player"), role(c))))))))
                .then(Commands.literal("accept")
                        .then(Commands.argument("team", StringArgumentType.greedyString()).suggests(invitedTo)
                                .executes(c -> report(c, service.accept(player(c), invited(c).team())))))
                .then(Commands.literal("decline")
                        .then(Commands.argument("team", StringArgumentType.greedyString()).suggests(invitedTo)
                                .executes(c -> report(c, service.decline(player(c), invited(c).team())))))
                .then(Commands.literal("leave")
                        .then(Commands.argument("team", StringArgumentType.greedyString()).suggests(myTeams)
                                .executes(c -> report(c, service.leave(player(c), team(c).id())))))
                .then(Commands.literal("disband")
                        .then(Commands.argument("team", StringArgumentType.greedyString()).suggests(myTeams)
                                .executes(c -> report(c, service.disband(player(c), team(c).id())))))
                .then(Commands.literal("kick")
                        .then(Commands.argument("team", StringArgumentType.string()).suggests(myTeamsQuoted)
                                .then(Commands.argument("player", StringArgumentType.word()).suggests(members)
                                        .executes(c -> report(c, service.kick(player(c), team(c).id(),
                                                member(c).id()))))))
                .then(Commands.literal("role")
                        .then(Commands.argument("team", StringArgumentType.string()).suggests(myTeamsQuoted)
                                .then(Commands.argument("player", StringArgumentType.word()).suggests(members)
                                        .then(Commands.argument("role", StringArgumentType.word())
                                                .suggests(roles)
                                                .executes(c -> report(c, service.setRole(player(c), team(c).id(),
                                                        member(c).id(), role(c))))))))
                .then(Commands.literal("color")
                        .then(Commands.argument("team", StringArgumentType.string()).suggests(myTeamsQuoted)
                                .then(Commands.argument("color", StringArgumentType.word()).suggests(colors)
                                        .executes(c -> report(c, service.recolor(player(c), team(c).id(),
                                                color(c)))))))
                .then(Commands.literal("rename")
                        .then(Commands.argument("team", StringArgumentType.string()).suggests(myTeamsQuoted)
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(c -> report(c, service.rename(player(c), team(c).id(),
                                                StringArgumentType.getString(c, "name")))))))
        );
    }

    /** Sends the result's message as success or failure; returns 1 on success, 0 otherwise. */
    private static int report(CommandContext<CommandSourceStack> context, TeamResult result) {
        if (result.ok()) {
            // The message is passed as a supplier, and false keeps it from being broadcast to
            // operators.
            context.getSource().sendSuccess(result::message, false);
        } else {
            context.getSource().sendFailure(result.message());
        }
        return result.ok() ? 1 : 0;
    }

    /**
     * Prints one line per team the caller holds, showing the caller's role and the team size with
     * a roster on hover, then one line per live invite. It returns the number of teams, so a
     * caller with only invites gets 0.
     */
    private static int list(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = player(context);
        Teams teams = Teams.get(context.getSource().getServer());
        List<Team> mine = teams.teamsOf(player.getUUID());
        List<TeamInvite> invites = teams.invitesFor(player.getUUID(), System.currentTimeMillis());
        // With no teams and no invites it prints a single none line and counts as 0.
        if (mine.isEmpty() && invites.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.translatable("team.melnevex_core.list.none"), false);
            return 0;
        }
        // the roster shows on hover over the team name
        for (Team team : mine) {
            MutableComponent roster = Component.empty();
            for (TeamMember member : team.members()) {
                // A member counts as online when the server's player list currently holds their
                // UUID.
                boolean online = context.getSource().getServer().getPlayerList().getPlayer(member.id()) != null;
                // A newline goes before every entry except the first, detected by whether the
                // roster has any siblings yet.
                if (!roster.getSiblings().isEmpty()) {
                    roster.append("\n");
                }
                roster.append(Component.translatable("team.melnevex_core.list.member",
                        member.name(), Component.translatable(member.role().translationKey()),
                        Component.translatable(online ? "team.melnevex_core.online"
                                : "team.melnevex_core.offline")));
            }
            MutableComponent name = TeamService.teamName(team)
                    .withStyle(s -> s.withHoverEvent(new HoverEvent.ShowText(roster)));
            // The caller is a member of every team in this loop, so GUEST is only a fallback.
            TeamRole role = team.role(player.getUUID()).orElse(TeamRole.GUEST);
            context.getSource().sendSuccess(() -> Component.translatable("team.melnevex_core.list.team",
                    name, Component.translatable(role.translationKey()), team.size()), false);
        }
        for (TeamInvite invite : invites) {
            // An invite whose team no longer exists is skipped without output.
            teams.team(invite.team()).ifPresent(team -> context.getSource().sendSuccess(
                    () -> TeamService.invitation(team, invite.fromName(), invite.role()), false));
        }
        return mine.size();
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Throws a command error when the source is not a player, such as the console.
        return context.getSource().getPlayerOrException();
    }

    private static Stream<String> myTeams(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            return Stream.empty();
        }
        return Teams.get(context.getSource().getServer()).teamsOf(player.getUUID()).stream().map(Team::name);
    }

    private static Team team(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Stripping lets a greedy argument with stray spaces still match.
        String name = StringArgumentType.getString(context, "team").strip();
        ServerPlayer player = player(context);
        Teams teams = Teams.get(context.getSource().getServer());
        // Lookup is limited to teams the caller belongs to, so naming someone else's team reports
        // no such team, just like a name that doesn't exist.
        return teams.named(name).filter(t -> t.has(player.getUUID()))
                .orElseThrow(() -> NO_SUCH_TEAM.create(name));
    }

    /** {@code accept} and {@code decline} name a team that asked, which is not necessarily one you hold. */
    private static TeamInvite invited(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Searches the caller's unexpired invites instead of their memberships, since the caller
        // is not in that team yet.
        String name = StringArgumentType.getString(context, "team").strip();
        ServerPlayer player = player(context);
        return Teams.get(context.getSource().getServer())
                .inviteNamed(player.getUUID(), name, System.currentTimeMillis())
                .orElseThrow(() -> NO_SUCH_TEAM.create(name));
    }

    private static TeamMember member(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Resolves the team again from the same context, so an unknown team fails with the team
        // error before any member is looked up; member names match regardless of case.
        String name = StringArgumentType.getString(context, "player");
        return team(context).memberNamed(name).orElseThrow(() -> NO_SUCH_MEMBER.create(name));
    }

    private static TeamRole role(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The typed role is lower-cased before it is compared exactly with each serialized name,
        // so the case the player types does not matter.
        String name = StringArgumentType.getString(context, "role").toLowerCase(Locale.ROOT);
        return Arrays.stream(TeamRole.values()).filter(r -> r.getSerializedName().equals(name)).findFirst()
                .orElseThrow(() -> NO_SUCH_ROLE.create(name));
    }

    private static int color(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String text = StringArgumentType.getString(context, "color");
        // Accepts a palette name or six hex digits with an optional leading hash, such as sky or
        // #5fb8ff; anything else throws the colour error.
        OptionalInt rgb = TeamColors.parse(text);
        if (rgb.isEmpty()) {
            throw NO_SUCH_COLOR.create(text);
        }
        return rgb.getAsInt();
    }

    /** A team name holding a space must be quoted, or the parser hands the command half a name. */
    static String quoted(String name) {
        // Any character Brigadier would not accept in an unquoted string, such as a space, makes
        // the whole name quoted; Red Team becomes "Red Team" while reds is left bare.
        for (int i = 0; i < name.length(); i++) {
            if (!StringReader.isAllowedInUnquotedString(name.charAt(i))) {
                return "\"" + name + "\"";
            }
        }
        return name;
    }
}
