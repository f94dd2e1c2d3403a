package com.melnevex.portals.client.space.sky;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

/**
 * A shell world's sky: the planet frame of a level, its bands, and how much of the retained sky
 * survives at a height.
 */
public final class SkyPlanet {
	// The bands of the last frame asked for, reused while the frame stays equal.
	private static volatile @Nullable Cached last;

	private record Cached(com.melnevex.portals.space.PlanetFrame frame, com.melnevex.portals.space.SpaceBands bands) {
	}

	private SkyPlanet() {
	}

	/** The planet frame of a level, or nothing when the level has none. */
	static com.melnevex.portals.space.@Nullable PlanetFrame clientFrame(ClientLevel level) {
		return com.melnevex.portals.space.motion.SpaceMotion.clientFrame(level);
	}

	/** A frame from its inputs, or nothing when they are too small or the top is not above sea level. */
	static com.melnevex.portals.space.@Nullable PlanetFrame frame(int blocksX, int blocksZ,
			int seaLevel, int worldTop) {
		// Worlds narrower than 16 blocks on either axis, or with the top at or below sea level,
		// have no frame.
		return blocksX >= 16
				&& blocksZ >= 16
				&& worldTop > seaLevel
				? new com.melnevex.portals.space.PlanetFrame(blocksX, blocksZ, seaLevel,
				worldTop)
				: null;
	}

	public static com.melnevex.portals.space.@Nullable SpaceBands bands(ClientLevel level) {
		return bands(clientFrame(level));
	}

	public static com.melnevex.portals.space.@Nullable SpaceBands bands(int blocksX, int blocksZ,
			int seaLevel, int worldTop) {
		return bands(frame(blocksX, blocksZ, seaLevel, worldTop));
	}

	private static com.melnevex.portals.space.@Nullable SpaceBands bands(com.melnevex
			.portals.space.@Nullable PlanetFrame frame) {
		if (frame == null) return null;
		Cached c = last;
		// A one-entry cache keyed on frame equality. Reads and writes of the volatile field race,
		// but at worst the bands are built twice.
		if (c != null && c.frame().equals(frame)) return c.bands();
		com.melnevex.portals.space.SpaceBands bands = new com.melnevex.portals.space.SpaceBands(frame);
		last = new Cached(frame, bands);
		return bands;
	}

	/** The sky fade at a height: full wherever free space is drawn, otherwise from the level's bands. */
	public static float sky(ClientLevel level, double y) {
		// Wherever free space is drawn, the fade is pinned at full regardless of height.
		return com.melnevex.portals.client.space.free.render.FreeRenderClient.drawsFreeSpace(level)
				? 1f
				: SkyFade.sky(bands(level), y);
	}
}
