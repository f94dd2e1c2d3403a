package com.melnevex.portals.map;

import com.melnevex.core.claim.ClaimGroups;
import com.melnevex.core.claim.Party;
import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.space.celestial.BodySurface;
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
import com.melnevex.portals.dim.planet.TectonicModel;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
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

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The server side of the world map: it draws and sends each planet's map, keeps the players
 * watching it up to date, and answers waypoint edits and offers.
 *
 * <p>A map is drawn once per key on a background thread and reused until its key changes. An
 * opening player says which map (by its key) it already holds; the map only travels again when
 * that key is no longer current.
 */
public final class WorldMapService {
	private static final Logger LOGGER = LogUtils.getLogger();

	/** Width in pixels the planet map is rendered at. */
	private static final int PIXELS = 512;

	/**
	 * Not read anywhere in this class; it keeps its value here only beside the other format
	 * constants.
	 */
	private static final long FORMAT = 5L;

	/** The version the payloads are registered under. */
	private static final String PAYLOADS = "8";

	/** Planes of a packed map without climate: biome, elevation high and low byte, continent. */
	private static final int PLANES = 4;

	/** Planes of a packed map with climate: the host planes plus {@code airC, seaC, wet, province, ice}. */
	private static final int CLIMATE_PLANES = 9;

	/** Tectonic planes before the plate metadata: plate, neighbour, boundary, subducting. */
	private static final int TECTONIC_PLANES = 4;

	/** One plate's metadata: its type ordinal and four doubles. */
	private static final int PLATE_BYTES = 1 + 4 * 8;

	/** How long an opened map stays watched without a new request. */
	private static final int WATCH_TICKS = 200;

	/** The least time between two waypoint edits of one player. */
	private static final int COOLDOWN_TICKS = 4;
	/** How many of the waiting offers are listed at login. */
	private static final int LOGIN_OFFERS = 5;

	/** The same map is not sent to the same player again within this many ticks. */
	static final int RESEND_TICKS = 10 * 20;
	/** A failed drawing is tried again after this many ticks. */
	static final int RETRY_TICKS = 60 * 20;
	/** A sender's offers are announced in chat to the same receiver at most once in this many ticks. */
	static final int OFFER_TELL_TICKS = 5 * 20;
	/** One sender may hold at most this many undecided offers on one person. */
	static final int MAX_OFFERS_FROM_ONE = 3;

	/** A map drawing and its water map, under the key they were drawn for. */
	private record Drawn(long key, CompletableFuture<WorldMapPayloads.Map> map,
			CompletableFuture<WorldMapPayloads.Water> water, long madeAt) {
		boolean failed() {
			return failed(map) || failed(water);
		}

		private static boolean failed(CompletableFuture<?> drawing) {
			// A drawing counts as failed only once it has finished with null, which is what the
			// exceptionally handlers return; a drawing still running is never failed.
			return drawing.isDone() && drawing.getNow(null) == null;
		}
	}

	/** The map last sent to a player, and when. */
	private record Sent(ResourceKey<Level> dimension, long key, long tick) {};

	private final Map<ResourceKey<Level>, Drawn> maps = new ConcurrentHashMap<>();
	/** The players watching a map, with the game time their watch ends. */
	private final Map<UUID, Long> watching = new ConcurrentHashMap<>();
	/** The game time of each player's last waypoint edit. */
	private final Map<UUID, Long> lastEdit = new ConcurrentHashMap<>();
	/** The map last sent to each player. */
	private final Map<UUID, Sent> sent = new ConcurrentHashMap<>();
	/** An incremental weather sweep per planet. */
	private final Map<ResourceKey<Level>, WeatherSweep> sweeps = new HashMap<>();
	/** An incremental water-map sweep per planet. */
	private final Map<ResourceKey<Level>, WaterMapSweep> waterSweeps = new HashMap<>();

	/** The server tick a sender's offer was last announced to a receiver. Kept in memory only. */
	private final Map<Pair, Integer> lastTold = new HashMap<>();

	/** Where payloads and chat lines go. */
	private final Outbox out;

	public WorldMapService() {
		this(Outbox.LIVE);
	}

	public WorldMapService(Outbox out) {
		this.out = out;
	}

