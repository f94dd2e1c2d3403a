/*
 * Chooses stronghold chunk positions for a planet, with all random draws coming from a
 * SplittableRandom seeded from the given seed. The count comes from the world's area. For each
 * stronghold, candidates drawn inside an edge margin are scored by squared distance to those
 * already placed, scaled down on water, and the best one is kept. A ring search then moves the
 * winner toward dry ground. Tall worlds go through placeTall instead: it reads the model's tall
 * columns, snaps candidates to chunk centres, samples longer until land turns up, and prefers
 * spots that good accepts.
 */
package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.world.level.ChunkPos;

/**
 * Strongholds are located once per planet, well spaced, preferring dry land.
 */
public final class PlanetStrongholds {
    private static final int SPACING = 1400;
    /**
     * Edge margin in blocks; on a side of 640 blocks or less it becomes a quarter of the side, so
     * a 512-block side keeps candidates within 128 to 383.
     */
    private static final int MARGIN = 160;
    static final int TALL_SEARCH = 640;
    /** The highest ground a good tall stronghold spot may have. */
    static final int TALL_LOW_GROUND = 200;
    /** Radius of the ring around a spot that must be dry land for it to count as good. */
    static final int TALL_LAND_ROUND = 64;

    private PlanetStrongholds() {
    }

