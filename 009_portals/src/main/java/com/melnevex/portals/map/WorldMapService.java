/*
 * Builds a compressed picture of each planet dimension's map on a background thread, caches it per
 * dimension, and sends it with waypoints, pending offers and team-mate markers to players who have
 * the map open. Client requests start or end a watch in the watching map: open sends everything
 * once, and tick keeps re-sending player markers every 20 server ticks until the watch expires.
 * Waypoint edits arrive as payloads or as /waypoints keep and ignore commands, and both paths run
 * through apply. After a successful edit, the new places go to every watcher and new offers go to
 * the players whose offers changed. All network and chat output goes through the Outbox given to
 * the constructor.
 */
package com.melnevex.portals.map;

import com.melnevex.core.team.Outbox;
import com.melnevex.core.team.Team;
import com.melnevex.core.team.TeamMember;
import com.melnevex.core.team.TeamPayloads;
import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.TeamService;
import com.melnevex.core.team.Teams;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

/**
 * Server side of the world map: draws and sends planet maps, tracks who has the map open, and
 * handles waypoint edits and offers between players.
 */
public final class WorldMapService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Target size handed to PlanetMap.render when a map is drawn.
     */
    private static final int PIXELS = 512;
    private static final long FORMAT = 2L;
    /** Protocol version of the payload registrar. */
    private static final String PAYLOADS = "3";
    /** Bytes per packed map pixel: biome, elevation high and low byte, continent. */
    private static final int PLANES = 4;
    /** The outcome of a waypoint action and the message to show for it. */
    public record Answer(boolean ok, Component text) {}

    /** A map being drawn for one planet model, identified by {@link #key}. */
    private record Drawn(long key, CompletableFuture<WorldMapPayloads.Map> map) {
    }

    /**
     * One cached or in-progress drawing per dimension; an entry is replaced when the planet
     * model's key no longer matches.
     */
    private final Map<ResourceKey<Level>, Drawn> maps = new ConcurrentHashMap<>();

    /**
     * Every payload and chat line this service produces is sent through this outbox.
     */
    private final Outbox out;

    public WorldMapService() {
        this(Outbox.LIVE);
    }

    /**
     * Takes the outbox that all sends go through; the no-argument constructor uses Outbox.LIVE.
     */
    public WorldMapService(Outbox out) {
        this.out = out;
    }

    /**
     * Mixes the settings hash and the seed through multiply and xor-shift steps into one 64-bit
     * key that identifies a drawn map. A result of 0 is turned into 1, because clients report 0
     * when they hold no map; open and send then always treat a 0 from the client as outdated.
     */
    private static long key(PlanetModel model) {
        long k = (long) model.settings().hashCode() * 0x9E3779B97F4A7C15L + model.settings().seed()
                + -8834553413625063778L;
        k = (k ^ k >>> 30) * 0xBF58476D1CE4E5B9L;
        k = (k ^ k >>> 27) * 0x94D049BB133111EBL;
        return (k ^ k >>> 31) == 0L ? 1L : k ^ k >>> 31;
    }

    /**
     * Packs the biome, elevation (high and low byte) and continent planes into one array and
     * deflates it at the highest compression level.
     */
    static byte[] pack(PlanetMap map) {
        // The raw buffer holds four planes of area bytes each, in this order: biome at [0, area),
        // elevation high byte at [area, 2*area), elevation low byte at [2*area, 3*area), and
        // continent at [3*area, 4*area). For a 512 by 512 map, area is 262144 and raw is 1048576
        // bytes.
        int area = map.width * map.height;
        byte[] raw = new byte[area * 4];
        System.arraycopy(map.biome, 0, raw, 0, area);
        for (int i = 0; i < area; i++) {
            raw[area + i] = (byte) (map.elevation[i] >> 8);
            raw[2 * area + i] = (byte) map.elevation[i];
        }
        System.arraycopy(map.continent, 0, raw, 3 * area, area);

        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        // The area / 2 size is only a starting capacity; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(area / 2);
        byte[] chunk = new byte[65536];
        // deflate returns the number of bytes it wrote into chunk, so each pass copies exactly
        // that many. The loop ends once the deflater has flushed all output after finish.
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        // Frees the deflater's native memory; the result is already in out.
        deflater.end();
        return out.toByteArray();
    }

    /** Rebuilds a map from the form made by {@link #pack}. */
    public static PlanetMap unpack(WorldMapPayloads.Map data) throws DataFormatException {
        int area = data.width() * data.height();
        // Expects exactly four planes in the order pack writes them; inflate throws if the stream
        // yields a different length.
        byte[] raw = inflate(data.packed(), area * 4);

        short[] elevation = new short[area];
        for (int i = 0; i < area; i++) {
            // The high byte is sign-extended by the shift, and the low byte is masked so it adds
            // no sign bits. For example, -300 was packed as 0xFE and 0xD4, and (-2 << 8) | 0xD4
            // gives back -300.
            elevation[i] = (short) (raw[area + i] << 8 | raw[2 * area + i] & 0xFF);
        }
        // Payload labels have no value for the last PlanetMap.Label field, so it is rebuilt as 0.
        List<PlanetMap.Label> labels = data.labels().stream()
                .map(label -> new PlanetMap.Label(label.continent(), label.name(), label.x(), label.y(), 0))
                .toList();
        return new PlanetMap(data.width(), data.height(), data.blocksX(), data.blocksZ(),
                Arrays.copyOfRange(raw, 0, area), elevation, Arrays.copyOfRange(raw, 3 * area, 4 * area), labels);
    }

    /**
     * Inflates into a buffer of exactly length bytes and throws DataFormatException when fewer
     * bytes come out. The inflater is always ended in the finally block, even on failure.
     */
    private static byte[] inflate(byte[] packed, int length) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(packed);
            byte[] out = new byte[length];
            int filled = 0;
            while (filled < length && !inflater.finished()) {
                int read = inflater.inflate(out, filled, length - filled);
                // A zero read while the inflater wants more input or a dictionary means it cannot
                // make further progress, so the loop stops instead of spinning.
                if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break; // the stream ended early; reported below
                }
                filled += read;
            }
            if (filled != length) {
                throw new DataFormatException("the map was " + filled + " bytes, not " + length);
            }
            return out;
        } finally {
            inflater.end();
        }
    }

    public void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register under the same protocol version string for these payloads to be
        // accepted.
        PayloadRegistrar registrar = event.registrar(PAYLOADS);
        registrar.playToClient(WorldMapPayloads.Map.TYPE, WorldMapPayloads.Map.STREAM_CODEC);
        registrar.playToClient(WorldMapPayloads.Places.TYPE, WorldMapPayloads.Places.STREAM_CODEC);
        registrar.playToClient(WorldMapPayloads.Players.TYPE, WorldMapPayloads.Players.STREAM_CODEC);
        registrar.playToClient(WorldMapPayloads.Offers.TYPE, WorldMapPayloads.Offers.STREAM_CODEC);
        // Only Request and Waypoint come from clients; each handler checks for a server player and
        // moves its work onto the server thread.
        registrar.playToServer(WorldMapPayloads.Request.TYPE, WorldMapPayloads.Request.STREAM_CODEC, this::onRequest);
        registrar.playToServer(WorldMapPayloads.Waypoint.TYPE, WorldMapPayloads.Waypoint.STREAM_CODEC, this::onWaypoint);
    }

    private void onRequest(WorldMapPayloads.Request request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // enqueueWork runs the body on the main server thread, where the watching map and the
        // levels are changed.
        context.enqueueWork(() -> {
            // A close request ends the watch at once instead of waiting for it to expire.
            if (!request.open()) {
                watching.remove(player.getUUID());
                return;
            }
            open(player, request.known());
        });
    }

    public void open(ServerPlayer player, long known) {
        // Every request pushes the watch end WATCH_TICKS into the future. put returns null only
        // when the player was not watching yet. For example, a request at game time 1000 keeps the
        // watch until 1200.
        boolean first = watching.put(player.getUUID(),
                player.level().getGameTime() + WATCH_TICKS) == null;
        // A repeat request from a client that already holds some map only extends the watch. A
        // first request, or any request reporting 0, gets a full send.
        if (!first && known != 0L) {
            return; // still watching; nothing new to send
        }

        send(player, known);
    }

    /** How many game ticks a map stays watched after the last request. */
    private static final int WATCH_TICKS = 10 * 20;

    /** Players with the map open, and the game time at which their watch ends. */
    private final Map<UUID, Long> watching = new ConcurrentHashMap<>();

    private void send(ServerPlayer player, long known) {
        ServerLevel level = player.level();
        Identifier dimension = level.dimension().identifier();
        // Offers are sent first and in every dimension, since they are kept per player and not per
        // planet.
        out.send(player, offers(player));

        Optional<PlanetChunkGenerator> planet = PlanetWorlds.generator(level);
        if (planet.isEmpty()) {
            // No planet here: send an empty map.
            out.send(player, new WorldMapPayloads.Map(dimension, 0L, 0, 0, 0, 0,
                    new byte[0], List.of(), 0, 0, false));
            return;
        }

        // Drawing may still be in progress. The map payload is sent only if the client's known key
        // differs from the current one.
        Drawn drawn = draw(level, planet.get().model());
        if (known != drawn.key()) {
            MinecraftServer server = level.getServer();
            UUID who = player.getUUID();
            // The future completes on a background thread, so the send is moved back onto the
            // server thread. The player is looked up again by UUID, because they may have left or
            // changed dimension while the map was drawn.
            drawn.map().thenAccept(map -> server.execute(() -> {
                ServerPlayer recipient = server.getPlayerList().getPlayer(who);
                if (recipient != null && recipient.level().dimension().equals(level.dimension())) {
                    out.send(recipient, map);
                }
            }));
        }
        // Places and markers go out at once, so they can reach the client before the map itself.
        out.send(player, places(level, player));
        out.send(player, players(level, player));
    }

    /** Returns the map for this model, drawing it in the background if it is not cached yet. */
    private Drawn draw(ServerLevel level, PlanetModel model) {
        long key = key(model);
        Drawn known = maps.get(level.dimension());
        // A cached entry is reused while the model's key is unchanged, even if its future has not
        // completed yet.
        if (known != null && known.key() == key) {
            return known;
        }
        Identifier dimension = level.dimension().identifier();
        // Rendering and packing run on the shared background executor, so the server thread does
        // not wait for the drawing. The payload uses the first and third entries of the model's
        // arrival position.
        Drawn drawn = new Drawn(key, CompletableFuture.supplyAsync(() -> {
            long start = System.nanoTime();
            PlanetMap map = PlanetMap.render(model, PIXELS);
            int[] spawn = model.arrival();
            WorldMapPayloads.Map payload = new WorldMapPayloads.Map(dimension, key, map.width, map.height,
                    map.blocksX, map.blocksZ, pack(map),
                    map.labels.stream()
                            .map(label -> new WorldMapPayloads.Label(label.name(), label.x(), label.y(),
                                    label.continent()))
                            .toList(),
                    spawn[0], spawn[2], model.settings().climate().bands());
            LOGGER.info("Hard Hoof: drew the world map of {} ({}x{}, {} bytes) in {} ms",
                    dimension, map.width, map.height, payload.packed().length,
                    (System.nanoTime() - start) / 1_000_000L);
            return payload;
        }, Util.backgroundExecutor()));
        // Stored before the drawing finishes, so later requests for this dimension share the same
        // future rather than starting another drawing.
        maps.put(level.dimension(), drawn);
        return drawn;
    }

    /**
     * How many of the waiting offers login lists in chat.
     */
    private static final int LOGIN_OFFERS = 5;

    /**
     * Wraps every offer addressed to this player into one payload, whatever dimension the offer
     * points to.
     */
    public WorldMapPayloads.Offers offers(ServerPlayer player) {
        return new WorldMapPayloads.Offers(saved(player.level().getServer())
                .offersTo(player.getUUID()).stream()
                .map(WorldPlaces.Offer::payload).toList());
    }

    /**
     * Loads or creates the server-wide WorldPlaces saved data through the server's data storage.
     */
    private static WorldPlaces saved(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(WorldPlaces.TYPE);
    }

    /** The waypoints in this dimension that the viewer may see. */
    public WorldMapPayloads.Places places(ServerLevel level, ServerPlayer viewer) {
        // The viewer's team ids become a lookup predicate, so seenBy can let team waypoints
        // through for teams the viewer belongs to.
        Set<Integer> myTeams = Teams.get(level.getServer()).teamsOf(viewer.getUUID()).stream()
                .map(Team::id).collect(Collectors.toSet());
        Identifier dimension = level.dimension().identifier();
        return new WorldMapPayloads.Places(dimension, saved(level.getServer())
                .seenBy(dimension, viewer.getUUID(), myTeams::contains));
    }

    /**
     * Carries out one waypoint action for a player. Whether the player may see the waypoint or
     * offer is checked before anything is changed.
     */
    public Answer apply(ServerPlayer player, WorldMapPayloads.Waypoint wp) {
        MinecraftServer server = player.level().getServer();
        WorldPlaces saved = saved(server);
        Teams teams = Teams.get(server);
        UUID me = player.getUUID();
        Set<Integer> myTeams = teams.teamsOf(me).stream().map(Team::id).collect(Collectors.toSet());
        // Collects the players whose pending offers changed; refresh re-sends offers only to these
        // players.
        Set<UUID> touched = new LinkedHashSet<>();

        Answer answer = switch (wp.action()) {
            case ADD -> add(player, saved, wp);
            case KEEP, IGNORE -> {
                // An offer counts only if it is addressed to the acting player. Any other id gets
                // the same no_offer refusal as an id that does not exist.
                Optional<WorldPlaces.Offer> offer = saved.findOffer(wp.id())
                        .filter(o -> o.to().equals(me));
                if (offer.isEmpty()) {
                    yield no("refused.no_offer");
                }
                touched.add(me);
                yield wp.action() == WorldMapPayloads.Action.IGNORE
                        ? ignore(saved, offer.get()) : keep(player, saved, offer.get());
            }
            default -> {
                // A waypoint the player cannot see is refused as missing, so its existence is not
                // revealed. Ownership and role checks come later, in each action.
                Optional<WorldPlaces.Entry> found = saved.find(wp.id())
                        .filter(e -> e.seenBy(me, myTeams::contains));
                if (found.isEmpty()) {
                    yield no("refused.no_waypoint");
                }
                WorldPlaces.Entry entry = found.get();
                // Gamemaster permission lets a player delete public and team waypoints they do not
                // own.
                boolean op = player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
                yield switch (wp.action()) {
                    case RENAME -> rename(player, saved, entry, wp.name());
                    case DELETE -> delete(player, teams, saved, entry, op);
                    case PUBLISH -> publish(player, saved, entry);
                    case UNPUBLISH -> unpublish(player, saved, entry);
                    case SEND -> send(player, teams, saved, entry, wp.teams(), wp.to(), touched);
                    default -> no("refused.no_waypoint");
                };
            }
        };

        // Refused actions changed nothing, so nothing is re-sent. A successful ADD leaves touched
        // empty, but refresh still re-sends places to every watcher.
        if (answer.ok()) {
            refresh(server, touched);
        }
        return answer;
    }

    /** Minimum game ticks between two waypoint edits by one player. */
    private static final int COOLDOWN_TICKS = 4;

    /** Game time of each player's last waypoint edit. */
    private final Map<UUID, Long> lastEdit = new ConcurrentHashMap<>();

    private void onWaypoint(WorldMapPayloads.Waypoint waypoint, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        context.enqueueWork(() -> {
            long now = player.level().getGameTime();
            Long last = lastEdit.get(player.getUUID());
            // A player is refused if their last edit was less than COOLDOWN_TICKS game ticks ago.
            // For example, with an edit at 100, a new edit at 102 is refused and one at 104
            // passes. A game time earlier than the recorded one does not block. A refused attempt
            // does not update the record.
            if (last != null && now - last < COOLDOWN_TICKS && now >= last) {
                out.send(player, new TeamPayloads.Notice(false, tr("refused.busy")));
                return;
            }
            // Recorded before apply runs, so a failed action still starts the cooldown.
            lastEdit.put(player.getUUID(), now);
            Answer answer = apply(player, waypoint);
            out.send(player, new TeamPayloads.Notice(answer.ok(), answer.text()));
        });
    }

    /** Adds a private waypoint at the given column, wrapped onto the planet. */
    private Answer add(ServerPlayer player, WorldPlaces saved, WorldMapPayloads.Waypoint wp) {
        ServerLevel level = player.level();
        Optional<PlanetChunkGenerator> planet = PlanetWorlds.generator(level);
        if (planet.isEmpty()) {
            // Waypoints can only be added in a dimension that has a planet generator.
            return no("refused.no_map");
        }
        String name = cleanName(wp.name());
        if (name.isEmpty()) {
            return no("refused.no_name");
        }
        Identifier dimension = level.dimension().identifier();
        // Each player may hold at most 100 private waypoints per dimension.
        if (saved.count(dimension, WorldPlaces.Kind.PRIVATE, player.getUUID(), 0) >= 100L) {
            return no("refused.full_private", 100);
        }
        PlanetSettings s = planet.get().settings();
        // floorMod wraps any column onto the planet's tile, negative values included. With blocksX
        // of 4096, an x of -10 is stored as 4086.
        saved.add(dimension, name, Math.floorMod(wp.x(), s.blocksX()),
                Math.floorMod(wp.z(), s.blocksZ()),
                player.getUUID(), name(player), WorldPlaces.Kind.PRIVATE, 0, "");
        return yes("done.added", name);
    }

    private Answer rename(ServerPlayer player, WorldPlaces saved, WorldPlaces.Entry entry, String to) {
        // Only the owner may rename, whatever the waypoint's kind.
        if (!entry.owner().equals(player.getUUID())) {
            return no("refused.not_yours", entry.name());
        }
        String name = cleanName(to);
        if (name.isEmpty()) {
            return no("refused.no_name");
        }
        saved.replace(entry.withName(name));
        // The message shows the old name and then the new one; entry is the unchanged record
        // fetched before replace.
        return yes("done.renamed", entry.name(), name);
    }

    private Answer delete(ServerPlayer player, Teams teams, WorldPlaces saved,
            WorldPlaces.Entry entry, boolean op) {
        // The owner may always delete. Others may delete public waypoints only as operators, and
        // team waypoints as operators or with a role in that team that moderates. Nobody else may
        // delete a private waypoint.
        boolean allowed = entry.owner().equals(player.getUUID()) || switch (entry.kind()) {
            case PRIVATE -> false;
            case PUBLIC -> op;
            case TEAM -> op || teams.team(entry.team())
                    .flatMap(t -> t.role(player.getUUID()))
                    .map(TeamRole::moderates).orElse(false);
        };
        if (!allowed) {
            return no("refused.not_yours", entry.name());
        }
        saved.remove(entry.id());
        return yes("done.deleted", entry.name());
    }

    private Answer publish(ServerPlayer player, WorldPlaces saved, WorldPlaces.Entry entry) {
        // Only the owner's own private waypoints can be published.
        if (entry.kind() != WorldPlaces.Kind.PRIVATE || !entry.owner().equals(player.getUUID())) {
            return no("refused.not_yours", entry.name());
        }
        // Two caps apply per dimension: 256 public waypoints in total (counted with no owner) and
        // 24 for each owner.
        if (saved.count(entry.dimension(), WorldPlaces.Kind.PUBLIC, null, 0) >= 256L) {
            return no("refused.full_public", 256);
        }
        if (saved.count(entry.dimension(), WorldPlaces.Kind.PUBLIC, player.getUUID(), 0)
                >= 24L) {
            return no("refused.full_public_each", 24);
        }
        saved.replace(entry.withKind(WorldPlaces.Kind.PUBLIC));
        return yes("done.published", entry.name());
    }

    private Answer unpublish(ServerPlayer player, WorldPlaces saved, WorldPlaces.Entry entry) {
        if (entry.kind() != WorldPlaces.Kind.PUBLIC || !entry.owner().equals(player.getUUID())) {
            return no("refused.not_yours", entry.name());
        }
        // Making a waypoint private again needs room under the same 100 limit that add uses.
        if (saved.count(entry.dimension(), WorldPlaces.Kind.PRIVATE, player.getUUID(), 0)
                >= 100L) {
            return no("refused.full_private", 100);
        }
        saved.replace(entry.withKind(WorldPlaces.Kind.PRIVATE));
        return yes("done.unpublished", entry.name());
    }

    /**
     * Copies a waypoint to the given teams and offers it to the named players. Targets that
     * cannot be reached are reported in the answer.
     */
    private Answer send(ServerPlayer player, Teams teams, WorldPlaces saved, WorldPlaces.Entry entry,
            List<Integer> teamIds, List<String> names, Set<UUID> touched) {
        MinecraftServer server = player.level().getServer();
        UUID me = player.getUUID();
        List<Component> sent = new ArrayList<>();
        Component note = null;

        // Repeated team ids collapse into one copy each, keeping the first-seen order.
        for (int teamId : new LinkedHashSet<>(teamIds)) {
            // A team the player is not in counts the same as a team that does not exist.
            Optional<Team> team = teams.team(teamId).filter(t -> t.has(me));
            if (team.isEmpty()) {
                note = tr("refused.no_team");
            } else if (team.get().role(me).map(TeamRole::sendsToTeam).orElse(false)) {
                // Each team holds at most 100 team waypoints per dimension. A full team is
                // skipped, but the other targets are still tried.
                if (saved.count(entry.dimension(), WorldPlaces.Kind.TEAM, null, teamId)
                        >= 100L) {
                    note = tr("refused.full_team", TeamService.teamName(team.get()),
                            100);
                    continue;
                }
                // The team copy is a new waypoint owned by the sender; the original entry is
                // unchanged. Team members do not go into touched, because watchers get the new
                // places through refresh anyway.
                saved.add(entry.dimension(), entry.name(), entry.x(), entry.z(),
                        me, name(player), WorldPlaces.Kind.TEAM, teamId, "");
                sent.add(TeamService.teamName(team.get()));
                Component told = tr("chat.team_waypoint", name(player), entry.name(),
                        TeamService.teamName(team.get()));
                for (UUID id : team.get().ids()) {
                    ServerPlayer member = server.getPlayerList().getPlayer(id);
                    // The sender is skipped because their own result comes back as the answer.
                    if (member != null && member != player) {
                        out.tell(member, told);
                    }
                }
            } else {
                note = tr("refused.guest_send", TeamService.teamName(team.get()));
            }
        }
        // Keyed by UUID, so names that resolve to the same player produce one offer.
        Map<UUID, String> offered = new LinkedHashMap<>(); // deduplicated, so a name twice is one offer
        for (String typed : names) {
            String asked = typed.strip();
            if (asked.isEmpty()) {
                continue;
            }
            Optional<Map.Entry<UUID, String>> person = resolve(server, teams, me, asked);
            if (person.isEmpty()) {
                // note keeps only the last problem found, so earlier refusals are overwritten.
                note = tr("refused.no_player", asked);
            } else if (person.get().getKey().equals(me)) {
                note = tr("refused.send_self");
            } else {
                offered.put(person.get().getKey(), person.get().getValue());
            }
        }
        for (Map.Entry<UUID, String> entry2 : offered.entrySet()) {
            WorldPlaces.Offer offer = saved.offer(entry2.getKey(), entry.dimension(),
                    entry.name(), entry.x(), entry.z(), me, name(player), System.currentTimeMillis());
            // Recipients go into touched so refresh re-sends their offers list if they are
            // watching.
            touched.add(entry2.getKey());
            sent.add(Component.literal(entry2.getValue()));

            // Online recipients get a clickable chat line.
            ServerPlayer target = server.getPlayerList().getPlayer(entry2.getKey());
            // Recipients who are offline get no chat line here; login lists their waiting offers
            // later.
            if (target != null) {
                out.tell(target, offerLine(offer, target));
            }
        }

        // With no target reached the action fails, showing the last problem or no_one. With some
        // targets reached and a note, it succeeds with a partial message.
        if (sent.isEmpty()) {
            return new Answer(false, note != null ? note : tr("refused.no_one"));
        }
        Component all = joined(sent);
        return note == null ? yes("done.sent", entry.name(), all)
                : new Answer(true, tr("done.sent_partly", entry.name(), all, note));
    }

    /** Finds a player by name: anyone online, otherwise a member of one of my teams. */
    private static Optional<Map.Entry<UUID, String>> resolve(MinecraftServer server, Teams teams,
            UUID me, String typed) {
        // Online players are checked first. Otherwise the first match in the caller's teams, in
        // teamsOf order, wins, which allows offers to team members who are offline.
        ServerPlayer online = server.getPlayerList().getPlayerByName(typed);
        if (online != null) {
            return Optional.of(Map.entry(online.getUUID(), name(online)));
        }
        for (Team team : teams.teamsOf(me)) {
            Optional<TeamMember> member = team.memberNamed(typed);
            if (member.isPresent()) {
                return Optional.of(Map.entry(member.get().id(), member.get().name()));
            }
        }
        return Optional.empty();
    }

    private Answer keep(ServerPlayer player, WorldPlaces saved, WorldPlaces.Offer offer) {
        // The limit is checked before anything changes, so a refused keep leaves the offer in
        // place.
        if (saved.count(offer.dimension(), WorldPlaces.Kind.PRIVATE, player.getUUID(), 0)
                >= 100L) {
            return no("refused.full_private", 100);
        }
        // The offer's sender name is stored with the new private waypoint, and the offer is
        // removed only after the waypoint is added.
        saved.add(offer.dimension(), offer.name(), offer.x(), offer.z(), player.getUUID(),
                name(player), WorldPlaces.Kind.PRIVATE, 0, offer.fromName());
        saved.removeOffer(offer.id());
        return yes("done.kept", offer.name(), offer.fromName());
    }

    private static Answer ignore(WorldPlaces saved, WorldPlaces.Offer offer) {
        saved.removeOffer(offer.id());
        return yes("done.ignored", offer.name());
    }

    /** After a change, re-sends places to everyone watching and offers to those affected. */
    private void refresh(MinecraftServer server, Set<UUID> touched) {
        // Only watching players are refreshed. Those who are offline are skipped here, and tick
        // removes their watches later.
        for (UUID id : watching.keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                continue;
            }
            if (touched.contains(id)) {
                out.send(player, offers(player));
            }
            // Places go only to players standing in a planet dimension, because places are built
            // for the player's current level.
            if (PlanetWorlds.generator(player.level()).isPresent()) {
                out.send(player, places(player.level(), player));
            }
        }
    }

    /**
     * Drops a disbanded team's waypoints, then re-sends places and players to everyone watching
     * a planet map.
     */
    public void teamsChanged(MinecraftServer server, TeamService.Change change) {
        if (change.disbanded()) {
            // The disbanded team's waypoints are removed before the re-send, so watchers no longer
            // receive them.
            saved(server).removeTeam(change.team());
        }
        for (UUID id : watching.keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && !PlanetWorlds.generator(player.level()).isEmpty()) {
                out.send(player, places(player.level(), player));
                out.send(player, players(player.level(), player));
            }
        }
    }

    /** Tells a joining player how many offers are waiting and lists the most recent ones. */
    public void login(ServerPlayer player) {
        List<WorldPlaces.Offer> waiting = saved(player.level().getServer())
                .offersTo(player.getUUID());
        if (waiting.isEmpty()) {
            return;
        }
        out.tell(player, tr("chat.waiting", waiting.size()));
        // Lists at most the last LOGIN_OFFERS entries. With 8 waiting, subList(3, 8) shows the
        // sixth to the eighth and the two entries after them, five in all.
        for (WorldPlaces.Offer offer : waiting.subList(Math.max(0, waiting.size() - LOGIN_OFFERS),
                waiting.size())) {
            out.tell(player, offerLine(offer, player));
        }
    }

    /** Registers /waypoints keep and /waypoints ignore, which the chat links run. */
    public void registerCommands(RegisterCommandsEvent event) {
        // integer(0) rejects negative ids before command runs.
        event.getDispatcher().register(Commands.literal("waypoints")
                .then(Commands.literal("keep").then(Commands.argument("id", IntegerArgumentType.integer(0))
                        .executes(c -> command(c.getSource(), WorldMapPayloads.Action.KEEP,
                                IntegerArgumentType.getInteger(c, "id")))))
                .then(Commands.literal("ignore").then(Commands.argument("id", IntegerArgumentType.integer(0))
                        .executes(c -> command(c.getSource(), WorldMapPayloads.Action.IGNORE,
                                IntegerArgumentType.getInteger(c, "id"))))));
    }

    private int command(CommandSourceStack source, WorldMapPayloads.Action action, int id)
            throws CommandSyntaxException {
        // getPlayerOrException fails for sources that are not players. The action goes through
        // apply, so the same visibility checks and refresh apply, but the edit cooldown does not.
        Answer answer = apply(source.getPlayerOrException(), WorldMapPayloads.Waypoint.of(action, id));
        if (answer.ok()) {
            source.sendSuccess(answer::text, false);
        } else {
            source.sendFailure(answer.text());
        }
        // Brigadier gets 1 for success and 0 for a refusal.
        return answer.ok() ? 1 : 0;
    }

    /** The chat line for an offer; the planet is named when it is not the recipient's current one. */
    private static Component offerLine(WorldPlaces.Offer offer, ServerPlayer to) {
        // Dimensions are compared by identifier; the planet is named only when the offer lies in
        // another dimension than the recipient's.
        Component where = offer.dimension().equals(to.level().dimension().identifier())
                ? tr("chat.at", offer.x(), offer.z())
                : tr("chat.at_on", offer.x(), offer.z(), planetName(offer.dimension()));
        return offerLine(offer.id(), offer.fromName(), offer.name(), where);
    }

    /** An offer chat line with clickable keep and ignore links. */
    public static Component offerLine(int id, String from, String name, Component where) {
        // Each link runs the matching /waypoints subcommand with the offer id, and its hover shows
        // the waypoint name.
        var keep = tr("chat.keep")
                .withStyle(style -> style.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand(
                                "/waypoints keep " + id))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                                tr("chat.keep.hover", name))));
        var ignore = tr("chat.ignore")
                .withStyle(style -> style.withColor(ChatFormatting.RED)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand(
                                "/waypoints ignore " + id))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                                tr("chat.ignore.hover", name))));
        return tr("chat.offered", from, Component.literal(name).withStyle(ChatFormatting.GOLD),
                where, keep, ignore);
    }

    /** The translated overworld name, otherwise the dimension's path with spaces. */
    static Component planetName(Identifier dimension) {
        // Only the path is compared, so a path of overworld is translated whatever its namespace.
        // Other paths are shown with underscores as spaces, so frozen_sea reads frozen sea.
        return dimension.getPath().equals("overworld")
                ? tr("overworld")
                : Component.literal(dimension.getPath().replace('_', ' '));
    }

    /**
     * Joins the parts with a comma and a space; an empty list gives an empty component.
     */
    private static Component joined(List<Component> parts) {
        var out = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                out.append(", ");
            }
            out.append(parts.get(i));
        }
        return out;
    }

    private static net.minecraft.network.chat.MutableComponent tr(String key, Object... args) {
        // Every message key is prefixed with melnevex_portals.world_map.
        return Component.translatable("melnevex_portals.world_map." + key, args);
    }

    private static Answer yes(String key, Object... args) {
        return new Answer(true, tr(key, args));
    }

    private static Answer no(String key, Object... args) {
        return new Answer(false, tr(key, args));
    }

    private static String name(ServerPlayer player) {
        return player.getGameProfile().name();
    }

    /**
     * Removes section-sign formatting codes (with the character after them) and control
     * characters, keeps at most 32 characters and trims the result.
     */
    static String cleanName(String raw) {
        StringBuilder out = new StringBuilder();
        // The 32-character limit counts output before strip, so leading spaces count toward it. A
        // section sign skips itself and the next character. For example, two spaces, a section
        // sign, a, Home and a newline give "  Home", which strips to Home.
        for (int i = 0; i < raw.length() && out.length() < 32; i++) {
            char c = raw.charAt(i);
            if (c == '\u00A7') {
                i++;
            } else if (!Character.isISOControl(c)) {
                out.append(c);
            }
        }
        return out.toString().strip();
    }

    /** Markers for the other players in this level whose arrows the viewer's teams show. */
    public static WorldMapPayloads.Players players(ServerLevel level, ServerPlayer viewer) {
        // Wrap positions onto the planet's tiled map.
        PlanetSettings s = PlanetWorlds.generator(level).map(PlanetChunkGenerator::settings).orElse(null);
        // hiddenBy holds the team ids whose arrows this viewer has turned off.
        Teams teams = Teams.get(level.getServer());
        List<Team> mine = teams.teamsOf(viewer.getUUID());
        Set<Integer> hidden = teams.hiddenBy(viewer.getUUID());

        List<WorldMapPayloads.Marker> out = new ArrayList<>();
        // A viewer in no team sees no markers.
        if (!mine.isEmpty()) {
            for (ServerPlayer player : level.players()) {
                if (player == viewer || player.isSpectator()) {
                    continue;
                }
                // arrowTeam picks the shared team whose colour and id the marker carries; empty
                // means this player is not shown to the viewer.
                Optional<Team> team = Teams.arrowTeam(mine, hidden, viewer.getUUID(), player.getUUID());
                if (team.isEmpty()) {
                    continue;
                }
                int x = player.getBlockX();
                int z = player.getBlockZ();
                // Outside a planet dimension, s is null and raw block coordinates are sent.
                if (s != null) {
                    x = Math.floorMod(x, s.blocksX());
                    z = Math.floorMod(z, s.blocksZ());
                }
                out.add(new WorldMapPayloads.Marker(player.getUUID(), name(player), x, z,
                        player.getYRot(), team.get().id(), team.get().color()));
            }
        }
        return new WorldMapPayloads.Players(level.dimension().identifier(), out);
    }

    /** Every 20 ticks, sends player markers to watchers and drops watches that ran out. */
    public void tick(MinecraftServer server) {
        // Runs only on every 20th server tick, and not at all when nobody is watching.
        if (watching.isEmpty() || server.getTickCount() % 20 != 0) {
            return;
        }
        for (var iterator = watching.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Offline players and watches whose end time has passed are dropped. Removing through
            // the iterator is supported by the ConcurrentHashMap entry set.
            if (player == null || player.level().getGameTime() > entry.getValue()) {
                iterator.remove();
                continue;
            }
            // Watchers outside a planet stay on the list but get no markers.
            if (PlanetWorlds.generator(player.level()).isPresent()) {
                out.send(player, players(player.level(), player));
            }
        }
    }

    /** Forgets a player who left. */
    public void logout(ServerPlayer player) {
        // Dropping the edit time lets a player who rejoins edit at once.
        watching.remove(player.getUUID());
        lastEdit.remove(player.getUUID());
    }

    /**
     * Clearing the map cache makes the next open for each dimension draw its map again.
     */
    public void reset() {
        maps.clear();
        watching.clear();
        lastEdit.clear();
    }
}
