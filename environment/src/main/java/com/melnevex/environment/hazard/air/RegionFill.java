package com.melnevex.environment.hazard.air;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Underground;
import com.melnevex.environment.hazard.HazardTags;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * The breadth-first fill that grows one {@link AirRegion} from a seed
 * block through connected air, merging any other region it touches,
 * recording flames, and collecting the unopened pockets it reaches.
 */
public final class RegionFill {

	//#region constants
	/** Largest volume a fill grows to; past it the region is marked capped. */
	static final int CAP = 2048;

	/** How many blocks per pocket are tested against it in one fill. */
	private static final int POCKET_CHECKS = 48;
	//#endregion

	//#region methods

	private RegionFill() {}

	//#region methods/fill

	/**
	 * Flood-fills {@code region} from {@code seed} and returns the unopened
	 * pockets the fill reached.
	 */
	static List<Underground.Pocket> grow(ServerLevel level, LevelAir air,
			AirRegion region, BlockPos seed) {
		// Sized zero since most fills find no pocket.
		List<Underground.Pocket> opened = new ArrayList<>(0);
		Pockets pockets = new Pockets(level, air);
		LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
		long start = seed.asLong();
		// A seed already in the region skips the checks and just re-expands from it.
		if (!region.contains(start)) {
			if (!loaded(level, seed.getX(), seed.getZ())) return opened;
			BlockState state = level.getBlockState(seed);
			if (!isAir(level, seed, state, state.getFluidState())) return opened;
			// A sky-open seed marks the region but adds no volume, so grow drops a fresh region.
			if (sky(level, seed)) {
				region.sky = true;
				return opened;
			}
			region.add(start);
			pockets.visit(seed, opened);
			if (RegionFill.isFlame(state)) addFlame(region, start);
		}
		queue.enqueue(start);
		BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
		FILL:
		while (!queue.isEmpty()) {
			// Checked before each dequeue as well, since a merge via absorb can push volume past
			// the cap.
			if (region.volume() >= CAP) {
				region.capped = true;
				break;
			}
			long p = queue.dequeueLong();
			int px = BlockPos.getX(p);
			int py = BlockPos.getY(p);
			int pz = BlockPos.getZ(p);
			for (Direction d : Direction.values()) {
				n.set(px + d.getStepX(), py + d.getStepY(), pz + d.getStepZ());
				long nl = n.asLong();
				if (region.contains(nl)) continue;
				// Outside the build height there are no blocks to walk.
				if (n.getY() < level.getMinY() || n.getY() > level.getMaxY()) continue;
				//  Another region touches this one: merge it in.
				AirRegion other = air.regionAt(n.getX(), n.getY(), n.getZ());
				if (other != null && other != region) {
					region.absorb(other);
					// The absorbed region is dropped from the level so no block is owned by two
					// regions. Merged blocks are not queued, so the fill does not re-walk them.
					air.forget(other);
					continue;
				}
				// Unloaded neighbours are skipped rather than loaded; the region may grow later
				// from there.
				if (!loaded(level, n.getX(), n.getZ())) continue;
				BlockState state = level.getBlockState(n);
				FluidState fluid = state.getFluidState();
				//  Lava, or a solid open-flame block, is not walked but
				//  recorded as a flame of the region.
				if (fluid.is(FluidTags.LAVA)
						|| state.is(HazardTags.OPEN_FLAMES) && !isAir(level, n, state, fluid)) {
					addFlame(region, nl);
					continue;
				}
				if (!isAir(level, n, state, fluid)) continue;
				if (sky(level, n)) {
					//  Open to the sky: mark it, but don't add the block.
					region.sky = true;
					continue;
				}
				region.add(nl);
				if (RegionFill.isFlame(state)) addFlame(region, nl);
				pockets.visit(n, opened);
				queue.enqueue(nl);
				// Stops mid-neighbour loop so the region never exceeds CAP.
				if (region.volume() >= CAP) {
					region.capped = true;
					break FILL;
				}
			}
		}
		return opened;
	}

	//#endregion

	//#endregion

	//#region methods — queries

	//#region methods/queries

	/** True if the fill may pass this block: no fluid and not a full collision block. */
	static boolean isAir(ServerLevel level, BlockPos pos,
			BlockState state, FluidState fluid) {
		// Water or lava in a block stops the fill even if its shape would let air through.
		if (!fluid.isEmpty()) return false; //  any fluid is a wall
		return !state.isCollisionShapeFullBlock(level, pos);
	}

	/**
	 * Flame at this block: an open-flame block that is lit or has no lit
	 * property, or lava.
	 */
	public static boolean isFlame(BlockState state) {
		if (!state.is(HazardTags.OPEN_FLAMES)) return state.getFluidState().is(FluidTags.LAVA);
		return !state.hasProperty(BlockStateProperties.LIT)
				|| state.getValue(BlockStateProperties.LIT);
	}

