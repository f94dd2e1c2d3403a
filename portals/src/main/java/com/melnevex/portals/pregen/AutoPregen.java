package com.melnevex.portals.pregen;

import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.view.SpaceView;
import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;

import org.jspecify.annotations.Nullable;

/**
 * While its gamerule is on, pregenerates the chunks in a square spiral around each eligible player, nearest first, and recentres the spiral
 * when the player moves far enough away.
 */
public final class AutoPregen {
	/** Whether the chunks around players pregenerate themselves. */
	public static final GameRule<Boolean> RULE = new GameRule<>(
		/* category             */ GameRuleCategory.MISC,
		/* valueType            */ GameRuleType.BOOL,
		/* argumentType         */ BoolArgumentType.bool(),
		/* visitorCaller        */ GameRuleTypeVisitor::visitBoolean,
		/* codec                */ Codec.BOOL,
		/* toInt                */ b -> b ? 1 : 0,
		/* defaultValue         */ true,
		/* featureFlags         */ FeatureFlagSet.of()
	);

	/** Radius, in chunks, of the square pregenerated around a player. */
	public static final int RADIUS = 48;
	/** A lane recentres once its player is this many chunks from its centre on either axis. */
	static final int RECENTRE = 8;
	/** How many chunks each lane keeps in flight at once. */
	static final int IN_FLIGHT = 3;
	/** How often (ticks) the lanes resample the online players. */
	static final int SAMPLE_TICKS = 20;

	/** Caps the spiral indices one pull may walk, so a run of skipped indices cannot stall a tick. */
	static final int MAX_STEPS_PER_PULL = 2048;

	private final ChunkForge forge;

	private final Map<UUID, Around> lanes = new LinkedHashMap<>();
	private long generated;

	AutoPregen(ChunkForge forge) {
		this.forge = forge;
	}

	/** Every chunk within {@link #RADIUS} of one player's chunk, nearest first. On a wrapped level the area is clamped to the one tile that
	 * exists. */
	final class Around implements ChunkForge.Lane {
		final ServerLevel level;
		final @Nullable WrapTile tile;
		final int centreX;
		final int centreZ;
		final Spiral.Area area;
		long cursor;

		Around(ServerLevel level, int centreX, int centreZ) {
			this.level = level;
			this.tile = PlanetWrap.of(level);
			this.centreX = centreX;
			this.centreZ = centreZ;
			this.area = tile == null ? Spiral.Area.radius(RADIUS) : Spiral.Area.tile(tile.chunksX(), tile.chunksZ(), RADIUS);
		}

		@Override
		public boolean ahead() {
			return false;
		}

		@Override
		public TicketType ticket() {
			return Pregen.AUTO_TICKET.get();
		}

		@Override
		public int wants() {
			if (cursor >= area.end()) {
				return 0;
			}

			// At most IN_FLIGHT chunks per lane are outstanding, and a lane whose cursor is
			// exhausted asks for nothing.
			return Math.max(0, IN_FLIGHT - forge.inFlight(this));
		}

		@Override
		public void pull(int slots, ChunkForge forge) {
			final long end = area.end();
			int steps = 0;
			// The step cap bounds the work even when no index is submitted, for example when the
			// area skips indices on a wrapped tile or the forge reports chunks as not in flight.
			while (slots > 0 && cursor < end && steps++ < MAX_STEPS_PER_PULL) {
				final long index = cursor++;
				if (!area.keeps(index)) {
					continue;
				}

				final long c = ChunkPos.pack(centreX + Spiral.dx(index), centreZ + Spiral.dz(index));
				// Only submissions that actually go in flight use up a slot, so chunks already
				// done are passed over without cost.
				if (forge.submit(this, level, c) == ChunkForge.Submitted.IN_FLIGHT) {
					slots--;
				}
			}
		}

		@Override
		public void done(ServerLevel level, long chunk, ChunkForge.Outcome outcome) {
			if (outcome == ChunkForge.Outcome.GENERATED) {
				generated++;
			}
		}

		boolean finished() {
			// A lane is only finished once its cursor has reached the end and its last in-flight
			// chunk has come back.
			return cursor >= area.end() && forge.inFlight(this) == 0;
		}
	}

	void tick(MinecraftServer server) {
		// Players are only resampled once every SAMPLE_TICKS ticks; lanes stay unchanged on the
		// other ticks.
		if (server.getTickCount() % SAMPLE_TICKS != 0) {
			return;
		}

		final Set<UUID> seen = new HashSet<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			final ServerLevel level = player.level();
			if (!level.getGameRules().get(RULE) || !wanted(player, level)) {
				continue;
			}

			seen.add(player.getUUID());
			final ChunkPos at = player.chunkPosition();
			Around lane = lanes.get(player.getUUID());
			// A lane is rebuilt when its player changes level or drifts RECENTRE or more chunks
			// from its centre on either axis. Its spiral then restarts from the cursor at zero,
			// and the old lane is closed first so its tickets are released.
			if (lane == null || lane.level != level || Math.abs(at.x() - lane.centreX) >= RECENTRE || Math.abs(at.z() - lane.centreZ) >= RECENTRE) {
				if (lane != null) {
					forge.close(lane);
				}

				lane = new Around(level, at.x(), at.z());
				lanes.put(player.getUUID(), lane);
				forge.open(lane);
			}
		}

		// The keys are copied so that lanes can be removed while iterating. Players who left,
		// switched off the rule or became ineligible lose their lane.
		for (UUID id : new ArrayList<>(lanes.keySet())) {
			if (!seen.contains(id)) {
				forge.close(lanes.remove(id));
			}
		}
	}

	/**
	 * Spectators, players in free space and players whose chunk view is off get no lane.
	 */
	private static boolean wanted(ServerPlayer player, ServerLevel level) {
		return !player.isSpectator() && !FreeSpace.is(level) && !SpaceView.chunksOff(player);
	}

	void levelUnloaded(ServerLevel level) {
		// Lanes on the unloading level are closed and dropped in the same pass, so no lane keeps
		// pointing at a level that is gone.
		lanes.values().removeIf(lane -> {
			if (lane.level != level) {
				return false;
			}

			forge.close(lane);
			return true;
		});
	}

	void closeAll() {
		for (Around lane : lanes.values()) {
			forge.close(lane);
		}
		lanes.clear();
	}

	/** The lanes and how many have walked their spiral out: `{ lanes, done }`. */
	public int[] lanes() {
		int done = 0;
		for (Around lane : lanes.values()) {
			if (lane.finished()) {
				done++;
			}
		}
		return new int[]{ lanes.size(), done };
	}

	/** How many chunks the lanes have generated, cumulative. */
	public long generated() {
		return generated;
	}
}
