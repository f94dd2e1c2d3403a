/*
 * Keeps a map of water columns keyed by x and z around tsunami origins and players, each holding
 * water in thousandths of a block above a floor. tick rebuilds that map every 20 ticks, when the
 * event list changes, or on the first run. Every INTERVAL ticks it re-reads each column from the
 * world, feeds due tsunami impulses to the solver, and lets the solver move units through the Grid
 * view. publish then writes back only changed cells. When no events remain and the solver is
 * still, every column is released and the map is emptied.
 */
package com.melnevex.portals.water;

import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.portal.plane.PortalPlane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The measured ocean. Each column has one fluid float above its floor. The
 * solver owns motion; this class owns the finite amounts under that motion.
 */
final class OceanWaves {
	/**
	 * RADIUS is the farthest square ring searched around an area, and MAX_COLUMNS caps the kept
	 * columns; the search also stops after inspecting twice that many cells.
	 */
	static final int RADIUS = 48;
	static final int MAX_COLUMNS = 12_288;
	static final int INTERVAL = 3;

	/**
	 * BAND bounds the vertical window around sea level for both the floor scan and the ceiling
	 * scan, and FULL is the unit count of one full block.
	 */
	static final int BAND = 16;
	static final int FULL = 1000;
	/**
	 * Offsets one chunk away in each cardinal direction, used to let coast columns join a nearby
	 * ocean chunk.
	 */
	private static final int[][] COAST_NEIGHBORS = { { 16, 0 }, { -16, 0 }, { 0, 16 }, { 0, -16 } };

	private final OceanWaveSolver solver = new OceanWaveSolver();
	/**
	 * Keyed by BlockPos.asLong with y fixed at 0, in insertion order, which the grid and publish
	 * iterate.
	 */
	private final Map<Long, Column> columns = new LinkedHashMap<>();
	/**
	 * Long.MIN_VALUE marks that the areas must be rebuilt on the next active tick.
	 */
	private long lastAreas = Long.MIN_VALUE;
	private List<WaterWaves.Tsunami> areaEvents = List.of();
	private boolean writing;

	private static final class Column {
		final int x;
		final int z;
		final int sea;
		final boolean ocean;
		/**
		 * floor is the lowest water y, ceiling the exclusive top of open space, units the water in
		 * thousandths, and before the amount at the last read or publish.
		 */
		int floor;
		int ceiling;
		int units;
		int before;

		Column(int x, int z, int sea, boolean ocean) {
			this.x = x;
			this.z = z;
			this.sea = sea;
			this.ocean = ocean;
		}

		/**
		 * Example: floor 62 with 1500 units gives a surface of 63.5.
		 */
		double surface() {
			return floor + units / 1000.0;
		}

		OceanWaveSolver.Column sample() {
			return new OceanWaveSolver.Column(x, z, surface(), units / 1000.0);
		}
	}

	boolean writing() {
		return writing;
	}

	/**
	 * True only for y in the half-open range from floor up to ceiling.
	 */
	boolean manages(BlockPos pos) {
		Column c = columns.get(key(pos.getX(), pos.getZ()));
		return c != null && pos.getY() >= c.floor && pos.getY() < c.ceiling;
	}

	private static long key(int x, int z) {
		return BlockPos.asLong(x, 0, z);
	}

	private static LevelChunk chunk(ServerLevel level, int x, int z) {
		return level.getChunkSource().getChunkNow(x >> 4, z >> 4);
	}

	/**
	 * Requires a loaded chunk, a heightmap top whose cell above lies within 2 of sea level, and
	 * water in the top three blocks.
	 */
	static boolean canStart(ServerLevel level, int x, int z) {
		LevelChunk chunk = chunk(level, x, z);
		if (chunk == null)
			return false;
		int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
		if (Math.abs(top + 1 - level.getSeaLevel()) > 2)
			return false;
		for (int depth = 0; depth < 3; depth++) {
			BlockPos p = new BlockPos(x, top - depth, z);
			if (!chunk.getBlockState(p).is(Blocks.WATER))
				return false;
		}
		return true;
	}

