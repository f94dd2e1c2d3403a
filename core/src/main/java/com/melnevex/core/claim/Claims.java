package com.melnevex.core.claim;

import com.melnevex.core.team.Team;
import com.melnevex.core.team.TeamColors;
import com.melnevex.core.team.TeamMember;
import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.TeamService;
import com.melnevex.core.team.Teams;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;

import org.jspecify.annotations.Nullable;

/** Presence claims: active players accrue seconds in the chunk they stand in for their party, and the
    held chunks are read into numbered bases that listeners are told about. */
public final class Claims {
    /** Whether standing in a chunk accrues a claim on it. */
    public static final GameRule<Boolean> PRESENCE_CLAIMS = new GameRule<>(
        GameRuleCategory.PLAYER, GameRuleType.BOOL, BoolArgumentType.bool(),
        GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, true, FeatureFlagSet.of());

    /** A round, in ticks: the standing that makes a full claim on a chunk. */
    public static final GameRule<Integer> FULL_TICKS = new GameRule<>(
        GameRuleCategory.PLAYER, GameRuleType.INT, IntegerArgumentType.integer(20, 10_000_000),
        GameRuleTypeVisitor::visitInteger, Codec.intRange(20, 10_000_000), i -> i, ClaimMath.DEFAULT_FULL_TICKS,
        FeatureFlagSet.of());

    /** How often the whole map is re-read into settlements, so that bases follow the ground that made them. */
    static final int SCAN_TICKS = 600;

    /** How far a holding has to wander before its label is repainted. */
    static final int MOVE_BLOCKS = 8;

    /**
     * Copy-on-write allows a listener to be added while scan is iterating.
     */
    private static final List<BaseListener> LISTENERS = new CopyOnWriteArrayList<>();
    /** Who each player was when their standing was last read - so that joining a team can move it. */
    private static final Map<UUID, Party> PARTIES = new HashMap<>();
    /**
     * The last bases each listener was told, per dimension and party. It lives only in memory, so
     * after a restart it starts empty.
     */
    private static final Map<ResourceKey<Level>, Map<Party, List<ClaimGroups.Base>>> TOLD = new HashMap<>();

    private Claims() {}

    /** Told whenever a party's settlements appear, clear, or move. */
    public interface BaseListener {
        void changed(ServerLevel level, Party party, List<ClaimGroups.Base> bases);
    }

    public static void listen(BaseListener listener) {
        LISTENERS.add(listener);
    }

    /* ---- reading the table ---- */

    public static @Nullable ClaimData data(ServerLevel level) {
        return level.getDataStorage().get(ClaimData.TYPE);
    }

    /** The stored key of a chunk, folded onto the dimension's wrap. */
    public static long key(ServerLevel level, ChunkPos pos) {
        return key(level, pos.x(), pos.z());
    }

    static long key(ServerLevel level, int x, int z) {
        int[] wrap = wrap(level);
        if (wrap[0] > 0) x = Math.floorMod(x, wrap[0]);
        if (wrap[1] > 0) z = Math.floorMod(z, wrap[1]);
        return ClaimMath.chunk(x, z);
    }

    /** A dimension's width and depth in chunks, or zeros if it does not wrap. */
    public static int[] wrap(Level level) {
        Planet planet = LocalTime.planet(level);
        if (planet == null) return new int[] {0, 0};
        // Planet size is in blocks; the shift turns it into chunks. A negative size counts as no
        // wrap.
        return new int[] {Math.max(0, planet.width() >> 4), Math.max(0, planet.depth() >> 4)};
    }

    public static @Nullable ChunkClaim at(ServerLevel level, ChunkPos pos) {
        ClaimData data = data(level);
        return data == null ? null : data.get(key(level, pos));
    }

    public static @Nullable Party holder(ServerLevel level, ChunkPos pos) {
        ChunkClaim claim = at(level, pos);
        return claim == null ? null : claim.holder();
    }

    public static @Nullable Party contender(ServerLevel level, ChunkPos pos) {
        ChunkClaim claim = at(level, pos);
        return claim == null ? null : claim.contender();
    }

    /** {@code party}'s seconds here as a fraction of a round. */
    public static double percent(ServerLevel level, ChunkPos pos, @Nullable Party party) {
        ChunkClaim claim = at(level, pos);
        if (claim == null || party == null) return 0;
        return ClaimMath.percent(claim.seconds(party), fullSeconds(level));
    }

    /** The holder's fraction of a round at {@code pos}, but only while the holder still exists and none
        of its members is online; otherwise zero. */
    public static double protection(ServerLevel level, ChunkPos pos) {
        ChunkClaim claim = at(level, pos);
        if (claim == null || claim.holder() == null) return 0;
        Party holder = claim.holder();
        MinecraftServer server = level.getServer();
        if (!alive(server, holder)) return 0;
        if (online(server, holder)) return 0;
        return ClaimMath.percent(claim.seconds(holder), fullSeconds(level));
    }

