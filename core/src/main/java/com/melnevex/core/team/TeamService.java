/*
 * Handles team actions on the server: action packets from clients are rate-limited, applied to the
 * per-server Teams store, and answered with a Notice. On success, the affected players receive
 * fresh View snapshots and chat lines through the Outbox, and the static listeners are told.
 * Control runs from onAct through the act switch into one action method, and most successful paths
 * end in changed(), which merges the players captured before the change with the team's current
 * members. The listener list is static and shared by every instance, while the cooldown map
 * belongs to one instance and is emptied on logout and reset. Cooldowns count game ticks, but
 * invite timestamps and expiry use the injected clock.
 */
package com.melnevex.core.team;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jspecify.annotations.Nullable;

/**
 * The networking and the cross player logic of teams.
 *
 * Every outside effect goes through an {@link Outbox}, so the service
 * can be driven with a replacement outbox and clock. Every change pushes
 * a fresh {@link TeamPayloads.View} to the affected players and informs
 * the registered {@link Listener}s.
 */
public final class TeamService {

    /**
     * Passed to event.registrar as the version string for all three payloads registered below.
     */
    private static final String PAYLOADS = "1";

    /** Periodic housekeeping: expired invites. */
    private static final int PURGE_TICKS = 300;
    /** Minimum game ticks between two accepted actions from one player. */
    private static final int COOLDOWN_TICKS = 2;

    /** Something team relevant for other mods to hang on. */
    public interface Listener {
        /**
         * Called synchronously from changed() after a successful change; an exception here stops
         * the loop, so later listeners miss that change and the calling action method fails.
         */
        void changed(MinecraftServer server, Change change);
    }

    /** What changed, for {@link Listener}: the team id and its members. */
    public record Change(int team, boolean disbanded, Set<UUID> players) {
    }

    /**
     * Static, so every TeamService instance, including one built with a replacement outbox,
     * notifies the same listeners; the copy-on-write list lets listen() run while changed()
     * iterates.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    /** Late listeners miss the changes made before they were added. */
    public static void listen(Listener listener) {
        // Duplicates are not filtered, so a listener added twice is called twice per change.
        LISTENERS.add(listener);
    }

    private final Outbox out;
    /**
     * Milliseconds by default; used only for invite creation, expiry and the remaining-seconds
     * countdown, never for the action cooldown.
     */
    private final LongSupplier clock;

    /** Last accepted action time per player, for the cooldown. */
    private final Map<UUID, Long> lastAct = new ConcurrentHashMap<>();

    public TeamService() {
        // Production wiring: the live outbox and the wall clock.
        this(Outbox.LIVE, System::currentTimeMillis);
    }

    public TeamService(Outbox out, LongSupplier clock) {
        this.out = out;
        this.clock = clock;
    }