	void tick(ServerLevel level, WaterSavedData data) {
		long now = level.getGameTime();
		if (data.events().isEmpty() && !solver.moving()) {
			if (!columns.isEmpty()) {
				for (Column c : columns.values())
					release(level, c);
				columns.clear();
				solver.clear();
			}
			lastAreas = Long.MIN_VALUE;
			return;
		}
		// Compares the stored event list by equals, so any change in events forces a rebuild
		// before the interval check.
		if (lastAreas == Long.MIN_VALUE || now - lastAreas >= 20L || !areaEvents.equals(data.events())) {
			rebuildAreas(level, data);
			lastAreas = now;
			areaEvents = data.events();
		}
		if (now % INTERVAL != 0L)
			return;

		refresh(level);

		OceanWaveSolver.Grid grid = grid();
		for (WaterWaves.Tsunami event : data.pending()) {
			// An event whose origin column holds less than one full block is not marked applied
			// and is retried on later runs. Example: amplitude 5 gives radius min(40, 26) = 26 and
			// speed min(0.6, 0.6) = 0.6.
			Column c = columns.get(key((int) Math.floor(event.originX()), (int) Math.floor(event.originZ())));
			if (c != null && c.units >= FULL) {
				solver.impulse(grid, event.originX(), event.originZ(),
						Math.min(40.0, 16.0 + event.amplitude() * 2.0),
						Math.min(0.6, event.amplitude() * 0.12), MAX_COLUMNS);
				data.applied(event);
			}
		}
		solver.step(grid, MAX_COLUMNS);
		publish(level);
	}

	/**
	 * Grows square rings outward, giving every area ring r before any area gets ring r+1, so
	 * players and events share the column budget.
	 */
	private void rebuildAreas(ServerLevel level, WaterSavedData data) {
		record Area(int x, int z, int sea, boolean force) {
		}

		// Existing Column objects are reused when their cell is kept; read refreshes them, and
		// those not kept are released at the end.
		Map<Long, Column> old = new HashMap<>(columns);
		columns.clear();
		List<Area> areas = new ArrayList<>();
		for (WaterWaves.Tsunami event : data.events()) {
			int x = (int) Math.floor(event.originX());
			int z = (int) Math.floor(event.originZ());
			if (chunk(level, x, z) != null)
				areas.add(new Area(x, z, level.getSeaLevel(), true));
		}
		for (ServerPlayer player : level.players()) {
			BlockPos p = player.blockPosition();
			areas.add(new Area(p.getX(), p.getZ(), level.getSeaLevel(), false));
		}
		Map<Long, Boolean> oceans = new HashMap<>();
		int inspected = 0;
		for (int radius = 0; radius <= RADIUS && columns.size() < MAX_COLUMNS; radius++) {
			for (Area area : areas) {
				for (int dz = -radius; dz <= radius && columns.size() < MAX_COLUMNS; dz++) {
					for (int dx = -radius; dx <= radius && columns.size() < MAX_COLUMNS; dx++) {
						// Only cells on the ring's border are visited; inner cells belong to
						// smaller rings.
						if (Math.max(Math.abs(dx), Math.abs(dz)) != radius)
							continue;
						if (++inspected > MAX_COLUMNS * 2)
							break;
						int x = area.x + dx;
						int z = area.z + dz;
						long key = key(x, z);
						if (columns.containsKey(key) || chunk(level, x, z) == null)
							continue;
						// Ocean status is cached per chunk and decided from the first cell sampled
						// in it.
						boolean ocean = oceans.computeIfAbsent(key(x >> 4, z >> 4),
								ignored -> isOcean(level, x, z));
						Column c = old.get(key);
						if (c == null)
							c = new Column(x, z, area.sea, ocean);
						// A readable column stays if its chunk is ocean, its area comes from an
						// event, or an ocean chunk lies 16 blocks away.
						if (read(level, c) && (ocean || area.force || nearOcean(level, x, z, oceans)))
							columns.put(key, c);
					}
				}
				if (inspected > MAX_COLUMNS * 2)
					break;
			}
			if (inspected > MAX_COLUMNS * 2)
				break;
		}
		for (Map.Entry<Long, Column> entry : old.entrySet()) {
			if (!columns.containsKey(entry.getKey()))
				release(level, entry.getValue());
		}
	}

	/**
	 * On a planet world the hydrology kind must equal 3; otherwise the biome at sea level must
	 * carry the ocean tag.
	 */
	static boolean isOcean(ServerLevel level, int x, int z) {
		PlanetChunkGenerator planet = (PlanetChunkGenerator) PlanetWorlds.generator(level)
				.orElse(null);
		if (planet != null)
			return planet.model().hydrology(x, z).kind() == 3;
		return level.getBiome(new BlockPos(x, level.getSeaLevel(), z))
				.is(BiomeTags.IS_OCEAN);
	}