    /** Seconds in a round under this level's game rule. */
    public static int fullSeconds(ServerLevel level) {
        return ClaimMath.fullSeconds(level.getGameRules().get(FULL_TICKS));
    }

    /* ---- parties ---- */

    /** The party a player claims for: the first team they are a member of, or themselves alone. */
    public static Party partyOf(MinecraftServer server, UUID player) {
        for (Team team : Teams.get(server).teamsOf(player)) {
            if (team.has(player, TeamRole.MEMBER)) return Party.team(team.id());
        }
        return Party.solo(player);
    }

    /** Everyone who counts as a member of a party. */
    public static List<UUID> members(MinecraftServer server, Party party) {
        if (!party.isTeam()) return List.of(party.player());
        Optional<Team> team = Teams.get(server).team(party.team());
        if (team.isEmpty()) return List.of();
        List<UUID> out = new ArrayList<>();
        for (TeamMember member : team.get().members()) {
            if (member.role().atLeast(TeamRole.MEMBER)) out.add(member.id());
        }
        return out;
    }

    public static boolean online(MinecraftServer server, Party party) {
        for (UUID id : members(server, party)) {
            if (server.getPlayerList().getPlayer(id) != null) return true;
        }
        return false;
    }

    public static boolean alive(MinecraftServer server, Party party) {
        return !party.isTeam() || Teams.get(server).team(party.team()).isPresent();
    }

    /** A party's display name: the live team or player name, else the saved one, else a short id. */
    public static String name(MinecraftServer server, @Nullable ClaimData data, Party party) {
        if (party.isTeam()) {
            Optional<Team> team = Teams.get(server).team(party.team());
            if (team.isPresent()) return team.get().name();
        } else {
            ServerPlayer player = server.getPlayerList().getPlayer(party.player());
            if (player != null) return player.getGameProfile().name();
        }
        String saved = data == null ? null : data.name(party);
        if (saved != null) return saved;
        // The first eight characters of the UUID string, used as a fallback when no name is known.
        return party.isTeam() ? "#" + party.team() : party.player().toString().substring(0, 8);
    }

    /** The team's colour, or for a solo player a palette colour picked from their id. */
    public static int color(MinecraftServer server, Party party) {
        if (party.isTeam()) {
            return Teams.get(server).team(party.team()).map(Team::color).orElse(0x5FB8FF);
        }
        // floorMod keeps the index in range even for a negative hashCode.
        return TeamColors.PALETTE.get(Math.floorMod(party.player().hashCode(), TeamColors.PALETTE.size())).rgb();
    }

    /* ---- sampling ---- */

    static void tick(MinecraftServer server) {
        int t = server.getTickCount();
        if (t % ClaimMath.SAMPLE_TICKS == 0) sample(server);
        // Scans run at ticks 300, 900, 1500 and so on, half a period away from tick 0.
        if (t % SCAN_TICKS == SCAN_TICKS / 2) {
            for (ServerLevel level : server.getAllLevels()) scan(level, false);
        }
    }