	//#endregion

	//#endregion

	//#region methods — chunks

	//#region methods/chunks

	/** True if the chunk holding this column is loaded. */
	static boolean loaded(ServerLevel level, int x, int z) {
		return level.hasChunk(x >> 4, z >> 4);
	}

	/** Open to the sky: at or above the world-surface heightmap. */
	static boolean sky(ServerLevel level, BlockPos pos) {
		// Compared with the heightmap top, so any block at or above the surface column counts as
		// sky.
		return pos.getY() >= level.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
	}

	//#endregion

	//#endregion

	//#region helpers

	//#region helpers/helpers

	/** Records a flame, at most 16 per region and no duplicates. */
	private static void addFlame(AirRegion region, long pos) {
		// Keeps at most 16 flames; later flames past that are silently ignored.
		if (region.flames.size() < 16 && !region.flames.contains(pos)) {
			region.flames.add(pos);
		}
	}

	//#endregion
	//#endregion

	//#region Pockets

	//#region Pockets/nested
	/**
	 * Watches the fill for pockets: gathers the unopened pockets of the
	 * chunks around each visited block once, then tests visited blocks
	 * inside a pocket's padded box, a bounded number of times per pocket.
	 */
	private static final class Pockets {

		//#region fields
		private final ServerLevel level;
		private final LevelAir air;
		private final Underground under;
		private final LongOpenHashSet chunks = new LongOpenHashSet();
		private final List<Underground.Pocket> near = new ArrayList<>(0);
		private final Object2IntOpenHashMap<Underground.Pocket> checks = new Object2IntOpenHashMap<>();
		private final int width;
		private final int depth;
		//#endregion

		//#region constructors

		Pockets(ServerLevel level, LevelAir air) {
			this.level = level;
			this.air = air;
			this.under = Underground.of(level);
			PlanetFacts.Planet planet = PlanetFacts.planetOf(level);
			this.width = planet == null ? 0 : planet.width();
			this.depth = planet == null ? 0 : planet.depth();
		}

		//#endregion

		//#region methods
		//#region Pockets/methods
		/** Gather each chunk's few nearby pockets once, then test this block cheaply. */
		void visit(BlockPos pos, List<Underground.Pocket> opened) {
			int cx = pos.getX() >> 4;
			int cz = pos.getZ() >> 4;
			// Each chunk's 3×3 neighbourhood is gathered once per fill, on its first visited
			// block.
			if (chunks.add(ChunkPos.pack(cx, cz))) {
				for (int dx = -1; dx <= 1; dx++) {
					for (int dz = -1; dz <= 1; dz++) {
						for (Underground.Pocket p : under.pockets(level, cx + dx, cz + dz)) {
							// Pockets already opened are never gathered, so one fill cannot
							// release them again.
							if (!near.contains(p) && !air.opened(p)) near.add(p);
						}
					}
				}
			}
			if (near.isEmpty()) return;
			for (Underground.Pocket p : near) {
				// Pockets already found are not re-tested; the box test keeps the exact lookup
				// rare.
				if (opened.contains(p) || !inBox(p, pos)) continue;
				int n = checks.getInt(p);
				// After POCKET_CHECKS tries in one fill a pocket is given up, bounding the lookups
				// a large fill spends on it.
				if (n >= POCKET_CHECKS) continue;
				checks.put(p, n + 1);
				if (p.equals(under.pocket(level, pos.getX(), pos.getY(), pos.getZ()))) opened.add(p);
			}
		}
		//#endregion

		//#region Pockets/helpers

		//#region Pockets/helpers/helpers
		/**
		 * Whether pos lies in the pocket's padded bounding box; X and Z
		 * distances wrap around a planet of finite size.
		 */
		private boolean inBox(Underground.Pocket p, BlockPos pos) {
			// Padding is 1 block sideways and 8 vertically; e.g. radiusY 3 at y 40 accepts y 29 to
			// 51.
			return Math.abs(wrap(pos.getX() - p.x(), width)) <= p.radiusX() + 1
					&& Math.abs(wrap(pos.getZ() - p.z(), depth)) <= p.radiusZ() + 1
					&& pos.getY() >= p.y() - p.radiusY() - 8
					&& pos.getY() <= p.y() + p.radiusY() + 8;
		}

		private static int wrap(int d, int size) {
			// Width or depth of 0 or less, as off-planet, means no wrap.
			if (size <= 0) return d;
			int m = Math.floorMod(d, size);
			// Maps a difference into about −size/2..size/2. E.g. size 100, d 90 gives −10.
			return m > size / 2 ? m - size : m;
		}
		//#endregion
		//#endregion
	}

	//#endregion

	//#endregion
}
