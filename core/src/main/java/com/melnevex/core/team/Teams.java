/*
 * Keeps every team, every pending invite and each player's own layout (the order of their teams
 * and which teams they hide) in one server save, loaded or created through get and written through
 * CODEC. Each command method runs its checks in turn and returns a TeamResult refusal at the first
 * that fails; otherwise it changes the maps and calls setDirty so the save is rewritten. Invites
 * are pruned lazily by purge, which invite, accept and decline run before reading the list. Teams
 * and members are taken away through remove and forget, which also drop the team id from the
 * affected players' order and hidden entries.
 */
package com.melnevex.core.team;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * All the teams on the server and every outstanding invite, kept in one world save.
 * All the rules live here as methods that return a {@link TeamResult} rather than throwing.
 */
public final class Teams extends SavedData {

    /**
     * Compared with teamsOf(player).size() both in create and in accept, so a player already on
     * ten teams can neither found nor join another.
     */
    public static final int MAX_TEAMS_EACH     = 10;
    /**
     * Checked when inviting and again when accepting, because several invites can be open while
     * the team fills up.
     */
    public static final int MAX_MEMBERS        = 50;
    /** Open invites per team. A re-invite to the same player renews rather than counting twice. */
    public static final int MAX_INVITES        = 20;
    /**
     * NAME_MIN and NAME_MAX bound the cleaned name, measured after formatting codes are dropped
     * and spaces collapse.
     */
    public static final int NAME_MIN           = 2;
    public static final int NAME_MAX           = 24;
    /**
     * Ten minutes: an invite made at nowMillis t stores t + 600000 as its expiry.
     */
    public static final long INVITE_MILLIS     = 10 * 60_000L;

    /** What a team can be called beyond letters and digits (spaces collapse to one). */
    private static final String NAME_MARKS = "-_'.&!";