    private static void sample(MinecraftServer server) {
        long now = Util.getMillis();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator() || !player.isAlive() || player.isRemoved()) continue;
            Party party = partyOf(server, player.getUUID());
            // The party is recorded before the game rule and activity checks. A player joining a
            // team folds their solo standing even while claims are off or they are idle.
            Party before = PARTIES.put(player.getUUID(), party);
            // before is null on a player's first sample after login, because logout removes it. So
            // a team member's solo standing is folded again on every login.
            if (!party.equals(before) && party.isTeam()) {
                // Now in a team: their solo standing goes to it.
                fold(server, Party.solo(player.getUUID()), party);
            }
            ServerLevel level = player.level();
            if (!level.getGameRules().get(PRESENCE_CLAIMS)) continue;
            if (!ClaimMath.active(player.getLastActionTime(), now)) continue;
            // The name is stored for later display once the team or player is gone.
            accrue(level, player.chunkPosition(), party, 1,
                party.isTeam() ? Teams.get(server).team(party.team()).map(Team::name).orElse(null)
                    : player.getGameProfile().name());
        }
    }

    /** Adds {@code seconds} of standing for {@code party} at {@code pos}, remembering its name if given. */
    public static void accrue(ServerLevel level, ChunkPos pos, Party party, int seconds, @Nullable String name) {
        // This creates the table on first accrual. Readers use data and treat a missing table as
        // empty.
        ClaimData data = level.getDataStorage().computeIfAbsent(ClaimData.TYPE);
        data.accrue(key(level, pos), party, seconds, ClaimMath.pool(fullSeconds(level)));
        if (name != null) data.name(party, name);
    }

    static void fold(MinecraftServer server, Party from, Party to) {
        for (ServerLevel level : server.getAllLevels()) {
            ClaimData data = data(level);
            if (data != null) data.fold(from, to, ClaimMath.pool(fullSeconds(level)));
        }
    }

    static void teamsChanged(MinecraftServer server, TeamService.Change change) {
        if (change.disbanded()) {
            Party gone = Party.team(change.team());
            for (ServerLevel level : server.getAllLevels()) {
                ClaimData data = data(level);
                if (data != null) data.forget(gone);
            }
        }
        for (UUID player : change.players()) {
            Party party = partyOf(server, player);
            // Solo standing moves to the team even for offline players. Only online players are
            // tracked in PARTIES.
            if (party.isTeam()) fold(server, Party.solo(player), party);
            if (server.getPlayerList().getPlayer(player) != null) PARTIES.put(player, party);
        }
    }

    /* ---- the settlements ---- */

    /** Re-reads the ground into bases and tells the listeners about every party whose bases changed.

        @param force scan now rather than only if the ground has changed since it was last read */
    public static void scan(ServerLevel level, boolean force) {
        ClaimData data = data(level);
        // Without force, nothing happens unless the table reports changes since it was last read.
        if (data == null || !force && !data.moved()) return;

        int full = fullSeconds(level);
        List<ClaimGroups.Cell> cells = new ArrayList<>(data.size());
        data.forEach((key, claim) -> {
            Party holder = claim.holder();
            if (holder == null) return;
            int s = claim.seconds(holder);
            cells.add(new ClaimGroups.Cell(key, holder, s, ClaimMath.percent(s, full)));
        });

        int[] wrap = wrap(level);
        Map<Party, List<ClaimGroups.Anchor>> previous = data.anchors();
        // These are the parties that had saved anchors before this scan. It is copied before
        // data.anchors replaces them.
        Set<Party> before = new LinkedHashSet<>(previous.keySet());
        Map<Party, List<ClaimGroups.Base>> found = ClaimGroups.scan(cells, previous, wrap[0], wrap[1], full);
        // The new anchors are saved before anyone is told, so the next scan carries them over.
        data.anchors(found);

        Map<Party, List<ClaimGroups.Base>> told = TOLD.computeIfAbsent(level.dimension(), k -> new HashMap<>());
        Set<Party> parties = new LinkedHashSet<>(told.keySet());
        parties.addAll(before);
        parties.addAll(found.keySet());
        for (Party party : parties) {
            List<ClaimGroups.Base> now = found.getOrDefault(party, List.of());
            List<ClaimGroups.Base> last = told.get(party);
            // Nothing was told, nothing is there now, and no anchors were saved.
            if (last == null && now.isEmpty() && !before.contains(party)) continue;
            // A label is only ever repainted if a settlement actually had to move.
            if (last != null && same(last, now)) continue;
            // Removing the party means the next appearance is always told, even in the same place.
            if (now.isEmpty()) told.remove(party);
            else told.put(party, now);
            for (BaseListener listener : LISTENERS) listener.changed(level, party, now);
        }
    }

    /** Whether a party's holdings are still in the same place they were last told they were. */
    static boolean same(List<ClaimGroups.Base> a, List<ClaimGroups.Base> b) {
        // Lists are compared slot by slot in slot order. Any change in count or slot counts as a
        // move.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            ClaimGroups.Base x = a.get(i);
            ClaimGroups.Base y = b.get(i);
            if (x.slot() != y.slot()
                    || Math.abs(x.x() - y.x()) >= MOVE_BLOCKS
                    || Math.abs(x.z() - y.z()) >= MOVE_BLOCKS) return false;
        }
        return true;
    }

    /* ---- removing ---- */

    /** Clears the claims under a square of chunks, folded onto the wrap.

        @param radius in chunks
        @return how many claims were cleared */
    public static int clear(ServerLevel level, ChunkPos centre, int radius) {
        ClaimData data = data(level);
        if (data == null) return 0;
        // The set removes duplicates when the square wraps onto itself on a small planet, so no
        // key is cleared twice.
        Set<Long> keys = new LinkedHashSet<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Keys are folded through key(level, x, z), so the square continues across the
                // wrap.
                keys.add(key(level, centre.x() + dx, centre.z() + dz));
            }
        }
        int n = 0;
        for (long key : keys) if (data.clear(key)) n++;
        return n;
    }

    static void logout(ServerPlayer player) {
        PARTIES.remove(player.getUUID());
    }

    /** Forgets the in-memory state when the server stops. */
    static void reset() {
        PARTIES.clear();
        TOLD.clear();
    }
}
