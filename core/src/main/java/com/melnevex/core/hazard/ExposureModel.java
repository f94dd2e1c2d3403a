package com.melnevex.core.hazard;

/// Exposure geometry for hazards, computed over a probe so it works without a world.

public final class ExposureModel {
	public static final int ROOF_CLEAR = 4;
	public static final int FACE_REACH = 6;
	public static final int COVER_SCAN = 64;
	public static final int NATURAL_COVER = 3;
	public static final int OPEN = 0;
	public static final int SOLID = 1;
	public static final int UNKNOWN = -1;

	@FunctionalInterface
	public interface Probe {
		int at(int x, int y, int z);
	}

	private static final int[][] HORIZONTAL = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
	private static final double FACING = 1e-6;

	private ExposureModel() {}

    /// Open above for ROOF_CLEAR blocks.

	public static boolean roof(Probe probe, int x, int y, int z) {
		return ray(probe, x, y, z, 0, 1, 0, ROOF_CLEAR);
	}

    /// True when every cell stepped from the start along (dx, dy, dz), up to reach cells, is OPEN.
    /// The start cell itself is not checked.

	public static boolean ray(Probe probe, int x, int y, int z, int dx, int dy, int dz, int reach) {
		for (int i = 1; i <= reach; i++) {
			// UNKNOWN counts as blocked, the same as SOLID, so unknown cells never report
			// exposure.
			if (probe.at(x + dx * i, y + dy * i, z + dz * i) != OPEN) return false;
		}
		return true;
	}

    /// A face is windward when it points against the wind's direction; without wind every face counts.

	public static boolean facesWind(int faceX, int faceZ, double windX, double windZ) {
		double len = Math.sqrt(windX * windX + windZ * windZ);
		// The negated test also catches NaN length, so a NaN or zero wind treats every face as
		// windward.
		if (!(len > FACING)) return true;
		// The dot product is negated because a windward face points opposite to the wind. With
		// wind toward +x, only the -x face qualifies.
		return -(faceX * windX + faceZ * windZ) / len > FACING;
	}

    /// Storm exposure: open above, or open along any windward horizontal face.

	public static boolean exposedToWind(Probe probe, int x, int y, int z, double windX, double windZ) {
		if (roof(probe, x, y, z)) return true;
		for (int[] d : HORIZONTAL) {
			if (facesWind(d[0], d[1], windX, windZ)
				&& ray(probe, x, y, z, d[0], 0, d[1], FACE_REACH)) return true;
		}
		return false;
	}

    /// Quake enclosure: no open ray within reach in any of the six directions.

	public static boolean enclosed(Probe probe, int x, int y, int z) {
		// Only the up and down rays are tested here; the four horizontal ones follow below.
		if (ray(probe, x, y, z, 0, 1, 0, FACE_REACH)
			|| ray(probe, x, y, z, 0, -1, 0, FACE_REACH)) return false;
		for (int[] d : HORIZONTAL) {
			if (ray(probe, x, y, z, d[0], 0, d[1], FACE_REACH)) return false;
		}
		return true;
	}

    /// Anything not open above the block, up to top and at most COVER_SCAN blocks.

	public static boolean covered(Probe probe, int x, int y, int z, int top) {
		// The scan stops at whichever comes first, top or 64 blocks up; the block itself is never
		// checked.
		int limit = Math.min(top, y + COVER_SCAN);
		for (int yy = y + 1; yy <= limit; yy++) {
			if (probe.at(x, yy, z) != OPEN) return true;
		}
		return false;
	}

    /// Below its column's ground and covered overhead.

	public static boolean underground(Probe probe, int x, int y, int z, int groundY, int top) {
		return y < groundY && covered(probe, x, y, z, top);
	}

    /// Without a ground level: at least NATURAL_COVER solid natural blocks overhead within the cover scan.

	public static boolean undergroundByCover(Probe natural, int x, int y, int z, int top) {
		int limit = Math.min(top, y + COVER_SCAN);
		int found = 0;
		for (int yy = y + 1; yy <= limit; yy++) {
			// Only SOLID counts; UNKNOWN and OPEN cells are skipped, not treated as cover, and
			// need not be consecutive.
			if (natural.at(x, yy, z) != SOLID) continue;
			if (++found >= NATURAL_COVER) return true;
		}
		return false;
	}
}