	private static boolean nearOcean(ServerLevel level, int x, int z, Map<Long, Boolean> cache) {
		for (int[] d : COAST_NEIGHBORS) {
			int sx = x + d[0];
			int sz = z + d[1];
			if (chunk(level, sx, sz) != null && cache.computeIfAbsent(key(sx >> 4, sz >> 4),
					ignored -> isOcean(level, sx, sz)))
				return true;
		}
		return false;
	}

	/**
	 * Adds a rectangle without ocean checks, overwriting existing entries and stopping once the
	 * cap is reached.
	 */
	void addArea(ServerLevel level, int minX, int minZ, int width, int depth, int sea) {
		for (int z = minZ; z < minZ + depth; z++) {
			for (int x = minX; x < minX + width; x++) {
				if (columns.size() >= MAX_COLUMNS)
					return;
				Column c = new Column(x, z, sea, false);
				if (read(level, c))
					columns.put(key(x, z), c);
			}
		}
	}

	void impulse(double x, double z, double radius, double speed) {
		solver.impulse(grid(), x, z, radius, speed, MAX_COLUMNS);
	}

	/**
	 * Runs one refresh, solver step and publish immediately, with no interval check and no pending
	 * impulses.
	 */
	void step(ServerLevel level) {
		refresh(level);
		solver.step(grid(), MAX_COLUMNS);
		publish(level);
	}

	private void refresh(ServerLevel level) {
		List<Column> released = new ArrayList<>();
		// Unreadable columns are collected and released after removeIf, so waking never runs
		// during map iteration.
		columns.values().removeIf(c -> {
			if (read(level, c))
				return false;
			released.add(c);
			return true;
		});
		for (Column c : released)
			release(level, c);
	}

	/**
	 * Wakes the top water cell and the floor cell so the regular water simulation resumes there.
	 */
	private static void release(ServerLevel level, Column c) {
		WaterSimulation.wake(level, new BlockPos(c.x, (int) Math.ceil(c.surface()) - 1, c.z));
		WaterSimulation.wake(level, new BlockPos(c.x, c.floor, c.z));
	}

	private static boolean passable(ServerLevel level, BlockPos p, BlockState block) {
		if (PortalPlane.near(level, p, 1))
			return false;
		// And binds tighter than or: air or water pass outright, while other blocks need no fluid,
		// no block entity and the washed-away tag.
		return block.isAir()
				|| block.is(Blocks.WATER)
				|| block.getFluidState().isEmpty()
						&& !block.hasBlockEntity()
						&& block.is(BlockTags.WASHED_AWAY_BY_FLUIDS);
	}