    /**
     * Must run during payload registration; Act is the only client-to-server payload, and onAct is
     * its sole handler, while View and Notice only travel to the client.
     */
    public void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PAYLOADS);
        registrar.playToClient(TeamPayloads.View.TYPE, TeamPayloads.View.STREAM_CODEC);
        registrar.playToClient(TeamPayloads.Notice.TYPE, TeamPayloads.Notice.STREAM_CODEC);
        registrar.playToServer(TeamPayloads.Act.TYPE, TeamPayloads.Act.STREAM_CODEC, this::onAct);
    }

    private void onAct(TeamPayloads.Act act, IPayloadContext context) {
        // Payloads whose context has no server player are ignored.
        if (!(context.player() instanceof ServerPlayer player)) return;
        // The work runs on the server's main thread, so the Teams store and player-list lookups
        // are only touched from that thread.
        context.enqueueWork(() -> {
            long now = player.level().getGameTime();
            Long last = lastAct.get(player.getUUID());
            // A packet flood is rejected; the rate stays far above
            // anything a human does.
            if (last != null && now - last < COOLDOWN_TICKS && now >= last) return;
            // Stored before the action runs, so a refused action still starts a new cooldown.
            lastAct.put(player.getUUID(), now);

            TeamResult result = act(player, act);
            // A successful move gets no notice: the reordered list
            // already is the feedback.
            if (act.action() != TeamPayloads.Action.MOVE || !result.ok()) {
                notice(player, result);
            }
        });
    }

    public void notice(ServerPlayer player, TeamResult result) {
        out.send(player, new TeamPayloads.Notice(result.ok(), result.message()));
    }

    /** Carries out one action a player sent. */
    public TeamResult act(ServerPlayer actor, TeamPayloads.Act act) {
        MinecraftServer server = actor.level().getServer();
        // Enum switch expression without a default, so every Action constant must have a case
        // here.
        return switch (act.action()) {
            // The value field doubles as the colour; a negative value asks create() to pick one.
            case CREATE -> create(actor, act.text(), act.value());
            case INVITE -> {
                // Matches the stripped text against online player names; an unknown or offline
                // name is refused with "no_player" and invite() is never called.
                ServerPlayer target = server.getPlayerList().getPlayerByName(act.text().strip());
                yield target == null
                        ? TeamResult.refused("no_player", act.text().strip())
                        : invite(actor, act.team(), target, TeamRole.byId(act.value()));
            }
            case ACCEPT -> accept(actor, act.team());
            case DECLINE -> decline(actor, act.team());
            case LEAVE -> leave(actor, act.team());
            case KICK -> kick(actor, act.team(), act.target());
            case ROLE -> setRole(actor, act.team(), act.target(), TeamRole.byId(act.value()));
            case COLOR -> recolor(actor, act.team(), act.value());
            case RENAME -> rename(actor, act.team(), act.text());
            case DISBAND -> disband(actor, act.team());
            case MOVE -> move(actor, act.team(), act.value());
            // Any non-zero value means hidden.
            case HIDE -> setHidden(actor, act.team(), act.value() != 0);
        };
    }

    public TeamResult create(ServerPlayer actor, String name, int color) {
        Teams teams = Teams.get(server(actor));
        // A negative colour is replaced by TeamColors.fresh, given the colours of the teams the
        // actor already belongs to; any other value is used unchanged.
        int rgb = color < 0
                ? TeamColors.fresh(teams.teamsOf(actor.getUUID()).stream().map(Team::color).toList())
                : color;

        TeamResult result = teams.create(actor.getUUID(), name(actor), name, rgb);
        // Only the creator is passed as concerned; changed() adds the new team's members itself.
        if (result.ok()) changed(server(actor), result.team(), false, Set.of(actor.getUUID()));
        return result;
    }

    public TeamResult invite(ServerPlayer actor, int team, ServerPlayer target, TeamRole role) {
        MinecraftServer server = server(actor);
        Teams teams = Teams.get(server);
        TeamResult result = teams.invite(actor.getUUID(), team, target.getUUID(),
                name(target), role, clock.getAsLong());
        // A refused invite sends no chat and no snapshot; onAct reports it through the Notice.
        if (!result.ok()) return result;

        // Only the target hears about the invite.
        Team t = teams.team(team).orElseThrow();
        out.tell(target, invitation(t, name(actor), role));
        // Only the target is synced, and changed() is not called, so team members and listeners
        // are not told about pending invites.
        sync(server, List.of(target.getUUID()), null);
        return result;
    }

    public TeamResult accept(ServerPlayer player, int team) {
        MinecraftServer server = server(player);
        Teams teams = Teams.get(server);
        TeamResult result = teams.accept(player.getUUID(), name(player), team, clock.getAsLong());
        if (!result.ok()) {
            // Expired or gone: the invite is stale, take it off the screen.
            sync(server, List.of(player.getUUID()), null);
            return result;
        }

        Team t = teams.team(team).orElseThrow();
        // The joining player is excluded from the chat line; the other online members see it.
        tellTeam(server, t, player.getUUID(),
                Component.translatable("team.melnevex_core.chat.joined", name(player), teamName(t)));
        // The joiner is added explicitly to the concerned set along with the members.
        changed(server, team, false, members(t, player.getUUID()));
        return result;
    }

    public TeamResult decline(ServerPlayer player, int team) {
        MinecraftServer server = server(player);
        Teams teams = Teams.get(server);
        // Capture the inviter before the invite disappears.
        Optional<UUID> from = teams.invitesFor(player.getUUID(), clock.getAsLong()).stream()
                .filter(i -> i.team() == team)
                .map(TeamInvite::from)
                .findFirst();

        // Decline reads the clock again; the inviter was looked up before this call with its own
        // clock reading.
        TeamResult result = teams.decline(player.getUUID(), team, clock.getAsLong());
        // Synced whether or not the decline succeeded, so the invite list is corrected either way.
        sync(server, List.of(player.getUUID()), null);
        // The inviter is told only when they are online and the team still exists; if several
        // invites for that team are open, the first one returned names the inviter.
        if (result.ok() && from.isPresent()) {
            ServerPlayer inviter = server.getPlayerList().getPlayer(from.get());
            Optional<Team> t = teams.team(team);
            if (inviter != null && t.isPresent()) {
                out.tell(inviter, Component.translatable("team.melnevex_core.chat.declined",
                        name(player), teamName(t.get())));
            }
        }
        return result;
    }

    public TeamResult leave(ServerPlayer player, int team) {
        MinecraftServer server = server(player);
        Teams teams = Teams.get(server);
        Optional<Team> before = teams.team(team);
        // Captured before the leave so the leaving player, no longer a member afterwards, still
        // gets a snapshot and appears in the Change.
        Set<UUID> concerned = before.map(t -> members(t, null)).orElse(Set.of());

        TeamResult result = teams.leave(player.getUUID(), team);
        if (!result.ok()) return result;

        // If the team cannot be found after the leave, it is reported as disbanded and no chat
        // line goes out.
        boolean gone = teams.team(team).isEmpty();
        if (!gone) {
            // The snapshot from before the leave supplies the team name and the recipients,
            // excluding the leaving player.
            tellTeam(server, before.get(), player.getUUID(),
                    Component.translatable("team.melnevex_core.chat.left", name(player), teamName(before.get())));
        }
        changed(server, team, gone, concerned);
        return result;
    }

    public TeamResult kick(ServerPlayer actor, int team, UUID target) {
        MinecraftServer server = server(actor);
        Teams teams = Teams.get(server);
        Optional<Team> before = teams.team(team);
        // The kicked player is in this pre-kick set, so they are synced and appear in the Change
        // even though they are no longer a member.
        Set<UUID> concerned = before.map(t -> members(t, null)).orElse(Set.of());

        TeamResult result = teams.kick(actor.getUUID(), team, target);
        if (!result.ok()) return result;

        ServerPlayer them = server.getPlayerList().getPlayer(target);
        if (them != null) {
            // Only an online kicked player gets the chat line; the name comes from the team as it
            // was before the kick.
            out.tell(them, Component.translatable("team.melnevex_core.chat.removed", teamName(before.get())));
        }
        changed(server, team, false, concerned);
        return result;
    }

    public TeamResult setRole(ServerPlayer actor, int team, UUID target, TeamRole role) {
        MinecraftServer server = server(actor);
        Teams teams = Teams.get(server);
        TeamResult result = teams.setRole(actor.getUUID(), team, target, role);
        if (!result.ok()) return result;

        Team t = teams.team(team).orElseThrow();
        // A leader change is announced to the whole team except the actor; any other role is told
        // only to the target, if online.
        if (role == TeamRole.LEADER) {
            // A new leader is announced to the whole team.
            String leader = t.member(target)
                    .map(TeamMember::name).orElse("?");
            tellTeam(server, t, actor.getUUID(),
                    Component.translatable("team.melnevex_core.chat.passed", leader, teamName(t)));
        } else {
            ServerPlayer them = server.getPlayerList().getPlayer(target);
            if (them != null) {
                out.tell(them, Component.translatable("team.melnevex_core.chat.role",
                        Component.translatable(role.translationKey()), teamName(t)));
            }
        }
        // Every member is synced on any successful role change, not just the target.
        changed(server, team, false, members(t, null));
        return result;
    }

    public TeamResult recolor(ServerPlayer actor, int team, int color) {
        // Recolour and rename go through simple(): no chat, only a resync of the team's current
        // members.
        return simple(actor, team, teams -> teams.recolor(actor.getUUID(), team, color));
    }

    public TeamResult rename(ServerPlayer actor, int team, String name) {
        return simple(actor, team, teams -> teams.rename(actor.getUUID(), team, name));
    }

    public TeamResult disband(ServerPlayer actor, int team) {
        MinecraftServer server = server(actor);
        Teams teams = Teams.get(server);
        Optional<Team> before = teams.team(team);
        // The membership must be captured now, because after disbanding the team no longer exists
        // and changed() can add nobody.
        Set<UUID> concerned = before.map(t -> members(t, null)).orElse(Set.of());

        TeamResult result = teams.disband(actor.getUUID(), team);
        if (!result.ok()) return result;

        Component gone = Component.translatable("team.melnevex_core.chat.disbanded", teamName(before.get()));
        for (UUID member : concerned) {
            ServerPlayer p = server.getPlayerList().getPlayer(member);
            // Reference comparison skips the actor, who gets their feedback from the Notice
            // instead of chat.
            if (p != null && p != actor) out.tell(p, gone);
        }
        changed(server, team, true, concerned);
        return result;
    }

    /** Moves the team in the player's own list; no chat message goes out. */
    public TeamResult move(ServerPlayer player, int team, int delta) {
        MinecraftServer server = server(player);
        // Reordering is per player, so only the mover is passed as concerned; changed() still adds
        // the team's current members if the team is found.
        TeamResult result = Teams.get(server).move(player.getUUID(), team, delta);
        if (result.ok()) changed(server, team, false, Set.of(player.getUUID()));
        return result;
    }

    public TeamResult setHidden(ServerPlayer player, int team, boolean hidden) {
        MinecraftServer server = server(player);
        // Hiding is stored per player and passed only that player as concerned; as with move,
        // changed() adds the team's current members if the team is found.
        TeamResult result = Teams.get(server).setHidden(player.getUUID(), team, hidden);
        if (result.ok()) changed(server, team, false, Set.of(player.getUUID()));
        return result;
    }

    /** A change after which the team is simply re-read and synced to its members. */
    private TeamResult simple(ServerPlayer actor, int team, Function<Teams, TeamResult> change) {
        MinecraftServer server = server(actor);
        Teams teams = Teams.get(server);
        TeamResult result = change.apply(teams);
        if (result.ok()) {
            // The team is re-read after the change; if it cannot be found, only listeners hear of
            // it and nobody is synced.
            changed(server, team, false, teams.team(team).map(t -> members(t, null)).orElse(Set.of()));
        }
        return result;
    }

    /** Pushes a fresh snapshot to the named players, only those who are online. */
    public void sync(MinecraftServer server, Iterable<UUID> players, @Nullable UUID leaving) {
        for (UUID id : players) {
            // The leaving player is skipped here, and view() also marks them offline for everyone
            // else.
            if (id.equals(leaving)) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // Players who are offline are skipped; each online player gets a snapshot built for
            // their own id.
            if (player != null) out.send(player, view(server, id, leaving));
        }
    }

    /**
     * The whole of what one player sees: their teams and open invites.
     * {@code leaving} is treated as offline, for the logout sync.
     */
    public TeamPayloads.View view(MinecraftServer server, UUID player, @Nullable UUID leaving) {
        Teams teams = Teams.get(server);
        // One reading of the clock serves both the invite filter and the countdowns, so they
        // agree.
        long now = clock.getAsLong();

        // Teams the player hid are still listed, flagged as hidden.
        Set<Integer> hidden = teams.hiddenBy(player);

        List<TeamPayloads.TeamView> mine = new ArrayList<>();
        for (Team team : teams.teamsOf(player)) {
            List<TeamPayloads.MemberView> members = new ArrayList<>();
            for (TeamMember member : team.members()) {
                // The leaving player is forced offline even while the player list still holds
                // them.
                boolean online = !member.id().equals(leaving)
                        && server.getPlayerList().getPlayer(member.id()) != null;
                members.add(new TeamPayloads.MemberView(member.id(), member.name(), member.role(), online));
            }
            mine.add(new TeamPayloads.TeamView(team.id(), team.name(), team.color(),
                    team.role(player).orElse(TeamRole.GUEST), hidden.contains(team.id()), members));
        }

        List<TeamPayloads.InviteView> invites = new ArrayList<>();
        List<TeamInvite> waiting = teams.invitesFor(player, now);
        // Only the newest 64 invites are sent.
        for (TeamInvite invite : waiting.subList(Math.max(0, waiting.size() - 64), waiting.size())) {
            // Throws if an open invite points to a team the store no longer has.
            Team team = teams.team(invite.team()).orElseThrow();
            // Rounds the remaining milliseconds up to whole seconds, with a floor of 1: 1500 ms
            // gives (1500+999)/1000 = 2, 1000 ms gives 1, and 0 or less gives 1.
            int seconds = (int) Math.max(1, (invite.expires() - now + 999) / 1000);
            invites.add(new TeamPayloads.InviteView(team.id(), team.name(), team.color(),
                    invite.fromName(), invite.role(), seconds));
        }
        return new TeamPayloads.View(mine, invites);
    }

    /** A player just joined the server. */
    public void login(ServerPlayer player) {
        MinecraftServer server = server(player);
        Teams teams = Teams.get(server);
        // The profile name is stored before the snapshots are built from stored member names.
        teams.rememberName(player.getUUID(), name(player));

        // Syncs the player and everyone who shares a team with them, so teammates see them come
        // online.
        sync(server, teammates(teams, player.getUUID()), null);

        // Open invites are repeated in chat so they are not missed.
        for (TeamInvite invite : teams.invitesFor(player.getUUID(), clock.getAsLong())) {
            // Invites whose team no longer exists are skipped.
            teams.team(invite.team()).ifPresent(team ->
                    out.tell(player, invitation(team, invite.fromName(), invite.role())));
        }
    }

    public void logout(ServerPlayer player) {
        MinecraftServer server = server(player);
        Set<UUID> others = teammates(Teams.get(server), player.getUUID());
        // Removing the player here is redundant with sync's leaving check but keeps the set to the
        // teammates who stay.
        others.remove(player.getUUID());
        sync(server, others, player.getUUID());
        // Forgetting the cooldown stamp keeps the map from growing with players who have left.
        lastAct.remove(player.getUUID());
    }

    public void tick(MinecraftServer server) {
        // Runs on ticks that are multiples of 300, at 20 ticks per second about every 15 seconds.
        if (server.getTickCount() % PURGE_TICKS != 0) return;
        List<TeamInvite> gone = Teams.get(server).purge(clock.getAsLong());
        if (!gone.isEmpty()) {
            // Each affected invitee is synced once, so expired invites disappear from their
            // screens.
            sync(server, gone.stream().map(TeamInvite::player).distinct().toList(), null);
        }
    }

    /** Drops the cooldown memory. */
    public void reset() {
        lastAct.clear();
    }

    /** The single point where something changed: sync everyone concerned, tell other mods. */
    private void changed(MinecraftServer server, int team, boolean disbanded, Set<UUID> concerned) {
        // Insertion-ordered union without duplicates: the pre-change players first, then the
        // current members.
        Set<UUID> all = new LinkedHashSet<>(concerned);
        // Adds current members, such as a new joiner; a removed team adds nothing.
        Teams.get(server).team(team).ifPresent(t -> all.addAll(t.ids()));
        sync(server, all, null);
        // Listeners receive an unmodifiable copy, so they cannot alter the set used here.
        Change change = new Change(team, disbanded, Set.copyOf(all));
        for (Listener listener : LISTENERS) listener.changed(server, change);
    }

    private static Set<UUID> teammates(Teams teams, UUID player) {
        Set<UUID> out = new LinkedHashSet<>();
        // The player is included even when they belong to no team.
        out.add(player);
        for (Team team : teams.teamsOf(player)) out.addAll(team.ids());
        return out;
    }

    private static Set<UUID> members(Team team, @Nullable UUID also) {
        Set<UUID> out = new LinkedHashSet<>(team.ids());
        if (also != null) out.add(also);
        return out;
    }

    private void tellTeam(MinecraftServer server, Team team, @Nullable UUID except, Component message) {
        for (UUID member : team.ids()) {
            // The excepted id is skipped, and offline members are skipped silently.
            if (member.equals(except)) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(member);
            if (p != null) out.tell(p, message);
        }
    }

    /** A team name in its own color. */
    public static MutableComponent teamName(Team team) {
        // The OR sets the alpha byte to fully opaque: colour 0x3366cc becomes 0xff3366cc.
        return Component.literal(team.name()).withColor(0xff000000 | team.color());
    }

    static Component invitation(Team team, String from, TeamRole role) {
        return invitation(team.name(), team.color(), from, role);
    }

    /** The chat invitation with clickable accept and decline buttons. */
    public static Component invitation(String name, int color, String from, TeamRole role) {
        // The buttons run the matching commands with the team's name.
        MutableComponent accept = Component.translatable("team.melnevex_core.chat.accept")
                .withStyle(s -> s.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand("/teams accept " + name))
                        .withHoverEvent(new HoverEvent.ShowText(
                                Component.translatable("team.melnevex_core.chat.accept.hover", name))));
        // Red and not bold, unlike the bold green accept button; both buttons carry the team name
        // in their command.
        MutableComponent decline = Component.translatable("team.melnevex_core.chat.decline")
                .withStyle(s -> s.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent.RunCommand("/teams decline " + name))
                        .withHoverEvent(new HoverEvent.ShowText(
                                Component.translatable("team.melnevex_core.chat.decline.hover", name))));

        // The six values fill the translation's placeholders in this order: inviter, coloured team
        // name, role, accept button, decline button, and the number.
        return Component.translatable("team.melnevex_core.chat.invited",
                from,
                Component.literal(name).withColor(0xff000000 | color),
                Component.translatable(role.translationKey()),
                accept, decline,
                10L);
    }

    static String name(ServerPlayer player) {
        // Uses the game profile name, which is stored as the member and inviter name.
        return player.getGameProfile().name();
    }

    private static MinecraftServer server(ServerPlayer player) {
        return player.level().getServer();
    }
}