    /** One player's own things: which teams they keep and which the map hides from them. */
    private record Prefs(UUID player, List<Integer> order, List<Integer> hidden) {
        /**
         * A missing order or hidden field reads back as an empty list, so a player entry carrying
         * only one of them loads.
         */
        static final Codec<Prefs> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(Prefs::player),
                Codec.INT.listOf().optionalFieldOf("order", List.of()).forGetter(Prefs::order),
                Codec.INT.listOf().optionalFieldOf("hidden", List.of()).forGetter(Prefs::hidden)
        ).apply(i, Prefs::new));
    }

    /**
     * A missing next reads as 1. Teams are written in the map's insertion order, and the two
     * per-player maps are flattened into Prefs entries by prefs().
     */
    static final Codec<Teams> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("next", 1).forGetter(d -> d.next),
            Team.CODEC.listOf().optionalFieldOf("teams", List.of()).forGetter(d -> List.copyOf(d.teams.values())),
            TeamInvite.CODEC.listOf().optionalFieldOf("invites", List.of()).forGetter(d -> List.copyOf(d.invites)),
            Prefs.CODEC.listOf().optionalFieldOf("players", List.of()).forGetter(Teams::prefs))
            .apply(i, (next, teams, invites, prefs) -> new Teams(next, teams, invites, prefs)));

    /**
     * Teams::new builds the empty instance used when the world has no teams save yet.
     */
    public static final SavedDataType<Teams> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_core", "teams"),
            Teams::new,
            CODEC);

    /**
     * The id the next created team gets. The constructor raises it past every loaded team id: a
     * stored next of 1 with teams 3 and 7 yields 8.
     */
    private int next;
    /**
     * Insertion order matters: teamsOf appends teams missing from a player's order in this order,
     * and the codec saves them in it.
     */
    private final Map<Integer, Team> teams = new LinkedHashMap<>();
    private final List<TeamInvite> invites = new ArrayList<>();
    /**
     * Per player, the team ids in the order they chose. It can lag behind actual membership, which
     * teamsOf repairs when reading.
     */
    private final Map<UUID, List<Integer>> order = new HashMap<>();
    /**
     * Per player, the team ids hidden from their map. Entries are removed once empty, here and on
     * load.
     */
    private final Map<UUID, Set<Integer>> hidden = new HashMap<>();

    public Teams() { this(1, List.of(), List.of(), List.of()); }

    private Teams(int next, List<Team> teams, List<TeamInvite> invites, List<Prefs> prefs) {
        this.next = next;
        for (Team t : teams) {
            // Teams with no members are not loaded, yet the next line still runs for them, so
            // their id is not handed out again.
            if (t.size() > 0) this.teams.put(t.id(), t);
            this.next = Math.max(this.next, t.id() + 1);
        }
        this.invites.addAll(invites);
        for (Prefs p : prefs) {
            order.put(p.player(), new ArrayList<>(p.order()));
            // Only non-empty hidden sets are kept, matching how setHidden and forget remove a
            // player's set once it is empty.
            if (!p.hidden().isEmpty()) hidden.put(p.player(), new HashSet<>(p.hidden()));
        }
    }

    public static Teams get(MinecraftServer server) {
        // Returns the instance the server's data storage already holds, or has it load the save or
        // build a fresh one through TYPE.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    private List<Prefs> prefs() {
        // Every player with an order list, a hidden set or both is written exactly once; players
        // with an order come first.
        Set<UUID> keys = new LinkedHashSet<>(order.keySet());
        keys.addAll(hidden.keySet());
        List<Prefs> out = new ArrayList<>();
        for (UUID k : keys) out.add(new Prefs(k, List.copyOf(order.getOrDefault(k, List.of())),
                List.copyOf(hidden.getOrDefault(k, Set.of()))));
        return out;
    }

    // --- queries --------------------------------------------------------------------------------

    public Collection<Team> all() { return List.copyOf(teams.values()); }

    public Optional<Team> team(int id) { return Optional.ofNullable(teams.get(id)); }

    /** A team by the name a player typed: matched case-blind after tidying the name. */
    public Optional<Team> named(String name) {
        // Both the typed name and each stored name go through key, so "  red   TEAM" finds a team
        // called "Red Team".
        String key = key(name);
        return teams.values().stream().filter(t -> key(t.name()).equals(key)).findFirst();
    }

    /** The teams a player is on, in the order they keep them; teams missing from that order follow. */
    public List<Team> teamsOf(UUID player) {
        List<Team> out = new ArrayList<>();
        // The player's own order comes first. Ids of teams that are gone or that the player has
        // left are skipped, and so are repeats.
        for (int id : order.getOrDefault(player, List.of())) {
            Team t = teams.get(id);
            if (t != null && t.has(player) && !out.contains(t)) out.add(t);
        }
        // Teams the player is on but never placed follow in map order. With order [5, 2] and
        // membership in 2, 5 and 9, the result is teams 5, 2, 9.
        for (Team t : teams.values()) if (t.has(player) && !out.contains(t)) out.add(t);
        return out;
    }

    /** The teams a player has switched off their own map. */
    public Set<Integer> hiddenBy(UUID player) { return Set.copyOf(hidden.getOrDefault(player, Set.of())); }

    /** Whether two players belong to at least one common team. */
    public boolean shareTeam(UUID a, UUID b) {
        // When a and b are the same player, this is true as soon as they are on any team.
        return teams.values().stream().anyMatch(t -> t.has(a) && t.has(b));
    }

    /** The invites a player is holding open right now. */
    public List<TeamInvite> invitesFor(UUID player, long nowMillis) {
        return invites.stream()
                .filter(i -> i.player().equals(player) && !i.expired(nowMillis) && teams.containsKey(i.team()))
                .toList();
    }

    /** The open invites a team has out. */
    public List<TeamInvite> invitesOf(int team, long nowMillis) {
        // Unlike invitesFor, this keeps invites whatever the state of their team; invite relies on
        // it only to count a live team's open invites.
        return invites.stream().filter(i -> i.team() == team && !i.expired(nowMillis)).toList();
    }

    /** An open invite by the team a player typed, as {@link #named} matches a name. */
    public Optional<TeamInvite> inviteNamed(UUID player, String name, long nowMillis) {
        String key = key(name);
        return invitesFor(player, nowMillis).stream()
                .filter(i -> key(teams.get(i.team()).name()).equals(key)).findFirst();
    }

    /**
     * The team whose minimap arrow shows the target to the viewer: the first of the given teams,
     * in order, that the viewer has not hidden, that holds the target and whose role for the viewer
     * sees positions. Empty when the viewer is the target or no team fits.
     */
    public static Optional<Team> arrowTeam(List<Team> viewerTeams, Set<Integer> hidden,
                                           UUID viewer, UUID target) {
        // Players never get an arrow for themselves.
        if (viewer.equals(target)) return Optional.empty();
        for (Team team : viewerTeams) {
            if (hidden.contains(team.id())) continue;
            if (!team.has(target)) continue;
            // A team where the viewer's role cannot see positions is passed over, and a later team
            // in the list may still supply the arrow.
            if (team.role(viewer).map(TeamRole::seesPositions).orElse(false)) return Optional.of(team);
        }
        return Optional.empty();
    }

    /** The team whose arrow a viewer reads on someone else's head, consulting the stored lists. */
    public Optional<Team> arrowTeam(UUID viewer, UUID target) {
        return arrowTeam(teamsOf(viewer), hiddenBy(viewer), viewer, target);
    }

    // --- naming ---------------------------------------------------------------------------------

    /**
     * The name as it will be kept, or empty when it cannot be: accents and the marks a team can
     * carry are taken as-is, a run of spaces collapses to one, outer spaces fall away, and formatting
     * codes are dropped.
     */
    public static Optional<String> cleanName(String raw) {
        StringBuilder out = new StringBuilder();
        boolean space = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Skips the section sign together with the character after it, the pair that forms a
            // formatting code; a sign at the very end just ends the loop.
            if (c == '§') { i++; continue; }
            // Whitespace only arms the flag once something has been written, so leading spaces
            // vanish. A space is written only before the next kept character, so trailing spaces
            // vanish and "  a   b  " becomes "a b".
            if (Character.isWhitespace(c)) { space = !out.isEmpty(); continue; }
            // One disallowed character rejects the whole name instead of being stripped.
            if (!Character.isLetterOrDigit(c) && NAME_MARKS.indexOf(c) < 0) return Optional.empty();
            if (space) out.append(' ');
            space = false;
            out.append(c);
        }
        String name = out.toString();
        // The length is measured after cleaning, so "a" padded with spaces and formatting codes is
        // still too short.
        return name.length() < NAME_MIN || name.length() > NAME_MAX ? Optional.empty() : Optional.of(name);
    }

    /** The form a name is matched in, whatever spelling reached here. */
    private static String key(String name) {
        // A name that fails cleaning still gets a key from its stripped form, so lookups compare
        // rather than fail. Locale.ROOT keeps case folding the same whatever the server's locale.
        return cleanName(name).orElse(name.strip()).toLowerCase(Locale.ROOT);
    }

    private static Component role(TeamRole r) { return Component.translatable(r.translationKey()); }

    // --- commands -------------------------------------------------------------------------------

    public TeamResult create(UUID actor, String actorName, String rawName, int color) {
        Optional<String> name = cleanName(rawName);
        if (name.isEmpty()) return TeamResult.refused("name_invalid", NAME_MIN, NAME_MAX);
        // Matched through key, so a name differing only in case or spacing from an existing team
        // counts as taken.
        if (named(name.get()).isPresent()) return TeamResult.refused("name_taken", name.get());
        if (teamsOf(actor).size() >= MAX_TEAMS_EACH) return TeamResult.refused("too_many_teams", MAX_TEAMS_EACH);
        // The post-increment hands out the current id and advances the counter for the next team.
        Team team = new Team(next++, name.get(), color, List.of(new TeamMember(actor, actorName, TeamRole.LEADER)));
        teams.put(team.id(), team);
        // The new team goes to the end of its founder's order.
        orderOf(actor).add(team.id());
        setDirty();
        return TeamResult.done("created", team.id(), team.name());
    }

    public TeamResult invite(UUID actor, int teamId, UUID target, String targetName, TeamRole role, long nowMillis) {
        Team team = teams.get(teamId);
        if (team == null) return TeamResult.refused("no_team");
        Optional<TeamRole> mine = team.role(actor);
        if (mine.isEmpty()) return TeamResult.refused("not_member", team.name());
        if (!mine.get().invites(role)) return TeamResult.refused("not_allowed", team.name());
        if (team.has(target)) return TeamResult.refused("already_member", targetName, team.name());
        if (team.size() >= MAX_MEMBERS) return TeamResult.refused("team_full", team.name(), MAX_MEMBERS);
        // Expired invites are dropped first so they do not count toward MAX_INVITES.
        purge(nowMillis);
        // Any earlier invite of this player to this team is removed before counting, so a
        // re-invite replaces it and is reported as renewed.
        boolean renewed = invites.removeIf(i -> i.team() == teamId && i.player().equals(target));
        if (invitesOf(teamId, nowMillis).size() >= MAX_INVITES)
            return TeamResult.refused("too_many_invites", team.name(), MAX_INVITES);
        String fromName = team.member(actor).map(TeamMember::name).orElse("");
        // The invite stores the inviter and the role the target will get on accepting, with expiry
        // nowMillis + INVITE_MILLIS.
        invites.add(new TeamInvite(teamId, target, targetName, actor, fromName, role, nowMillis + INVITE_MILLIS));
        setDirty();
        return TeamResult.done(renewed ? "invite_renewed" : "invited", teamId, targetName, team.name(), role(role));
    }

    public TeamResult accept(UUID player, String playerName, int teamId, long nowMillis) {
        purge(nowMillis);
        Optional<TeamInvite> invite = invites.stream()
                .filter(i -> i.team() == teamId && i.player().equals(player)).findFirst();
        if (invite.isEmpty()) return TeamResult.refused("no_invite");
        Team team = teams.get(teamId);
        // An invite to a missing team or a team the player already belongs to is used up. The
        // limit refusals below leave the invite in place, so the player can accept later.
        if (team == null) { invites.remove(invite.get()); setDirty(); return TeamResult.refused("no_team"); }
        if (team.has(player)) { invites.remove(invite.get()); setDirty(); return TeamResult.refused("already_in", team.name()); }
        if (teamsOf(player).size() >= MAX_TEAMS_EACH)
            return TeamResult.refused("too_many_teams", MAX_TEAMS_EACH);
        if (team.size() >= MAX_MEMBERS) return TeamResult.refused("team_full", team.name(), MAX_MEMBERS);
        invites.remove(invite.get());
        // The member takes the role written into the invite, not one chosen at accept time.
        team.put(new TeamMember(player, playerName, invite.get().role()));
        // A joined team goes to the end of the player's order.
        orderOf(player).add(teamId);
        setDirty();
        return TeamResult.done("joined", teamId, team.name(), role(invite.get().role()));
    }

    public TeamResult decline(UUID player, int teamId, long nowMillis) {
        purge(nowMillis);
        // Runs after purge, so declining an expired invite is refused as no_invite.
        boolean had = invites.removeIf(i -> i.team() == teamId && i.player().equals(player));
        if (!had) return TeamResult.refused("no_invite");
        setDirty();
        // Falls back to "?" for the name when the team is no longer present.
        return TeamResult.done("declined", teamId, team(teamId).map(Team::name).orElse("?"));
    }

    public TeamResult leave(UUID player, int teamId) {
        Team team = teams.get(teamId);
        if (team == null) return TeamResult.refused("no_team");
        Optional<TeamRole> mine = team.role(player);
        if (mine.isEmpty()) return TeamResult.refused("not_member", team.name());
        // A leader cannot simply walk away. Alone they disband the team; with others present they
        // must pass leadership through setRole first.
        if (mine.get() == TeamRole.LEADER) {
            if (team.size() > 1) return TeamResult.refused("leader_must_pass", team.name());
            remove(team);
            return TeamResult.done("left_disbanded", teamId, team.name());
        }
        team.remove(player);
        forget(player, teamId);
        setDirty();
        return TeamResult.done("left", teamId, team.name());
    }

    public TeamResult kick(UUID actor, int teamId, UUID target) {
        Team team = teams.get(teamId);
        if (team == null) return TeamResult.refused("no_team");
        Optional<TeamRole> mine = team.role(actor);
        if (mine.isEmpty()) return TeamResult.refused("not_member", team.name());
        Optional<TeamMember> them = team.member(target);
        if (them.isEmpty()) return TeamResult.refused("not_in_team", team.name());
        // Kicking oneself is refused only after both players are found to be members, so a
        // non-member actor gets not_member first.
        if (actor.equals(target)) return TeamResult.refused("self");
        // The actor's role decides, through TeamRole.removes, which roles it may remove; a refusal
        // leaves the team unchanged.
        if (!mine.get().removes(them.get().role())) return TeamResult.refused("not_allowed", team.name());
        team.remove(target);
        forget(target, teamId);
        setDirty();
        return TeamResult.done("removed", teamId, them.get().name(), team.name());
    }

    public TeamResult setRole(UUID actor, int teamId, UUID target, TeamRole role) {
        Team team = teams.get(teamId);
        if (team == null) return TeamResult.refused("no_team");
        Optional<TeamRole> mine = team.role(actor);
        if (mine.isEmpty()) return TeamResult.refused("not_member", team.name());
        if (!mine.get().leads()) return TeamResult.refused("not_allowed", team.name());
        Optional<TeamMember> them = team.member(target);
        if (them.isEmpty()) return TeamResult.refused("not_in_team", team.name());
        if (actor.equals(target)) return TeamResult.refused("self");
        // Passing leadership promotes the target and drops the actor to INVITER, so the one who
        // passed it no longer leads.
        if (role == TeamRole.LEADER) {
            team.put(them.get().withRole(TeamRole.LEADER));
            team.member(actor).ifPresent(me -> team.put(me.withRole(TeamRole.INVITER)));
            setDirty();
            return TeamResult.done("passed", teamId, them.get().name(), team.name());
        }
        // Any other role is set directly; only a leading actor reaches this point.
        team.put(them.get().withRole(role));
        setDirty();
        return TeamResult.done("role_set", teamId, them.get().name(), role(role), team.name());
    }

    public TeamResult recolor(UUID actor, int teamId, int color) {
        Team team = teams.get(teamId);
        // leaderOnly also covers a missing team, so the recolor below never sees a null team.
        TeamResult refused = leaderOnly(team, actor);
        if (refused != null) return refused;
        team.recolor(color);
        setDirty();
        return TeamResult.done("recolored", teamId, team.name());
    }

    public TeamResult setFriendlyFire(UUID actor, int teamId, boolean on) {
        Team team = teams.get(teamId);
        TeamResult refused = leaderOnly(team, actor);
        if (refused != null) return refused;
        team.setFriendlyFire(on);
        setDirty();
        return TeamResult.done(on ? "friendly_fire_on" : "friendly_fire_off", teamId, team.name());
    }

    public TeamResult rename(UUID actor, int teamId, String rawName) {
        Team team = teams.get(teamId);
        TeamResult refused = leaderOnly(team, actor);
        if (refused != null) return refused;
        Optional<String> name = cleanName(rawName);
        if (name.isEmpty()) return TeamResult.refused("name_invalid", NAME_MIN, NAME_MAX);
        Optional<Team> other = named(name.get());
        // A match against the team itself is allowed, so a leader can change just the case or
        // spacing of the current name.
        if (other.isPresent() && other.get() != team) return TeamResult.refused("name_taken", name.get());
        String old = team.name();
        team.rename(name.get());
        setDirty();
        return TeamResult.done("renamed", teamId, old, team.name());
    }

    public TeamResult disband(UUID actor, int teamId) {
        Team team = teams.get(teamId);
        TeamResult refused = leaderOnly(team, actor);
        if (refused != null) return refused;
        // remove also clears the team's invites and every member's order and hidden entries.
        remove(team);
        return TeamResult.done("disbanded", teamId, team.name());
    }

    /** Move one of a player's teams up or down their order; the ends simply do not move. */
    public TeamResult move(UUID player, int teamId, int delta) {
        List<Team> mine = teamsOf(player);
        int at = -1;
        // Finds the team's position in the player's effective order from teamsOf, not the stored
        // list.
        for (int i = 0; i < mine.size(); i++) if (mine.get(i).id() == teamId) at = i;
        if (at < 0) return TeamResult.refused("not_member", team(teamId).map(Team::name).orElse("?"));
        List<Integer> ids = new ArrayList<>(mine.stream().map(Team::id).toList());
        // The long cast keeps at + delta from overflowing before clamping. With teams [A, B, C],
        // moving C by -5 clamps to 0 and gives [C, A, B].
        int to = Math.clamp((long) at + delta, 0, ids.size() - 1);
        ids.add(to, ids.remove(at));
        // The whole effective order is stored, so teams that were only appended by teamsOf become
        // fixed in place.
        order.put(player, ids);
        setDirty();
        return TeamResult.done("moved", teamId, mine.get(at).name());
    }

    /** Switch one of a player's teams on or off their own map. */
    public TeamResult setHidden(UUID player, int teamId, boolean hide) {
        Team team = teams.get(teamId);
        if (team == null) return TeamResult.refused("no_team");
        if (!team.has(player)) return TeamResult.refused("not_member", team.name());
        // A set is made only when needed and removed again once empty, keeping the same shape as
        // on load.
        Set<Integer> set = hidden.computeIfAbsent(player, p -> new HashSet<>());
        if (hide) set.add(teamId); else set.remove(teamId);
        if (set.isEmpty()) hidden.remove(player);
        setDirty();
        return TeamResult.done(hide ? "hidden" : "shown", teamId, team.name());
    }

    // --- housekeeping ---------------------------------------------------------------------------

    /** Drop invites that ran out, or that now aim at a team that is gone. Returns the dropped ones. */
    public List<TeamInvite> purge(long nowMillis) {
        // Also drops invites whose team no longer exists, the case invitesFor hides from players.
        List<TeamInvite> gone = invites.stream()
                .filter(i -> i.expired(nowMillis) || !teams.containsKey(i.team())).toList();
        // The save is marked dirty only when something was actually removed.
        if (!gone.isEmpty()) { invites.removeAll(gone); setDirty(); }
        return gone;
    }

    /**
     * Updates the stored name of this player on every team they are on and in every invite
     * addressed to them, marking the save dirty only if some name differed.
     */
    public void rememberName(UUID player, String name) {
        boolean changed = false;
        for (Team t : teams.values()) {
            Optional<TeamMember> m = t.member(player);
            if (m.isPresent() && !m.get().name().equals(name)) { t.put(m.get().withName(name)); changed = true; }
        }
        for (int i = 0; i < invites.size(); i++) {
            TeamInvite in = invites.get(i);
            if (in.player().equals(player) && !in.playerName().equals(name)) {
                invites.set(i, in.withPlayerName(name));
                changed = true;
            }
        }
        if (changed) setDirty();
    }

    // --- internals ------------------------------------------------------------------------------

    /** A refusal for the whole leader-only edits, or {@code null} when the actor may make them. */
    private static TeamResult leaderOnly(Team team, UUID actor) {
        // Refusals come in this order: missing team, actor not on the team, actor's role not
        // leading.
        if (team == null) return TeamResult.refused("no_team");
        Optional<TeamRole> mine = team.role(actor);
        if (mine.isEmpty()) return TeamResult.refused("not_member", team.name());
        if (!mine.get().leads()) return TeamResult.refused("not_allowed", team.name());
        return null;
    }

    /** Take the team away with every invite aimed at it and every layout that counted it. */
    private void remove(Team team) {
        // Members are read from the removed Team object, which still holds them, so each one's
        // order and hidden entries can be cleared.
        teams.remove(team.id());
        invites.removeIf(i -> i.team() == team.id());
        for (UUID m : team.idList()) forget(m, team.id());
        setDirty();
    }

    private void forget(UUID player, int teamId) {
        List<Integer> mine = order.get(player);
        if (mine != null) {
            // Integer.valueOf picks remove(Object); a plain int would remove by index.
            mine.remove(Integer.valueOf(teamId));
            // Empty lists are dropped so players with nothing left are not saved.
            if (mine.isEmpty()) order.remove(player);
        }
        Set<Integer> off = hidden.get(player);
        if (off != null) {
            off.remove(teamId);
            if (off.isEmpty()) hidden.remove(player);
        }
    }

    /** The order a player keeps their teams in, created when first needed. */
    private List<Integer> orderOf(UUID player) {
        // Used by create and accept to append new teams; move replaces the whole list instead.
        return order.computeIfAbsent(player, p -> new ArrayList<>());
    }
}
