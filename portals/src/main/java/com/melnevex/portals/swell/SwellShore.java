package com.melnevex.portals.swell;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jspecify.annotations.Nullable;

/**
 * The swell's shared model of a waterline cell beside land: how close the land is (taper), how
 * deep the water, how much of the surrounding sections is open water surface, and how exposed to
 * open sky.
 * <p>
 * The fields are bilinear blends of corner values computed in world coordinates. The openness
 * value is a coarse average over whole 16x16 section columns.
 */
public final class SwellShore {
    /** Land within this many cells thins the swell out smoothly. */
    public static final int TAPER_CELLS = 4;
    /** Deepest column read. */
    public static final int MAX_DEPTH = 16;
    /** Sky light where exposure starts rising. */
    public static final float EXPOSED_SKY_LOW = 9f;
    /** Sky light at full exposure. */
    public static final float EXPOSED_SKY_HIGH = 14f;

    private SwellShore() {}

    /** Block and light access for shore sampling. */
    public interface Blocks {
        BlockState state(int x, int y, int z);

        /** Sky light at a position. */
        int sky(int x, int y, int z);
    }

    /** The shore a corner or sample carries: taper, depth in blocks, openness and exposure. */
    public record Shore(float taper, float depth, float openness, float exposure) {
        public static final Shore NONE = new Shore(0f, 0f, 0f, 0f);
    }

    public static boolean isWater(FluidState fluid) {
        return fluid.getType().isSame(Fluids.WATER);
    }

    /** A water block with air directly above it. */
    public static boolean surfaceCell(BlockState state, BlockState above) {
        return state.is(net.minecraft.world.level.block.Blocks.WATER) && above.isAir();
    }

    public static boolean surfaceCell(SwellShore.Blocks level, int x, int y, int z) {
        return surfaceCell(level.state(x, y, z), level.state(x, y + 1, z));
    }

    /**
     * The surface cell within a block and a half of a height whose fluid top lies nearest to it,
     * or {@link Integer#MIN_VALUE} if there is none.
     */
    public static int nearestSurface(SwellShore.Blocks level, int x, double surface, int z) {
        // The scan covers every cell whose top could fall within a block and a half of the height;
        // a surface 62.3 scans cells 63 down to 60.
        int high = (int) Math.floor(surface + 1.5);
        int low = (int) Math.floor(surface - 1.5);
        int best = Integer.MIN_VALUE;
        double bestDist = Double.MAX_VALUE;
        for (int cy = high; cy >= low; cy--) {
            if (surfaceCell(level, x, cy, z)) {
                // Distance is measured from the fluid top, cell base plus own height, not the cell
                // base, so a partly filled cell is matched by where its water actually ends.
                double dist = Math.abs(cy + level.state(x, cy, z).getFluidState().getOwnHeight() - surface);
                // Strict comparison keeps the highest of equally near cells, since the scan runs
                // downwards.
                if (dist < bestDist) {
                    bestDist = dist;
                    best = cy;
                }
            }
        }
        return best;
    }

    /** Water cells from a surface cell downwards, up to {@link #MAX_DEPTH}. */
    public static int depth(SwellShore.Blocks level, int x, int y, int z) {
        int d = 0;
        // Counting starts at the surface cell itself, so a lone surface cell over ground has depth
        // 1 and a cell that is not water has depth 0.
        while (d < MAX_DEPTH && isWater(level.state(x, y - d, z).getFluidState())) {
            d++;
        }
        return d;
    }

    /** Brighter sky light of a cell and the one above it. */
    public static int sky(SwellShore.Blocks level, int x, int y, int z) {
        // Taking the brighter of the two avoids reading the darker light inside the water block
        // when the air above is lit.
        return Math.max(level.sky(x, y, z), level.sky(x, y + 1, z));
    }

    /** Rises smoothly from 0 at land to 1 at {@link #TAPER_CELLS} away from it. */
    public static float taper(double landDistance) {
        // The edge 4 matches TAPER_CELLS; changing one without the other breaks the documented
        // range.
        return (float) smoothstep(0d, 4d, landDistance);
    }

    /** Exposure to open sky, rising smoothly across the sky light range. */
    public static float exposure(float sky) {
        return (float) smoothstep(EXPOSED_SKY_LOW, EXPOSED_SKY_HIGH, sky);
    }