	public void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar r = event.registrar(PAYLOADS);
		r.playToClient(WorldMapPayloads.Map.TYPE, WorldMapPayloads.Map.STREAM_CODEC);
		r.playToClient(WorldMapPayloads.Places.TYPE, WorldMapPayloads.Places.STREAM_CODEC);
		r.playToClient(WorldMapPayloads.Players.TYPE, WorldMapPayloads.Players.STREAM_CODEC);
		r.playToClient(WorldMapPayloads.Offers.TYPE, WorldMapPayloads.Offers.STREAM_CODEC);
		r.playToClient(WorldMapPayloads.Weather.TYPE, WorldMapPayloads.Weather.STREAM_CODEC);
		r.playToClient(WorldMapPayloads.Water.TYPE, WorldMapPayloads.Water.STREAM_CODEC);
		r.playToServer(WorldMapPayloads.Request.TYPE, WorldMapPayloads.Request.STREAM_CODEC, this::onRequest);
		r.playToServer(WorldMapPayloads.Waypoint.TYPE, WorldMapPayloads.Waypoint.STREAM_CODEC, this::onWaypoint);
	}

	private void onRequest(WorldMapPayloads.Request request, IPayloadContext context) {
		if (!(context.player() instanceof ServerPlayer player)) return;
		context.enqueueWork(() -> {
			if (!request.open()) {
				close(player);
				return;
			}
			open(player, request.known());
		});
	}

	/**
	 * Start or extend a player's watch and send what the opened map needs. A repeated request whose
	 * key is still current only extends the watch.
	 */
	public void open(ServerPlayer player, long known) {
		// A watch that was already running together with a known, current key only pushes the
		// deadline out. A first request always sends, even when the client holds the map.
		boolean fresh = watching.put(player.getUUID(),
				player.level().getGameTime() + WATCH_TICKS) == null;
		// A known key of 0 means the client has no map, so it always goes through to send.
		if (!fresh && known != 0L) {
			Optional<PlanetChunkGenerator> planet = PlanetWorlds.generator(player.level());
			// Off a planet there is nothing to compare, so a repeated request returns here without
			// sending.
			if (planet.isEmpty() || known == key(planet.get().model(), PlanetFacts.environmentOf(player.level()),
					PlanetFacts.surfaceOf(player.level())))
				return;
		}
		send(player, known);
		weatherOnOpen(player);
	}

	/** The player closed the map: end its watch. */
	public void close(ServerPlayer player) { watching.remove(player.getUUID()); }

	private void send(ServerPlayer player, long known) {
		ServerLevel level = player.level();
		var dimension = level.dimension().identifier();

		// Offers are sent before anything else and on every open, even where there is no planet.
		out.send(player, offers(player));

		Optional<PlanetChunkGenerator> planet = PlanetWorlds.generator(level);
		if (planet.isEmpty()) {
			// With no planet, an empty map with every field zero and available false tells the
			// client there is nothing to draw.
			out.send(player, new WorldMapPayloads.Map(dimension, 0, 0, 0, 0, 0, new byte[0], List.of(),
					0, 0, false, 0));
			return;
		}

		Drawn drawn = draw(level, planet.get().model());

		// The map goes only when the player does not hold it yet, and not twice in quick succession;
		// places and players follow every request.
		if (!sentLately(player, level, drawn)) {
			net.minecraft.server.MinecraftServer server = level.getServer();
			UUID id = player.getUUID();
			// When the client already holds this key, only the map payload is skipped; the water
			// map, places and players still go.
			if (known != drawn.key()) {
				drawn.map().thenAccept(map -> {
					if (map == null) return; // the drawing failed
					// The future completes on a background thread, so the send is handed back to
					// the server thread, and the player is looked up again by id because they may
					// have left or changed level meanwhile.
					server.execute(() -> {
						ServerPlayer now = server.getPlayerList().getPlayer(id);
						// Only to a player still on this planet, and only if this drawing is still current.
						if (now != null && now.level().dimension().equals(level.dimension())
								&& maps.get(level.dimension()) == drawn)
							out.send(now, map);
					});
				});
			}
			// The water map is sent regardless of the known key.
			drawn.water().thenAccept(water -> {
				if (water == null) return; // the drawing failed
				server.execute(() -> {
					ServerPlayer now = server.getPlayerList().getPlayer(id);
					// Unlike the map, the water map also needs the player to still be watching,
					// since it only matters to an open map.
					if (now != null && watching.containsKey(id)
							&& now.level().dimension().equals(level.dimension())
							&& maps.get(level.dimension()) == drawn)
						out.send(now, water);
				});
			});
		}
		out.send(player, places(level, player));
		out.send(player, players(level, player));
	}

	/**
	 * Whether this player was sent the same map less than {@link #RESEND_TICKS} ago; if not, the
	 * send is recorded now.
	 */
	private boolean sentLately(ServerPlayer player, ServerLevel level, Drawn drawn) {
		long now = level.getGameTime();
		Sent last = sent.get(player.getUUID());
		if (last != null && last.dimension().equals(level.dimension()) && last.key() == drawn.key()
				&& (now >= last.tick() && now - last.tick() < RESEND_TICKS)) return true;
		// Recording happens here, before the drawing finishes, so a second request within
		// RESEND_TICKS is held back even while the first send is still waiting on the future.
		sent.put(player.getUUID(), new Sent(level.dimension(), drawn.key(), now));
		return false;
	}

	/**
	 * The drawing for the planet's current key: the known one if its key matches and it has not
	 * failed, otherwise a new one started on a background thread.
	 */
	private Drawn draw(ServerLevel level, PlanetModel model) {
		EnvironmentProfile environment = PlanetFacts.environmentOf(level);
		BodySurface surface = PlanetFacts.surfaceOf(level);
		long key = key(model, environment, surface);
		long now = level.getGameTime();
		Drawn known = maps.get(level.dimension());
		// A failed drawing is only retried once RETRY_TICKS have passed.
		if (known != null && known.key() == key
				&& (!known.failed() || now >= known.madeAt() && now - known.madeAt() < RETRY_TICKS))
			return known;

		var dimension = level.dimension().identifier();
		Drawn drawn = new Drawn(key, CompletableFuture.supplyAsync(() -> {
			long start = System.nanoTime();
			PlanetMap map = PlanetMap.render(model, PIXELS);
			int[] spawn = model.arrival();
			WorldMapPayloads.Map payload = new WorldMapPayloads.Map(dimension, key, map.width, map.height,
					map.blocksX, map.blocksZ, pack(map),
					map.labels.stream().map(l ->
							new WorldMapPayloads.Label(l.name(), l.x(), l.y(), l.continent())).toList(),
					spawn[0], spawn[2], model.settings().climate().bands(), flags(map), environment, surface);
			LOGGER.info("Hard Hoof: drew the world map of {} ({}x{}, {} bytes) in {} ms", dimension,
					map.width, map.height, payload.packed().length, (System.nanoTime() - start) / 1_000_000);
			return payload;
		}, Util.backgroundExecutor()).exceptionally(failure -> {
			LOGGER.error("Hard Hoof: the world map of {} could not be drawn; it is tried again in {} s",
					dimension, RETRY_TICKS / 20, failure);
			return null;
		}),
			CompletableFuture.supplyAsync(() -> WaterMapSweep.atlas(dimension, key, model), Util.backgroundExecutor())
					.exceptionally(failure -> {
						LOGGER.error("Hard Hoof: the water map of {} could not be drawn; it is tried again in {} s",
								dimension, RETRY_TICKS / 20, failure);
						return null;
					}), now);
		// A new drawing starts a new water sweep.
		waterSweeps.remove(level.dimension());
		// Putting the new drawing before either future can finish lets the send callbacks compare
		// maps.get(...) against their own drawing and drop results that were already replaced.
		maps.put(level.dimension(), drawn);
		return drawn;
	}

	/** A fingerprint of what a map depends on: the settings, the environment and the surface. */
	static long key(PlanetModel model, EnvironmentProfile environment, @Nullable BodySurface surface) {
		// The settings hash and seed are spread by a large odd multiplier and offset before
		// mixing, so settings that differ only slightly still land far apart in the key space.
		long z = model.settings().hashCode() * 0x9E3779B97F4A7C15L + model.settings().seed()
				+ -3639639460353107829L;
		z = mix(z ^ environment.hashCode());
		if (surface != null) {
			z = mix(z ^ Double.doubleToLongBits(surface.geometry().massKg()));
			z = mix(z ^ Double.doubleToLongBits(surface.geometry().radiusMetres()));
			// The extra constant here keeps the centre depth from cancelling against mass or
			// radius when two of them happen to share the same bits.
			z = mix(z ^ Double.doubleToLongBits(surface.centreDepthMetres()) ^ 0xD6E8FEB86659FD93L);
		}
		z = mix(z);
		// A computed 0 is moved to 1, because a client that holds no map sends 0 as its known key
		// and must never match a real drawing.
		return z == 0 ? 1 : z; // 0 is the client's "no map"
	}

	private static long mix(long z) {
		// The three shift-and-multiply rounds spread every input bit over the whole long, so each
		// value xored in before a call changes the key throughout.
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}

	/**
	 * The map's flag bits: 1 climate present, 2 tall, 4 belts, 8 tectonics present.
	 */
	static int flags(PlanetMap map) {
		PlanetMap.Climate c = map.climate;
		int flags = map.tectonics == null ? 0 : 0x08;
		if (c == null) return flags;
		return flags | 0x01
				| (c.tall() ? 0x02 : 0) | (c.belts() ? 0x04 : 0);
	}

	/**
	 * The map as byte planes, deflated. The climate planes follow the host planes when present, and
	 * the tectonic planes with their plate metadata come last.
	 */
	static byte[] pack(PlanetMap map) {
		final int n = map.width * map.height;
		PlanetMap.Climate c = map.climate;
		PlanetMap.Tectonics tec = map.tectonics;
		final int planes = c != null ? CLIMATE_PLANES : PLANES;
		// Tectonic planes, then a plate count byte and each plate's metadata.
		final int extra = tec == null ? 0 : n * TECTONIC_PLANES + 1 + tec.plates().size() * PLATE_BYTES;

		byte[] raw = new byte[n * planes + extra];
		System.arraycopy(map.biome, 0, raw, 0, n);
		for (int i = 0; i < n; i++) {
			// Elevation is a short split into two planes: 300 becomes high byte 1 and low byte 44,
			// and unpack rebuilds it as (1 << 8) | 44.
			raw[n + i] = (byte) (map.elevation[i] >> 8);     // signed high byte
			raw[2 * n + i] = (byte) map.elevation[i];        // low byte
		}
		System.arraycopy(map.continent, 0, raw, 3 * n, n);
		if (c != null) {
			// Climate planes go in as differences along each row, which smooth fields turn into
			// small, often repeated values that deflate better.
			steps(c.airC(), raw, 4 * n, map.width);
			steps(c.seaC(), raw, 5 * n, map.width);
			steps(c.wet(), raw, 6 * n, map.width);
			System.arraycopy(c.province(), 0, raw, 7 * n, n);
			System.arraycopy(c.ice(), 0, raw, 8 * n, n);
		}
		if (tec != null) {
			final int at = planes * n;
			System.arraycopy(tec.plate(), 0, raw, at, n);
			System.arraycopy(tec.neighbor(), 0, raw, at + n, n);
			System.arraycopy(tec.boundary(), 0, raw, at + 2 * n, n);
			System.arraycopy(tec.subducting(), 0, raw, at + 3 * n, n);
			// The ByteBuffer defaults to big-endian, and the reader in unpack uses the same
			// default, so the doubles round-trip.
			ByteBuffer meta = ByteBuffer.wrap(raw, at + TECTONIC_PLANES * n, extra - TECTONIC_PLANES * n);
			// The plate count is cast to a byte; unpack accepts only 1 to 32 plates, so a larger
			// count here would not be read back.
			meta.put((byte) tec.plates().size());
			for (TectonicModel.Plate p : tec.plates())
				meta.put((byte) p.type().ordinal()).putDouble(p.x()).putDouble(p.z())
						.putDouble(p.motionX()).putDouble(p.motionZ());
		}

		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(n / 2);
		byte[] chunk = new byte[65536];
		while (!deflater.finished()) out.write(chunk, 0, deflater.deflate(chunk));
		deflater.end();
		return out.toByteArray();
	}

	/** The plane rewritten as differences along each row. */
	private static void steps(byte[] plane, byte[] raw, int at, int width) {
		for (int i = 0; i < plane.length; i++)
			raw[at + i] = (byte) (i % width == 0 ? plane[i] : plane[i] - plane[i - 1]);
	}

	/** Undoes {@link #steps}: a running sum along each row. */
	private static byte[] sums(byte[] raw, int at, int n, int width) {
		byte[] plane = new byte[n];
		for (int i = 0; i < n; i++) {
			// Wrapping byte addition undoes the wrapping subtraction of steps exactly, so each
			// plane round-trips for every input.
			plane[i] = (byte) (i % width == 0 ? raw[at + i] : plane[i - 1] + raw[at + i]);
		}
		return plane;
	}

	/**
	 * Rebuild a received map as a {@link PlanetMap}. The payload is not trusted: dimensions, size and
	 * flags are checked before anything is inflated, and the inflate is bounded.
	 */
	public static PlanetMap unpack(WorldMapPayloads.Map p) throws DataFormatException {
		WorldMapPayloads.Map.validateDimensions(p.width(), p.height(), p.blocksX(), p.blocksZ());
		if (!p.available()) throw new IllegalArgumentException("no map to unpack");
		// The packed size is capped at 4 MiB before any inflation starts.
		if (p.packed().length > 4194304)
			throw new IllegalArgumentException("packed map too large");
		// Only the four known flag bits 0x1 to 0x8 may be set.
		if ((p.flags() & ~0xf) != 0) throw new IllegalArgumentException("unknown map flags");
		final int n = p.width() * p.height();
		final boolean hasClimate = (p.flags() & 0x01) != 0;
		final boolean hasTectonics = (p.flags() & 0x08) != 0;
		final int planes = hasClimate ? CLIMATE_PLANES : PLANES;
		final int planeSize = n * (planes + (hasTectonics ? TECTONIC_PLANES : 0));
		// At most 32 plates of metadata after the tectonic planes.
		byte[] raw = inflate(p.packed(), planeSize + (hasTectonics ? 1 + PLATE_BYTES * 32 : 0));
		// Without tectonics the inflated size must equal the planes exactly; with tectonics it
		// must go past them, because the metadata follows.
		if (raw.length < planeSize || !hasTectonics && raw.length != planeSize)
			throw new DataFormatException("incorrect map plane size");

		PlanetMap.Tectonics tectonics = null;
		if (hasTectonics) {
			if (raw.length <= planeSize) throw new DataFormatException("missing plate metadata");
			ByteBuffer meta = ByteBuffer.wrap(raw, planeSize, raw.length - planeSize);
			int plates = Byte.toUnsignedInt(meta.get());
			// The bytes that remain must be exactly the stated number of plates, with nothing
			// extra after them.
			if (plates == 0 || plates > 32 || meta.remaining() != plates * PLATE_BYTES)
				throw new DataFormatException("invalid plate metadata size");
			List<TectonicModel.Plate> list = new ArrayList<>(plates);
			for (int i = 0; i < plates; i++) {
				int type = Byte.toUnsignedInt(meta.get());
				// The type byte is checked against the enum before it is used as an index, so
				// values() cannot be indexed out of range.
				if (type >= TectonicModel.Type.values().length) throw new DataFormatException("invalid plate type");
				double x = meta.getDouble(), z = meta.getDouble(), mx = meta.getDouble(), mz = meta.getDouble();
				// A plate must lie on the map and carry finite values.
				if (!Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(mx) || !Double.isFinite(mz)
						|| x < 0 || x >= p.blocksX() || z < 0 || z >= p.blocksZ())
					throw new DataFormatException("invalid plate coordinates");
				list.add(new TectonicModel.Plate(i, TectonicModel.Type.values()[type], x, z, mx, mz));
			}
			int at = planes * n;
			tectonics = new PlanetMap.Tectonics(
					Arrays.copyOfRange(raw, at, at + n), Arrays.copyOfRange(raw, at + n, at + 2 * n),
					Arrays.copyOfRange(raw, at + 2 * n, at + 3 * n),
					Arrays.copyOfRange(raw, at + 3 * n, at + 4 * n), list);
		}

		// Elevation back from its high and low byte.
		short[] elevation = new short[n];
		for (int i = 0; i < n; i++)
			elevation[i] = (short) ((raw[n + i] << 8) | (raw[2 * n + i] & 0xff));
		List<PlanetMap.Label> labels = p.labels().stream().map(l ->
				new PlanetMap.Label(l.continent(), l.name(), l.x(), l.y(), 0)).toList();
		PlanetMap.Climate climate = !hasClimate ? null : new PlanetMap.Climate(
				sums(raw, 4 * n, n, p.width()), sums(raw, 5 * n, n, p.width()), sums(raw, 6 * n, n, p.width()),
				Arrays.copyOfRange(raw, 7 * n, 8 * n), Arrays.copyOfRange(raw, 8 * n, 9 * n),
				(p.flags() & 0x02) != 0, // tall
				(p.flags() & 0x04) != 0); // belts
		return new PlanetMap(p.width(), p.height(), p.blocksX(), p.blocksZ(),
				Arrays.copyOfRange(raw, 0, n),
				elevation, Arrays.copyOfRange(raw, 3 * n, 4 * n), labels, climate, tectonics,
				p.environment(), p.surface());
	}

	private static byte[] inflate(byte[] packed, int maxSize) throws DataFormatException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(packed);
			// One byte of room past the limit, to notice data that exceeds it.
			byte[] out = new byte[maxSize + 1];
			int put = 0;
			while (put < out.length) {
				if (inflater.finished()) break;
				int written = inflater.inflate(out, put, out.length - put);
				// No output while the inflater is not finished means it needs more input or a
				// dictionary, so the stream was cut short.
				if (written == 0 && !inflater.finished()) throw new DataFormatException("incomplete map data");
				put += written;
			}
			// Bytes left over after the end of the deflate stream are rejected along with data
			// that is too large.
			if (put > maxSize || !inflater.finished() || inflater.getRemaining() != 0)
				throw new DataFormatException("map exceeds its size or carries trailing data");
			return Arrays.copyOf(out, put);
		} finally {
			inflater.end();
		}
	}

	/** The saved waypoints and offers of this server. */
	private static WorldPlaces saved(MinecraftServer server) {
		return server.getDataStorage().computeIfAbsent(WorldPlaces.TYPE);
	}

	/** Every place on this planet {@code viewer} may see, given the teams they are in. */
	public WorldMapPayloads.Places places(ServerLevel level, ServerPlayer viewer) {
		Set<Integer> teams = Teams.get(level.getServer()).teamsOf(viewer.getUUID()).stream().map(Team::id)
				.collect(Collectors.toSet());
		Identifier dimension = level.dimension().identifier();
		return new WorldMapPayloads.Places(dimension,
				saved(level.getServer()).seenBy(dimension, viewer.getUUID(), teams::contains));
	}

	/** The offers waiting for this player. */
	public WorldMapPayloads.Offers offers(ServerPlayer player) {
		return new WorldMapPayloads.Offers(saved(player.level().getServer()).offersTo(player.getUUID()).stream()
				.map(WorldPlaces.Offer::payload).toList());
	}

	private void onWaypoint(WorldMapPayloads.Waypoint wp, IPayloadContext context) {
		if (!(context.player() instanceof ServerPlayer player)) return;
		context.enqueueWork(() -> {
			long now = player.level().getGameTime();
			Long last = lastEdit.get(player.getUUID());
			// The edit cooldown is per player: a second edit within COOLDOWN_TICKS is refused, and
			// a game time that went backwards does not block edits.
			if (last != null && now - last < COOLDOWN_TICKS && now >= last) {
				out.send(player, new TeamPayloads.Notice(false, tr("refused.busy")));
				return;
			}
			// The time is recorded before apply runs, so refused edits also start the cooldown.
			lastEdit.put(player.getUUID(), now);
			Answer answer = apply(player, wp);
			out.send(player, new TeamPayloads.Notice(answer.ok(), answer.text()));
		});
	}

	/**
	 * The one place a waypoint edit is applied: the menu and {@code /waypoints} both come here. On
	 * success the watchers are refreshed, and whoever received an offer gets their offers again.
	 */
	public Answer apply(ServerPlayer player, WorldMapPayloads.Waypoint w) {
		MinecraftServer server = player.level().getServer();
		WorldPlaces saved = saved(server);
		Teams teams = Teams.get(server);
		UUID me = player.getUUID();
		Set<Integer> myTeams = teams.teamsOf(me).stream().map(Team::id).collect(Collectors.toSet());
		// This collects the receivers whose offer lists changed, so refresh resends offers only to
		// them.
		Set<UUID> offered = new LinkedHashSet<>(); // whose offers this edit has changed
		Answer answer = switch (w.action()) {
			case ADD -> add(player, saved, w);
			case KEEP, IGNORE -> {
				// An offer is only found when it is addressed to this player, so nobody can keep
				// or ignore another player's offer.
				Optional<WorldPlaces.Offer> offer = saved.findOffer(w.id()).filter(o -> o.to().equals(me));
				if (offer.isEmpty()) yield no("refused.no_offer");
				offered.add(me);
				yield w.action() == WorldMapPayloads.Action.IGNORE
						? ignore(saved, offer.get())
						: keep(player, saved, offer.get());
			}
			default -> {
				// Only entries this player can see may be edited; further owner or role checks
				// follow for each action.
				Optional<WorldPlaces.Entry> found = saved.find(w.id()).filter(e -> e.seenBy(me, myTeams::contains));
				if (found.isEmpty()) yield no("refused.no_waypoint");
				WorldPlaces.Entry entry = found.get();
				boolean op = player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
				yield switch (w.action()) {
					case RENAME -> rename(player, saved, entry, w.name());
					case DELETE -> delete(player, teams, saved, entry, op);
					case PUBLISH -> publish(player, saved, entry);
					case UNPUBLISH -> unpublish(player, saved, entry);
					case SEND -> send(player, teams, saved, entry, w.teams(), w.to(), offered);
					default -> no("refused.no_waypoint");
				};
			}
		};
		// Watchers are refreshed only when the edit went through, and a partly successful send
		// also counts.
		if (answer.ok()) refresh(server, offered);
		return answer;
	}

	private Answer add(ServerPlayer player, WorldPlaces saved, WorldMapPayloads.Waypoint w) {
		ServerLevel level = player.level();
		Optional<PlanetChunkGenerator> planet = PlanetWorlds.generator(level);
		if (planet.isEmpty()) return no("refused.no_map");
		String name = cleanName(w.name());
		if (name.isEmpty()) return no("refused.no_name");
		Identifier dimension = level.dimension().identifier();
		// Private places are capped at 100 per player on each planet.
		if (saved.count(dimension, WorldPlaces.Kind.PRIVATE, player.getUUID(), 0) >= 100)
			return no("refused.full_private", 100);
		PlanetSettings s = planet.get().settings();
		// Coordinates are wrapped onto the planet.
		saved.add(dimension, name, Math.floorMod(w.x(), s.blocksX()), Math.floorMod(w.z(), s.blocksZ()),
				player.getUUID(), name(player), WorldPlaces.Kind.PRIVATE, 0, "");
		return yes("done.added", name);
	}

	private Answer rename(ServerPlayer player, WorldPlaces saved, WorldPlaces.Entry entry, String raw) {
		if (!entry.owner().equals(player.getUUID())) return no("refused.not_yours", entry.name());
		String name = cleanName(raw);
		if (name.isEmpty()) return no("refused.no_name");
		saved.replace(entry.withName(name));
		return yes("done.renamed", entry.name(), name);
	}

	/**
	 * The owner may always delete; an operator may delete public and team places, and a team's
	 * moderators may delete its team places.
	 */
	private Answer delete(ServerPlayer player, Teams teams, WorldPlaces saved, WorldPlaces.Entry entry, boolean op) {
		boolean mine = entry.owner().equals(player.getUUID());
		// The player's own place can be deleted whatever its kind; an operator flag does not reach
		// other players' private places.
		boolean allowed = mine || switch (entry.kind()) {
			case PUBLIC -> op;
			case TEAM -> op || teams.team(entry.team()).flatMap(t -> t.role(player.getUUID()))
					.map(TeamRole::moderates).orElse(false);
			case PRIVATE -> false;
		};
		if (!allowed) return no("refused.not_yours", entry.name());
		saved.remove(entry.id());
		return yes("done.deleted", entry.name());
	}

	private Answer publish(ServerPlayer player, WorldPlaces saved, WorldPlaces.Entry entry) {
		if (entry.kind() != WorldPlaces.Kind.PRIVATE || !entry.owner().equals(player.getUUID()))
			return no("refused.not_yours", entry.name());
		// Public places have two limits on each planet: 256 in total and 24 per owner.
		if (saved.count(entry.dimension(), WorldPlaces.Kind.PUBLIC, null, 0) >= 256)
			return no("refused.full_public", 256);
		if (saved.count(entry.dimension(), WorldPlaces.Kind.PUBLIC, player.getUUID(), 0) >= 24)
			return no("refused.full_public_each", 24);
		saved.replace(entry.withKind(WorldPlaces.Kind.PUBLIC));
		return yes("done.published", entry.name());
	}

	private Answer unpublish(ServerPlayer player, WorldPlaces saved, WorldPlaces.Entry entry) {
		if (entry.kind() != WorldPlaces.Kind.PUBLIC || !entry.owner().equals(player.getUUID()))
			return no("refused.not_yours", entry.name());
		// Unpublishing puts the place back among the owner's private places, so it needs room
		// under the private cap.
		if (saved.count(entry.dimension(), WorldPlaces.Kind.PRIVATE, player.getUUID(), 0) >= 100)
			return no("refused.full_private", 100);
		saved.replace(entry.withKind(WorldPlaces.Kind.PRIVATE));
		return yes("done.unpublished", entry.name());
	}

	/**
	 * Share a place with teams (as a team place) and with players (as an offer). Every target is
	 * tried; the answer names who was reached and the last problem met.
	 */
	private Answer send(ServerPlayer player, Teams teams, WorldPlaces saved, WorldPlaces.Entry entry,
			List<Integer> teamIds, List<String> to, Set<UUID> offered) {
		MinecraftServer server = player.level().getServer();
		UUID me = player.getUUID();
		List<Component> reached = new ArrayList<>();
		Component problem = null;
		// Duplicate team ids are removed while the requested order is kept.
		for (int teamId : new LinkedHashSet<>(teamIds)) {
			Optional<Team> team = teams.team(teamId).filter(t -> t.has(me));
			if (team.isEmpty()) {
				problem = tr("refused.no_team");
				continue;
			}
			if (!team.get().role(me).map(TeamRole::sendsToTeam).orElse(false)) {
				problem = tr("refused.guest_send", TeamService.teamName(team.get()));
				continue;
			}
			// Each team holds at most 100 team places on a planet.
			if (saved.count(entry.dimension(), WorldPlaces.Kind.TEAM, null, teamId) >= 100) {
				problem = tr("refused.full_team", TeamService.teamName(team.get()), 100);
				continue;
			}
			saved.add(entry.dimension(), entry.name(), entry.x(), entry.z(), me, name(player), WorldPlaces.Kind.TEAM,
					teamId, "");
			reached.add(TeamService.teamName(team.get()));
			Component note = tr("chat.team_waypoint", name(player), entry.name(), TeamService.teamName(team.get()));
			for (UUID member : team.get().ids()) {
				ServerPlayer p = server.getPlayerList().getPlayer(member);
				if (p != null && p != player) out.tell(p, note);
			}
		}
		// A LinkedHashMap gathers each person once, even when they are named several times or by
		// different spellings, and keeps the order they were given.
		Map<UUID, String> people = new LinkedHashMap<>();
		for (String raw : to) {
			String name = raw.strip();
			if (name.isEmpty()) continue;
			Optional<Map.Entry<UUID, String>> found = resolve(server, teams, me, name);
			if (found.isEmpty()) {
				problem = tr("refused.no_player", name);
				continue;
			}
			if (found.get().getKey().equals(me)) {
				problem = tr("refused.send_self");
				continue;
			}
			people.put(found.get().getKey(), found.get().getValue());
		}
		for (Map.Entry<UUID, String> person : people.entrySet()) {
			// At most MAX_OFFERS_FROM_ONE undecided offers from one sender may wait on one
			// receiver; a full receiver is skipped and the others are still tried.
			long waiting = saved.offersTo(person.getKey()).stream().filter(o -> o.from().equals(me)).count();
			if (waiting >= MAX_OFFERS_FROM_ONE) {
				problem = tr("refused.offers_waiting", person.getValue(), MAX_OFFERS_FROM_ONE);
				continue;
			}
			WorldPlaces.Offer offer = saved.offer(person.getKey(), entry.dimension(), entry.name(), entry.x(),
					entry.z(), me, name(player), System.currentTimeMillis());
			offered.add(person.getKey());
			reached.add(Component.literal(person.getValue()));
			ServerPlayer p = server.getPlayerList().getPlayer(person.getKey());
			// The offer is always saved, but the chat line is throttled by tellNow; offline
			// receivers see it at login.
			if (p != null && tellNow(me, p.getUUID(), server.getTickCount())) out.tell(p, offerLine(offer, p));
		}
		// Problem holds only the last failure met, so earlier failures are not reported.
		if (reached.isEmpty()) return new Answer(false, problem != null ? problem : tr("refused.no_one"));
		Component list = joined(reached);
		return problem == null ? yes("done.sent", entry.name(), list)
				: new Answer(true, tr("done.sent_partly", entry.name(), list, problem));
	}

	/** Whether an offer from {@code from} may be announced to {@code to} now; records it if so. */
	boolean tellNow(UUID from, UUID to, int tick) {
		Pair pair = new Pair(from, to);
		Integer last = lastTold.get(pair);
		// Announcing is throttled per direction: within OFFER_TELL_TICKS of the last announcement
		// it is skipped, and a tick count that went backwards allows it again.
		if (last != null && tick >= last && tick - last < OFFER_TELL_TICKS) return false;
		lastTold.put(pair, tick);
		return true;
	}

	/** A player by name: online, or else a member of one of {@code me}'s teams. */
	private static Optional<Map.Entry<UUID, String>> resolve(MinecraftServer server, Teams teams, UUID me, String name) {
		// Online players are found first, and then members of the sender's own teams, so an
		// offline player can only be reached through a shared team.
		ServerPlayer online = server.getPlayerList().getPlayerByName(name);
		if (online != null) return Optional.of(Map.entry(online.getUUID(), name(online)));
		for (Team team : teams.teamsOf(me)) {
			Optional<TeamMember> member = team.memberNamed(name);
			if (member.isPresent()) return Optional.of(Map.entry(member.get().id(), member.get().name()));
		}
		return Optional.empty();
	}

	private Answer keep(ServerPlayer player, WorldPlaces saved, WorldPlaces.Offer offer) {
		if (saved.count(offer.dimension(), WorldPlaces.Kind.PRIVATE, player.getUUID(), 0) >= 100)
			return no("refused.full_private", 100);
		saved.add(offer.dimension(), offer.name(), offer.x(), offer.z(), player.getUUID(), name(player),
				WorldPlaces.Kind.PRIVATE, 0, offer.fromName());
		// The private copy is added before the offer is removed, so a refusal because of the cap
		// leaves the offer waiting.
		saved.removeOffer(offer.id());
		return yes("done.kept", offer.name(), offer.fromName());
	}

	private static Answer ignore(WorldPlaces saved, WorldPlaces.Offer offer) {
		saved.removeOffer(offer.id());
		return yes("done.ignored", offer.name());
	}

	/**
	 * After an edit: every watcher gets the places again, and those whose offers changed get their
	 * offers too.
	 */
	private void refresh(MinecraftServer server, Set<UUID> offered) {
		for (UUID d : watching.keySet()) {
			ServerPlayer p = server.getPlayerList().getPlayer(d);
			if (p == null) continue;
			if (offered.contains(d)) out.send(p, offers(p));
			if (PlanetWorlds.generator(p.level()).isPresent())
				out.send(p, places(p.level(), p));
		}
	}

	/**
	 * A team changed: a disbanded team's places are dropped, and every watcher gets places and
	 * players again.
	 */
	public void teamsChanged(net.minecraft.server.MinecraftServer server, TeamService.Change change) {
		if (change.disbanded()) saved(server).removeTeam(change.team());
		for (UUID id : watching.keySet()) {
			ServerPlayer p = server.getPlayerList().getPlayer(id);
			if (p != null && !PlanetWorlds.generator(p.level()).isEmpty()) {
				out.send(p, places(p.level(), p));
				out.send(p, players(p.level(), p));
			}
		}
	}

	/** A party's bases changed: update their waypoints and refresh the watchers if any changed. */
	public void basesChanged(ServerLevel level, Party party, List<ClaimGroups.Base> bases) {
		MinecraftServer server = level.getServer();
		if (ClaimWaypoints.apply(server, saved(server), level, party, bases)) refresh(server, Set.of());
	}

	/** At login: drop the player's survey pins, and list the newest offers waiting for them. */
	public void login(ServerPlayer player) {
		WorldPlaces places = saved(player.level().getServer());
		boolean pinsGone = false;
		for (String key : places.autoKeys("")) {
			// A survey pin belongs to this player when its key contains the player's id between
			// "|survey|" and "|".
			if (key.contains("|survey|" + player.getUUID() + "|")) pinsGone |= places.dropAuto(key);
		}
		if (pinsGone) refresh(player.level().getServer(), Set.of());
		List<WorldPlaces.Offer> waiting = saved(player.level().getServer()).offersTo(player.getUUID());
		if (waiting.isEmpty()) return;
		out.tell(player, tr("chat.waiting", waiting.size()));
		// Only the last LOGIN_OFFERS offers are listed, taken as the newest; the chat count still
		// gives the full number.
		for (WorldPlaces.Offer offer : waiting.subList(Math.max(0, waiting.size() - LOGIN_OFFERS), waiting.size()))
			out.tell(player, offerLine(offer, player));
	}

	/** {@code /waypoints keep <id>} and {@code /waypoints ignore <id>}, behind the chat buttons. */
	public void registerCommands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("waypoints")
				.then(Commands.literal("keep")
						.then(Commands.argument("id", IntegerArgumentType.integer(0))
								.executes(c -> command(c.getSource(), WorldMapPayloads.Action.KEEP,
										IntegerArgumentType.getInteger(c, "id")))))
				.then(Commands.literal("ignore")
						.then(Commands.argument("id", IntegerArgumentType.integer(0))
								.executes(c -> command(c.getSource(), WorldMapPayloads.Action.IGNORE,
										IntegerArgumentType.getInteger(c, "id"))))));
	}

	private int command(CommandSourceStack source, WorldMapPayloads.Action action, int id) throws CommandSyntaxException {
		Answer answer = apply(source.getPlayerOrException(), WorldMapPayloads.Waypoint.of(action, id));
		if (answer.ok()) source.sendSuccess(answer::text, false);
		else source.sendFailure(answer.text());
		return answer.ok() ? 1 : 0;
	}

	private static Component offerLine(WorldPlaces.Offer offer, ServerPlayer to) {
		Component where = offer.dimension().equals(to.level().dimension().identifier())
				? tr("chat.at", offer.x(), offer.z())
				: tr("chat.at_on", offer.x(), offer.z(), planetName(offer.dimension()));
		return offerLine(offer.id(), offer.fromName(), offer.name(), where);
	}

	/** The chat line of an offer, with its clickable keep and ignore buttons. */
	public static Component offerLine(int id, String from, String name, Component where) {
		MutableComponent keep = tr("chat.keep").withStyle(style -> style
				.withColor(ChatFormatting.GREEN).withBold(true)
				.withClickEvent(new ClickEvent.RunCommand("/waypoints keep " + id))
				.withHoverEvent(new HoverEvent.ShowText(tr("chat.keep.hover", name))));
		MutableComponent ignore = tr("chat.ignore").withStyle(style -> style
				.withColor(ChatFormatting.RED)
				.withClickEvent(new ClickEvent.RunCommand("/waypoints ignore " + id))
				.withHoverEvent(new HoverEvent.ShowText(tr("chat.ignore.hover", name))));
		return tr("chat.offered", from, Component.literal(name).withStyle(ChatFormatting.GOLD),
				where, keep, ignore);
	}

	/** The planet a place lies on, as shown in chat. */
	static Component planetName(Identifier dimension) {
		if (dimension.getPath().equals("overworld")) return tr("overworld");
		return Component.literal(dimension.getPath().replace('_', ' '));
	}

	private static Component joined(List<Component> parts) {
		MutableComponent out = Component.empty();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) out.append(", ");
			out.append(parts.get(i));
		}
		return out;
	}

	private static MutableComponent tr(String key, Object... args) {
		return Component.translatable("melnevex_portals.world_map." + key, args);
	}

	private static Answer yes(String key, Object... args) { return new Answer(true, tr(key, args)); }

	private static Answer no(String key, Object... args) { return new Answer(false, tr(key, args)); }

	private static String name(ServerPlayer player) {
		return player.getGameProfile().name();
	}

	/** A waypoint name without formatting codes or control characters, at most 32 characters. */
	static String cleanName(String name) {
		StringBuilder out = new StringBuilder();
		// The length limit applies before strip, so the result can be shorter than 32 characters
		// but never longer.
		for (int i = 0; i < name.length() && out.length() < 32; i++) {
			char c = name.charAt(i);
			// A section sign is dropped together with the character after it, even when that
			// character is the last one.
			if (c == '\u00a7') { i++; continue; } // the section sign and its formatting code
			if (Character.isISOControl(c)) continue;
			out.append(c);
		}
		return out.toString().strip();
	}

	/**
	 * The markers {@code viewer} sees: teammates on the same dimension, as decided by
	 * {@link Teams#arrowTeam}, with positions wrapped onto the planet.
	 */
	public static WorldMapPayloads.Players players(ServerLevel level, ServerPlayer viewer) {
		PlanetSettings s = PlanetWorlds.generator(level).map(PlanetChunkGenerator::settings).orElse(null);
		Teams teams = Teams.get(level.getServer());
		List<Team> mine = teams.teamsOf(viewer.getUUID());
		Set<Integer> hidden = teams.hiddenBy(viewer.getUUID());
		List<WorldMapPayloads.Marker> out = new ArrayList<>();
		if (!mine.isEmpty()) for (ServerPlayer p : level.players()) {
			if (p == viewer || p.isSpectator()) continue;
			// A player can be in several teams; arrowTeam picks which team, if any, shows this
			// player to the viewer.
			Optional<Team> team = Teams.arrowTeam(mine, hidden, viewer.getUUID(), p.getUUID());
			if (team.isEmpty()) continue;
			int x = p.getBlockX(), z = p.getBlockZ();
			if (s != null) {
				x = Math.floorMod(x, s.blocksX());
				z = Math.floorMod(z, s.blocksZ());
			}
			out.add(new WorldMapPayloads.Marker(p.getUUID(), name(p), x, z, p.getYRot(),
					team.get().id(), team.get().color()));
		}
		return new WorldMapPayloads.Players(level.dimension().identifier(), out);
	}

	/**
	 * One server tick: expired watches end, watchers get the players once a second, and each watched
	 * planet advances its weather and water sweeps. A map whose key changed is sent to its watchers.
	 */
	public void tick(MinecraftServer server) {
		// With nobody watching, every sweep is dropped so no per-planet state stays behind.
		if (watching.isEmpty()) { sweeps.clear(); waterSweeps.clear(); return; }
		boolean second = server.getTickCount() % 20 == 0;
		Map<ResourceKey<Level>, List<ServerPlayer>> watchers = new HashMap<>();
		for (var it = watching.entrySet().iterator(); it.hasNext();) {
			var entry = it.next();
			ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
			// A watch ends when its player is gone or its game time has passed; removing through
			// the iterator is allowed on the concurrent map.
			if (p == null || p.level().getGameTime() > entry.getValue()) { it.remove(); continue; }
			// Watchers off a planet keep their watch but get no updates.
			if (PlanetWorlds.generator(p.level()).isEmpty()) continue;
			if (second) out.send(p, players(p.level(), p));
			watchers.computeIfAbsent(p.level().dimension(), k -> new ArrayList<>()).add(p);
		}
		// Sweeps of planets nobody watches are dropped.
		sweeps.keySet().retainAll(watchers.keySet());
		waterSweeps.keySet().retainAll(watchers.keySet());
		for (var entry : watchers.entrySet()) {
			// Every player in one list shares a dimension, so the first player's level stands for
			// all of them.
			ServerLevel level = entry.getValue().getFirst().level();
			WorldMapPayloads.Weather weather = sweep(level).map(s -> s.step(level, level.getGameTime())).orElse(null);
			if (weather != null) for (ServerPlayer p : entry.getValue()) out.send(p, weather);
			PlanetWorlds.generator(level).ifPresent(g -> {
				Drawn previous = maps.get(level.dimension());
				// Draw returns a new instance only when the key changed or a retry is due, and
				// then every watcher gets the map again with known 0.
				Drawn drawn = draw(level, g.model());
				if (previous != drawn) for (ServerPlayer p : entry.getValue()) send(p, 0L);
				WaterMapSweep sweep = waterSweeps.computeIfAbsent(level.dimension(),
						k -> new WaterMapSweep(g.model(), drawn.key()));
				WorldMapPayloads.Water water = sweep.step(level, level.getGameTime());
				if (water != null) for (ServerPlayer p : entry.getValue()) out.send(p, water);
			});
		}
	}

	private Optional<WeatherSweep> sweep(ServerLevel level) {
		WeatherSweep known = sweeps.get(level.dimension());
		if (known != null) return Optional.of(known);
		return PlanetWorlds.generator(level).map(g -> {
			WeatherSweep made = new WeatherSweep(g.settings().blocksX(), g.settings().blocksZ());
			sweeps.put(level.dimension(), made);
			return made;
		});
	}

	/** On opening, send the sweep's fresh weather if it has one; otherwise hurry the sweep. */
	private void weatherOnOpen(ServerPlayer player) {
		ServerLevel level = player.level();
		sweep(level).ifPresent(s -> {
			WorldMapPayloads.Weather fresh = s.fresh(level.getGameTime());
			if (fresh != null) out.send(player, fresh);
			else s.hurry(level.getGameTime());
		});
	}

	/** The weather sweep's cost per sample on this planet, or 0 when there is no sweep. */
	public double weatherNanosPerSample(ServerLevel level) {
		WeatherSweep s = sweeps.get(level.dimension());
		return s == null ? 0 : s.nanosPerSample();
	}

	public void logout(ServerPlayer player) {
		UUID id = player.getUUID();
		watching.remove(id);
		lastEdit.remove(id);
		sent.remove(id);
		// Throttle entries in both directions are dropped, so after a relog the player's offers
		// are announced again right away.
		lastTold.keySet().removeIf(pair -> pair.from().equals(id) || pair.to().equals(id));
	}

	/** Drop every cached map, watch and sweep. */
	public void reset() {
		maps.clear();
		watching.clear();
		lastEdit.clear();
		sent.clear();
		lastTold.clear();
		sweeps.clear();
		waterSweeps.clear();
	}

	/** A request's answer: whether it went through, and the text shown to the requester. */
	public record Answer(boolean ok, Component text) {}

	/** Who told whom; direction matters. */
	private record Pair(UUID from, UUID to) {}
}
