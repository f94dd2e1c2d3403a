package com.melnevex.portals.pregen;

import com.melnevex.portals.wrap.WrapTile;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;

import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

/**
 * Predicted-cone geometry for look-ahead generation: a strip along the
 * entity's velocity that widens slightly with distance.
 *
 * <p>Pure geometry. With a planet wrap the strip is clamped to fit the tile
 * and folded through {@link WrapTile#chunk}, duplicates dropped.
 */
public final class LookAhead {

	/** How much the half-width grows per chunk ahead. */
	public static final double SPREAD = 0.15;

	private LookAhead() {
	}

	/**
	 * The strip: lead time, far clamp in chunks, half-width (chunks out to each
	 * side of the centre line) at the start, and the most it may widen to.
	 */
	public record Shape(double leadSeconds, int maxAheadChunks, int halfWidth, int maxHalfWidth) {
	}

	/**
	 * Chunks of the cone of {@code shape} along {@code (vx, vz)} from
	 * {@code (x, z)}, ordered near to far in 8-block bands and, within a band,
	 * by distance from the centre line. Empty when there is no motion.
	 */
	public static LongArrayList cone(double x, double z, double vx, double vz, Shape shape,
			@Nullable WrapTile tile) {
		LongArrayList out = new LongArrayList();
		double speed = Math.hypot(vx, vz);
		// Written as a negated comparison so a NaN speed also yields an empty cone.
		if (!(speed > 1.0e-6))
			return out;
		double ux = vx / speed;
		double uz = vz / speed;
		double px = -uz; // cross-track unit
		double pz = ux;
		// on a wrapped world keep the strip under half the tile so it does not meet itself
		int maxAhead = shape.maxAheadChunks();
		if (tile != null)
			maxAhead = Math.min(maxAhead, Math.max(1, Math.min(tile.chunksX(), tile.chunksZ()) / 2 - 1));
		double length = Math.min(speed * shape.leadSeconds(), maxAhead * 16.0);
		// the same limit applies to the width
		int maxHalf = tile == null ? shape.maxHalfWidth()
				: Math.min(shape.maxHalfWidth(), Math.max(0, Math.min(tile.chunksX(), tile.chunksZ()) / 2 - 1));
		int baseHalf = Math.min(shape.halfWidth(), maxHalf);

		// bounding box of the widest possible strip
		double reach = (maxHalf + 1) * 16.0;
		double[] xs = { x - px * reach - ux * 16, x + px * reach - ux * 16,
				x - px * reach + ux * (length + 16), x + px * reach + ux * (length + 16) };
		double[] zs = { z - pz * reach - uz * 16, z + pz * reach - uz * 16,
				z - pz * reach + uz * (length + 16), z + pz * reach + uz * (length + 16) };
		int minCx = Math.floorDiv((int) Math.floor(Arrays.stream(xs).min().orElse(x)), 16);
		int maxCx = Math.floorDiv((int) Math.floor(Arrays.stream(xs).max().orElse(x)), 16);
		int minCz = Math.floorDiv((int) Math.floor(Arrays.stream(zs).min().orElse(z)), 16);
		int maxCz = Math.floorDiv((int) Math.floor(Arrays.stream(zs).max().orElse(z)), 16);

		LongArrayList raw = new LongArrayList();
		LongArrayList order = new LongArrayList();
		for (int cx = minCx; cx <= maxCx; cx++) {
			for (int cz = minCz; cz <= maxCz; cz++) {
				double rx = cx * 16 + 8 - x;
				double rz = cz * 16 + 8 - z;
				double along = rx * ux + rz * uz; // forward position
				// Chunk centres within 8 blocks behind the mover are kept, so its own chunk is
				// included.
				if (along < -8 || along > length + 8)
					continue;
				double lateral = Math.abs(rx * px + rz * pz);
				// Example: base 10, 32 chunks ahead gives 10 + 0.15*32 = 14.8, capped at maxHalf.
				double half = Math.min(maxHalf, baseHalf + SPREAD * Math.max(0, along) / 16.0);
				if (lateral > half * 16.0 + 8)
					continue;
				raw.add(ChunkPos.pack(cx, cz));
				// sort key: 8-block band ahead in the high bits, lateral distance below
				long key = (long) Math.floor((along + 16.0) / 8.0) << 20 | Math.min((long) lateral, 0xFFFFF);
				order.add(key);
			}
		}
		Integer[] idx = new Integer[raw.size()];
		for (int i = 0; i < idx.length; i++)
			idx[i] = i;
		Arrays.sort(idx, (a, b) -> Long.compare(order.getLong(a), order.getLong(b)));
		LongOpenHashSet seen = new LongOpenHashSet();
		for (Integer i : idx) {
			long key = raw.getLong(i);
			// Folding happens after sorting, so the nearest copy of a wrapped chunk keeps its
			// place and later duplicates are dropped.
			if (tile != null)
				key = tile.chunk(key);
			if (seen.add(key))
				out.add(key);
		}
		return out;
	}
}