	/**
	 * Scans down from the heightmap top. Example: full water at 61 and 62 and 600 units at 63 over
	 * stone gives floor 61 and 2600 units; any non-full cell below the top, or falling water,
	 * rejects the column.
	 */
	private static boolean read(ServerLevel level, Column c) {
		LevelChunk chunk = chunk(level, c.x, c.z);
		if (chunk == null)
			return false;
		int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c.x & 15, c.z & 15) + 1;
		if (top < c.sea - BAND
				|| top > c.sea + BAND
				|| level.isOutsideBuildHeight(top))
			return false;
		BlockPos p = new BlockPos(c.x, top - 1, c.z);
		int floor = top;
		int units = 0;
		for (int y = top - 1; y >= Math.max(c.sea - BAND, level.getMinY()); y--) {
			BlockPos wet = new BlockPos(c.x, y, c.z);
			BlockState block = chunk.getBlockState(wet);
			if (!block.is(Blocks.WATER))
				break;
			if (PortalPlane.near(level, wet, 1))
				return false;
			int amount = WaterVolume.read(chunk, wet, block);
			if ((y < top - 1 && amount != FULL) || WaterVolume.falling(block))
				return false;
			units += amount;
			floor = y;
		}
		BlockPos filmCell = new BlockPos(c.x, top, c.z);
		int film = WaterVolume.read(chunk, filmCell, chunk.getBlockState(filmCell));
		// A thin film on the top cell is counted only when the water below fills whole blocks;
		// example 3000 plus 200 gives 3200.
		if (film > 0) {
			if (units % FULL != 0)
				return false;
			units += film;
		}
		if (PortalPlane.near(level, p, 1))
			return false;
		// Water resting on a passable cell that is not full water is rejected, since it would
		// drain downward.
		if (units > 0 && floor > level.getMinY()) {
			BlockPos below = new BlockPos(c.x, floor - 1, c.z);
			BlockState support = chunk.getBlockState(below);
			boolean fullWater = support.is(Blocks.WATER) && WaterVolume.read(chunk, below, support) == FULL;
			if (!fullWater && passable(level, below, support))
				return false;
		}
		int ceiling = top;
		for (int y = top; y < c.sea + BAND && !level.isOutsideBuildHeight(y); y++) {
			BlockPos above = new BlockPos(c.x, y, c.z);
			if (!passable(level, above, chunk.getBlockState(above)))
				break;
			ceiling = y + 1;
		}
		c.floor = floor;
		c.ceiling = ceiling;
		c.units = units;
		c.before = units;
		// A column with no water has floor equal to top, so it is kept only if at least one
		// passable cell lies above.
		return ceiling > floor;
	}

	private OceanWaveSolver.Grid grid() {
		return new OceanWaveSolver.Grid() {
			@Override
			public Iterable<OceanWaveSolver.Column> columns() {
				return OceanWaves.this.columns.values().stream().map(Column::sample).toList();
			}

			@Override
			public OceanWaveSolver.Column column(int x, int z) {
				Column c = OceanWaves.this.columns.get(key(x, z));
				return c == null ? null : c.sample();
			}

			@Override
			public boolean connected(OceanWaveSolver.Column a, OceanWaveSolver.Column b) {
				Column ca = OceanWaves.this.columns.get(key(a.x(), a.z()));
				Column cb = OceanWaves.this.columns.get(key(b.x(), b.z()));
				// Two columns connect when their open ranges from floor to ceiling overlap.
				return Math.max(ca.floor, cb.floor) < Math.min(ca.ceiling, cb.ceiling);
			}

			@Override
			public int transfer(OceanWaveSolver.Column a, OceanWaveSolver.Column b, int requested) {
				Column from = OceanWaves.this.columns.get(key(a.x(), a.z()));
				Column into = OceanWaves.this.columns.get(key(b.x(), b.z()));
				if (from.surface() <= into.floor || from.surface() > into.ceiling + 1)
					return 0;
				// Only water above the higher floor can cross. Example: from floor 60 with 2500
				// units, into floor 61, ceiling 64, 500 units: aboveRim 1500, free space 2500,
				// request 800 moves 800.
				int aboveRim = (int) Math.ceil((from.surface() - Math.max(from.floor, into.floor)) * 1000.0);
				int moved = Math.min(requested, Math.min(aboveRim,
						Math.min(from.units, (into.ceiling - into.floor) * 1000 - into.units)));
				if (moved <= 0)
					return 0;
				from.units -= moved;
				into.units += moved;
				return moved;
			}
		};
	}

	private void publish(ServerLevel level) {
		WaterVolume.Work work = new WaterVolume.Work(level);
		for (Column c : columns.values()) {
			if (c.units == c.before)
				continue;
			// Only blocks between the old and new levels are rewritten. Example: floor 60, before
			// 2600, now 1800 gives y 61 set to 800 and y 62 set to 0.
			int start = c.floor + Math.min(c.before, c.units) / 1000;
			int end = c.floor + (Math.max(c.before, c.units) + 999) / 1000;
			for (int y = start; y < end; y++) {
				FiniteWater.Cell cell = new FiniteWater.Cell(c.x, y, c.z);
				int amount = Math.clamp(c.units - (y - c.floor) * 1000, 0, 1000);
				if (work.amount(cell) != amount)
					work.set(cell, amount);
			}
			c.before = c.units;
		}
		// writing() reports true only during flush, and finally clears it even if flush throws.
		writing = true;
		try {
			work.flush();
		} finally {
			writing = false;
		}
	}

	OceanWaveSolver.Current current(int x, int z) {
		OceanWaveSolver.Current current = solver.current(x, z);
		// Divides each component by 3, the same value as INTERVAL, the tick spacing between solver
		// steps in tick.
		return new OceanWaveSolver.Current(current.x() / 3.0, current.z() / 3.0);
	}

	double displacement(int x, int z) {
		Column c = columns.get(key(x, z));
		return c == null ? 0.0 : c.surface() - c.sea;
	}

	double flood(int x, int z) {
		Column c = columns.get(key(x, z));
		// Example: floor 65, sea 63, 500 units gives 0.5 of flooding; columns below sea level
		// contribute only what rises above it.
		return c == null ? 0.0 : Math.max(0.0, c.surface() - Math.max(c.sea, c.floor));
	}

	boolean contains(int x, int z) {
		return columns.containsKey(key(x, z));
	}

	/**
	 * Stops solver motion only; columns remain until tick finds no events and a still solver.
	 */
	void calm() {
		solver.clear();
	}
}