    /**
     * Coarse openness at the four corners of a section: the surface share of the 3x3 sections
     * around it, each corner averaging the four sections that meet there.
     */
    public static float[] sectionOpenness(SwellShore.Blocks level, int originX, int originY, int originZ) {
        float[] columns = new float[9];
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 3; i++) {
                // Sections are sampled at the same height as the origin, one section west, east,
                // north and south around it, so index 4 is the section itself.
                columns[j * 3 + i] = surfaceShare(level, originX + (i - 1) * 16, originY, originZ + (j - 1) * 16);
            }
        }
        float[] corners = new float[4];
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < 2; i++) {
                // Corner 0 is the north-west corner of the centre section and averages the four
                // sections meeting there, so neighbouring sections share identical corner values
                // and openness stays continuous across section borders.
                corners[j * 2 + i] = (columns[j * 3 + i] + columns[j * 3 + i + 1] + columns[(j + 1) * 3 + i]
                        + columns[(j + 1) * 3 + i + 1]) / 4f;
            }
        }
        return corners;
    }

    /** Bilinear value of the section corners at a column inside the section. */
    public static float openness(float[] sectionCorners, int columnX, int columnZ) {
        // Columns 0..15 give u from 0 to 15/16; the value at 16 is reached only as the next
        // section's corner 0, which holds the same number.
        float u = columnX / 16f;
        float v = columnZ / 16f;
        return (sectionCorners[0] * (1 - u) + sectionCorners[1] * u) * (1 - v)
                + (sectionCorners[2] * (1 - u) + sectionCorners[3] * u) * v;
    }

    /** Share of an 8x8 sample grid over a section whose topmost non-air block is a surface cell. */
    private static float surfaceShare(SwellShore.Blocks level, int x0, int originY, int z0) {
        final int samples = 8;
        int hits = 0;
        for (int sz = 0; sz < samples; sz++) {
            for (int sx = 0; sx < samples; sx++) {
                // Sampling every second block at odd offsets 1, 3 .. 15 gives 64 evenly spread
                // points per section.
                int x = x0 + sx * 2 + 1;
                int z = z0 + sz * 2 + 1;
                // The block above the section seeds the check, so a water block at the section's
                // top counts as surface only if the block over the section is air.
                BlockState above = level.state(x, originY + 16, z);
                int y = originY + 15;
                // The scan stops at the section floor; a column of air through the whole section
                // adds no hit.
                while (y >= originY) {
                    BlockState state = level.state(x, y, z);
                    if (state.isAir()) {
                        above = state;
                        y--;
                        continue;
                    }
                    if (surfaceCell(state, above)) {
                        hits++;
                    }
                    // Only the topmost non-air block decides; ice or land over water counts as a
                    // miss.
                    break;
                }
            }
        }
        return hits / (float) (samples * samples);
    }

    /**
     * Holds each section's openness for a number of ticks, dropping every entry once more than
     * 4096 are held.
     */
    public static final class OpennessCache {
        private record Held(float[] corners, long tick) {}

        private final Long2ObjectOpenHashMap<Held> held = new Long2ObjectOpenHashMap<>();
        private final long lifeTicks;

        public OpennessCache(long lifeTicks) {
            this.lifeTicks = lifeTicks;
        }

        float[] get(SwellShore.Blocks level, int originX, int originY, int originZ, long tick) {
            // Only the section containing the origin forms the key, so callers must pass a section
            // origin or distinct origins in one section share a stale entry.
            long key = SectionPos.asLong(originX >> 4, originY >> 4, originZ >> 4);
            Held h = held.get(key);
            // An entry from a later tick than the current one is also recomputed, so a rewound
            // tick counter never serves future data.
            if (h == null || tick - h.tick() > lifeTicks || tick < h.tick()) {
                // Clearing everything at once bounds memory without tracking age; the next lookups
                // recompute.
                if (held.size() > 4096) {
                    held.clear();
                }
                h = new Held(sectionOpenness(level, originX, originY, originZ), tick);
                held.put(key, h);
            }
            return h.corners();
        }
    }

    /**
     * The shore at an exact spot: corners computed around its cell and blended bilinearly, so
     * positions inside one block sample a smooth field.
     */
    public static Shore at(SwellShore.Blocks level, int cellX, int y, int cellZ, double x, double z, @Nullable OpennessCache cache, long tick) {
        return blend(corners(level, cellX, y, cellZ, cache, tick), cellX, cellZ, x, z);
    }

    /** Shore values at the four corners of a cell. */
    public static float[][] corners(SwellShore.Blocks level, int cellX, int y, int cellZ, @Nullable OpennessCache cache, long tick) {
        // Span is one beyond TAPER_CELLS because a corner test reads cells on both sides of each
        // offset corner.
        final int span = TAPER_CELLS + 1;
        final int side = 2 * span + 1;
        boolean[] surface = new boolean[side * side];
        for (int dz = -span; dz <= span; dz++) {
            for (int dx = -span; dx <= span; dx++) {
                // Surface flags are read once into a grid of side 11 and shared by all four
                // corners, instead of each corner rereading up to 81 cells.
                surface[(dz + span) * side + dx + span] = surfaceCell(level, cellX + dx, y, cellZ + dz);
            }
        }
        // floorDiv keeps negative coordinates in the right section; -1 maps to origin -16, not 0.
        int originX = Math.floorDiv(cellX, 16) * 16;
        int originY = Math.floorDiv(y, 16) * 16;
        int originZ = Math.floorDiv(cellZ, 16) * 16;
        float[] open = cache != null
                ? cache.get(level, originX, originY, originZ, tick)
                : sectionOpenness(level, originX, originY, originZ);
        float[][] corners = new float[4][];
        for (int k = 0; k < 4; k++) {
            // Corner k is at offsets (k & 1, k >> 1), the same order blend and openness use: 0
            // north-west, 1 east, 2 south, 3 south-east.
            int ox = k & 1;
            int oz = k >> 1;
            corners[k] = corner(level, surface, span, side, ox, oz, cellX + ox, y, cellZ + oz, open, originX, originZ);
        }
        return corners;
    }

    /** Bilinear blend of cell corners at an exact horizontal position within the cell. */
    public static Shore blend(float[][] corners, int cellX, int cellZ, double x, double z) {
        // Clamping keeps positions slightly outside the cell from extrapolating past the corner
        // values.
        double u = Math.clamp(x - cellX, 0d, 1d);
        double v = Math.clamp(z - cellZ, 0d, 1d);
        float[] out = new float[4];
        for (int c = 0; c < 4; c++) {
            out[c] = (float) ((corners[0][c] * (1 - u) + corners[1][c] * u) * (1 - v)
                    + (corners[2][c] * (1 - u) + corners[3][c] * u) * v);
        }
        return new Shore(out[0], out[1], out[2], out[3]);
    }

    /**
     * One corner of a cell: taper from the nearest corner not fully surrounded by surface cells,
     * depth and sky averaged over the surface cells among the four touching the corner, and
     * openness from the section corners. Values are quantised to a byte.
     */
    private static float[] corner(SwellShore.Blocks level, boolean[] surface, int span, int side, int ox, int oz, int cx, int y, int cz, float[] open, int originX, int originZ) {
        // Starting at TAPER_CELLS means a corner with no land in reach gets full taper 1.
        double nearest = TAPER_CELLS;
        for (int dz = -TAPER_CELLS; dz <= TAPER_CELLS; dz++) {
            for (int dx = -TAPER_CELLS; dx <= TAPER_CELLS; dx++) {
                int gx = ox + dx + span;
                int gz = oz + dz + span;
                // A corner is free only when all four cells meeting at it are surface cells; a
                // corner past the grid edge counts as not free.
                boolean free = gx >= 1 && gz >= 1 && gx < side && gz < side
                        && surface[(gz - 1) * side + (gx - 1)]
                        && surface[(gz - 1) * side + gx]
                        && surface[gz * side + (gx - 1)]
                        && surface[gz * side + gx];
                if (!free) {
                    // Euclidean distance gives a round taper; a corner diagonal to land at (1,1)
                    // gets distance 1.41.
                    nearest = Math.min(nearest, Math.sqrt(dx * dx + dz * dz));
                }
            }
        }
        int depthSum = 0;
        int skySum = 0;
        int n = 0;
        for (int k = 0; k < 4; k++) {
            int x = cx - 1 + (k & 1);
            int z = cz - 1 + (k >> 1);
            if (surfaceCell(level, x, y, z)) {
                depthSum += depth(level, x, y, z);
                skySum += sky(level, x, y, z);
                n++;
            }
        }
        // With no surface cell around the corner, depth and sky are 0, which gives exposure 0.
        float depth = n == 0 ? 0f : depthSum / (float) n;
        float sky = n == 0 ? 0f : skySum / (float) n;
        return new float[] {
                fromUnorm(unorm(taper(nearest))),
                fromUnorm(unorm(depth / (float) MAX_DEPTH)) * MAX_DEPTH,
                fromUnorm(unorm(openness(open, cx - originX, cz - originZ))),
                fromUnorm(unorm(exposure(sky)))
        };
    }

    /** Rounds a value clamped to 0..1 to an unsigned normalised byte. */
    public static byte unorm(double v) {
        // A value of 0.5 rounds to 128; NaN is not handled by the clamp and ends up as 0.
        return (byte) Math.round(Math.clamp(v, 0d, 1d) * 255d);
    }

    public static float fromUnorm(byte b) {
        return (b & 0xFF) / 255f;
    }

    public static double smoothstep(double edge0, double edge1, double x) {
        double t = Math.clamp((x - edge0) / (edge1 - edge0), 0d, 1d);
        // Cubic ease with zero slope at both edges; edge1 must differ from edge0 or the division
        // yields infinity or NaN.
        return t * t * (3d - 2d * t);
    }
}