    public static List<ChunkPos> place(PlanetModel model, long seed, int most) {
        if (model.isTall()) {
            return placeTall(model, seed, most);
        }
        PlanetSettings s = model.settings();
        int wx = s.blocksX();
        int wz = s.blocksZ();
        // one per 1400 by 1400 blocks, never fewer than one
        int count = (int) Math.max(1, Math.min(most, Math.round(((double) wx * wz) / (1400.0 * 1400.0))));
        // placeTall mixes the seed with the same constant, so both paths draw the same sequence of
        // raw candidates from a given seed.
        SplittableRandom random = new SplittableRandom(seed ^ 0x5374726f6e67L);
        int mx = wx > MARGIN * 4 ? MARGIN : wx / 4;
        int mz = wz > MARGIN * 4 ? MARGIN : wz / 4;
        List<int[]> placed = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int[] best = null;
            double bestScore = -1;
            for (int t = 0; t < 24; t++) {
                // Math.max keeps the nextInt bound positive; with the quarter margin the range
                // covers the middle half of the side.
                int x = mx + random.nextInt(Math.max(1, wx - mx * 2));
                int z = mz + random.nextInt(Math.max(1, wz - mz * 2));
                // While nothing is placed, every candidate has near 1, so the score only tells
                // land (1) from water (0.35), and the first land candidate wins because ties never
                // replace it.
                double near = placed.isEmpty() ? 1 : Double.MAX_VALUE;
                for (int[] p : placed) {
                    double dx = ContinentModel.wrap(x - p[0], wx);
                    double dz = ContinentModel.wrap(z - p[1], wz);
                    near = Math.min(near, dx * dx + dz * dz);
                }
                // a stronghold should be findable on land, but ocean is still allowed as a fallback
                double score = near * (model.column(x, z).water() ? 0.35 : 1);
                if (score > bestScore) {
                    bestScore = score;
                    best = new int[]{x, z};
                }
            }
            // best is always set, because the first try scores at least 0, which beats the
            // starting -1.
            placed.add(ashore(model, best[0], best[1], mx, mz, wx, wz));
        }
        List<ChunkPos> out = new ArrayList<>(count);
        for (int[] p : placed) {
            // The arithmetic shift turns block coordinates into chunk coordinates, rounding down.
            out.add(new ChunkPos(p[0] >> 4, p[1] >> 4));
        }
        return out;
    }

    private static int[] ashore(PlanetModel model, int x, int z, int mx, int mz, int wx, int wz) {
        if (!model.column(x, z).water()) {
            return new int[]{x, z};
        }
        // dry ground in expanding rings
        for (int r = 32; r <= 320; r += 32) {
            for (int a = 0; a < 16; a++) {
                double angle = a * Math.PI / 8;
                int px = x + (int) (Math.cos(angle) * r);
                int pz = z + (int) (Math.sin(angle) * r);
                if (px >= mx && px < wx - mx && pz >= mz && pz < wz - mz && !model.column(px, pz).water()) {
                    return new int[]{px, pz};
                }
            }
        }
        return new int[]{x, z};
    }

    static List<ChunkPos> placeTall(PlanetModel model, long seed, int most) {
        PlanetSettings s = model.settings();
        int wx = s.blocksX();
        int wz = s.blocksZ();
        int count = (int) Math.max(1, Math.min(most, Math.round(((double) wx * wz) / (1400.0 * 1400.0))));
        SplittableRandom random = new SplittableRandom(seed ^ 0x5374726f6e67L);
        int mx = wx > MARGIN * 4 ? MARGIN : wx / 4;
        int mz = wz > MARGIN * 4 ? MARGIN : wz / 4;
        List<int[]> placed = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int[] best = null;
            double bestScore = -1;
            // keep sampling past 24 tries, up to 96, until at least one dry spot has been seen
            boolean land = false;
            // Always runs at least 24 tries, and continues up to 96 only while every candidate so
            // far has been water.
            for (int t = 0; t < 24 || !land && t < 96; t++) {
                // middle moves a coordinate to block 8 of its chunk, so 37 becomes 40.
                int x = middle(mx + random.nextInt(Math.max(1, wx - mx * 2)));
                int z = middle(mz + random.nextInt(Math.max(1, wz - mz * 2)));
                double near = placed.isEmpty() ? 1 : Double.MAX_VALUE;
                for (int[] p : placed) {
                    double dx = ContinentModel.wrap(x - p[0], wx);
                    double dz = ContinentModel.wrap(z - p[1], wz);
                    near = Math.min(near, dx * dx + dz * dz);
                }
                boolean dry = dry(model, x, z);
                land |= dry;
                // Water scores 0.001 of the distance, dry ground that good rejects 0.4, and good
                // ground 1.
                double score = near * (!dry ? 0.001 : good(model, x, z) ? 1 : 0.4);
                if (score > bestScore) {
                    bestScore = score;
                    best = new int[]{x, z};
                }
            }
            placed.add(goodGround(model, best[0], best[1], mx, mz, wx, wz));
        }
        List<ChunkPos> out = new ArrayList<>(count);
        for (int[] p : placed) {
            out.add(new ChunkPos(p[0] >> 4, p[1] >> 4));
        }
        return out;
    }

    private static int[] goodGround(PlanetModel model, int x, int z, int mx, int mz, int wx, int wz) {
        if (good(model, x, z)) {
            return new int[]{x, z};
        }
        // The first dry spot is remembered, starting with the candidate itself, in case the search
        // finds no good ground.
        int[] fallback = dry(model, x, z) ? new int[]{x, z} : null;
        for (int r = 32; r <= 640; r += 32) {
            // Rings reach 640 blocks; radii of 256 and above use 32 points so the gaps between
            // points stay small.
            int points = r < 256 ? 16 : 32;
            for (int a = 0; a < points; a++) {
                double angle = 2 * Math.PI * a / points;
                int px = middle(x + (int) (Math.cos(angle) * r));
                int pz = middle(z + (int) (Math.sin(angle) * r));
                if (px >= mx && px < wx - mx && pz >= mz && pz < wz - mz && dry(model, px, pz)) {
                    if (good(model, px, pz)) {
                        return new int[]{px, pz};
                    }
                    if (fallback == null) {
                        fallback = new int[]{px, pz};
                    }
                }
            }
        }
        return fallback != null ? fallback : new int[]{x, z};
    }

    private static int middle(int v) {
        return (v & ~15) + 8;
    }

    private static boolean dry(PlanetModel model, int x, int z) {
        return !model.tallColumn(x, z).water();
    }

    /** Dry ground no higher than [TALL_LOW_GROUND], with dry land all around it. */
    static boolean good(PlanetModel model, int x, int z) {
        TallColumn c = model.tallColumn(x, z);
        // Water or ground higher than 200 rules the spot out before the ring check.
        if (c.water() || c.ground() > TALL_LOW_GROUND) {
            return false;
        }
        // Eight points 45 degrees apart at TALL_LAND_ROUND blocks must all be dry; one wet point
        // rejects the spot.
        for (int a = 0; a < 8; a++) {
            double angle = Math.PI * a / 4;
            if (!dry(model, x + (int) (Math.cos(angle) * TALL_LAND_ROUND), z + (int) (Math.sin(angle) * TALL_LAND_ROUND))) {
                return false;
            }
        }
        return true;
    }
}
