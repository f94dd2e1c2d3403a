package com.melnevex.adventure.creature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;

/** A creature's depth range [min, max], both ends inclusive. */
public record DepthBand(int min, int max) {
	public static final Codec<DepthBand> CODEC = Codec.INT.listOf().comapFlatMap((List<Integer> list) -> {
		if (list.size() != 2) {
			return DataResult.error(() -> "a depth band is [min, max] in metres, not " + list);
		}
		final int min = list.get(0);
		final int max = list.get(1);
		// This mirrors the constructor's check, so bad data becomes a codec error rather than an
		// exception.
		return min < 0 || max < min ? DataResult.error(() -> "depth band " + list + ": need 0 <= min <= max")
				: DataResult.success(new DepthBand(min, max));
	}, band -> List.of(band.min, band.max));

	/** The largest step {@link #nextLeg(int)} returns in either direction. */
	public static final int LEG = 12;

	public DepthBand {
		if (min < 0 || max < min) {
			throw new IllegalArgumentException("depth band " + min + ".." + max + ": need 0 <= min <= max");
		}
	}

	public boolean contains(final int depth) {
		return depth >= min && depth <= max;
	}

	/** How far past an edge a correction aims into the band: a quarter of its width, at most 4. */
	public int inset() {
		// For example, a band of 10..30 gives min(4, 20 / 4) = 4, and a band of 5..8 gives 0,
		// which aims exactly at the edge.
		return Math.min(4, (max - min) / 4);
	}

	/** How far an out-of-band depth must be carried to reach the interior (zero inside it). */
	public int correction(final int depth) {
		if (depth < min) {
			// For a band of 10..30 at depth 2, this gives 10 + 4 - 2 = 12 downward. Above the band
			// the result is negative.
			return min + inset() - depth;
		}
		if (depth > max) {
			return max - inset() - depth;
		}
		return 0;
	}

	/** The correction for this depth, limited to {@link #LEG} either way. */
	public int nextLeg(final int depth) {
		// The correction is capped so that one leg moves at most 12. Larger gaps take several
		// legs.
		return Math.clamp(this.correction(depth), -LEG, LEG);
	}
}
