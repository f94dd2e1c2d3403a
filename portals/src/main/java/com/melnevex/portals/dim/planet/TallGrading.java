package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * The ground grading on Tall planets: columns inside a settlement footing take
 * its level, and columns within reach of it are raised or cut so the terrain
 * slopes towards it instead of ending at a cliff.
 *
 * <p>The graded level depends only on the column and the pads, never on which
 * chunk is asking, so neighbouring chunks agree along their seams.
 */
final class TallGrading {

    /** How far ground below a pad may fall per block of distance before it is filled. */
    static final double FILL_SLOPE = 1.0;
    /** How far ground above a hard pad may rise per block of distance before it is cut. */
    static final double CUT_SLOPE = 1.5;
    /** How far from a footing the grading reaches. */
    static final int REACH = 20;
    /** How far from a junction the grading reaches. */
    static final int JUNCTION_REACH = 4;
    /** Amplitude of the roughening on a graded slope. */
    static final double JITTER = 1.5;
    /** Cell size of the roughening noise, in blocks. */
    static final int JITTER_CELL = 5;
    /** Blocks at the top of a column that are carried along when it is regraded. */
    static final int PROFILE = 6;
    /** Chunk radius searched for structure starts. */
    static final int SCAN = 8;

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private TallGrading() {
    }

    /**
     * A level area the terrain is graded to: a footing rectangle, or a soft
     * single-column pad at a path junction.
     */
    record Pad(int minX, int minZ, int maxX, int maxZ, int level, boolean soft) {
        /** How far from the pad the grading reaches. */
        int reach() {
            return soft ? JUNCTION_REACH : REACH;
        }

        /** Euclidean distance to the pad's rectangle, 0 inside it. */
        double distance(int x, int z) {
            // dx and dz are how far the column lies outside the rectangle on each axis, 0 when it
            // is within that axis's span. A column 3 blocks east and 4 blocks south of the corner
            // gives 5.
            int dx = Math.max(0, Math.max(minX - x, x - maxX));
            int dz = Math.max(0, Math.max(minZ - z, z - maxZ));
            // Returning an exact 0 inside keeps the roughening and slopes at their pad values
            // there, since d > 1 fails and fill * 0 adds nothing.
            return dx == 0 && dz == 0 ? 0 : Math.sqrt(dx * dx + dz * dz);
        }

        boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /** Whether this pad can move a column inside [x0..x1] x [z0..z1]. */
        boolean reaches(int x0, int z0, int x1, int z1) {
            int r = reach();
            // This is the rectangle grown by reach on each side and tested for overlap. It is
            // coarser than distance(), so corner cells may pass here and still be out of reach per
            // column.
            return maxX + r >= x0 && minX - r <= x1 && maxZ + r >= z0 && minZ - r <= z1;
        }
    }

    /**
     * The level a column is graded to.
     */
    static int target(int x, int z, int ground, List<Pad> pads, long seed) {
        // Inside a hard footing the column takes the lowest level of all footings containing it,
        // whatever the other pads say.
        int inside = Integer.MAX_VALUE;
        double lo = Double.NEGATIVE_INFINITY;
        double hi = Double.POSITIVE_INFINITY;
        Pad nearest = null;
        double nearestD = Double.MAX_VALUE;
        double nearestLo = 0;
        double nearestHi = 0;
        // The roughening of this column, computed at most once.
        double jitter = Double.NaN;
        for (Pad p : pads) {
            // Soft pads never pin a column this way; a junction column is still graded through its
            // band with d = 0.
            if (!p.soft() && p.contains(x, z)) {
                inside = Math.min(inside, p.level());
                continue;
            }
            double d = p.distance(x, z);
            if (d > p.reach()) {
                continue;
            }
            // The roughening fades in over the first blocks past a footing's edge.
            double wander = 0;
            if (d > 1 && !p.soft()) {
                if (Double.isNaN(jitter)) {
                    jitter = noise(x, z, seed) * JITTER;
                }
                // The roughening is 0 up to 1 block out, ramps linearly to full at 3 blocks out
                // and stays full. At d = 2 it is half the column's jitter.
                wander = jitter * Math.min(1, (d - 1) / 2);
            }
            // Soft pads grade at the fill slope both ways.
            double fill = p.soft() ? FILL_SLOPE : FILL_SLOPE;
            double cut = p.soft() ? FILL_SLOPE : CUT_SLOPE;
            // Each pad allows a band [level - fill*d, level + cut*d], shifted by the roughening.
            // For level 70 at d = 4 with no jitter, that gives [66, 76]: ground below 66 is raised
            // to 66 and ground above 76 is cut to 76.
            double plo = p.level() - fill * d - wander;
            double phi = p.level() + cut * d + wander;
            // The bands of all reaching pads are intersected, so the column has to satisfy every
            // pad at once where that is possible.
            lo = Math.max(lo, plo);
            hi = Math.min(hi, phi);
            if (nearest == null || closer(p, d, nearest, nearestD)) {
                nearest = p;
                nearestD = d;
                nearestLo = plo;
                nearestHi = phi;
            }
        }
        if (inside != Integer.MAX_VALUE) {
            return inside;
        }
        if (nearest == null) {
            return ground;
        }
        // Two pads whose bands do not overlap: the nearest one decides.
        if (lo > hi) {
            lo = nearestLo;
            hi = nearestHi;
        }
        // Ground already inside the band is returned unchanged. Rounding keeps the result on whole
        // blocks even when the bounds are fractional.
        return (int) Math.round(Math.clamp(ground, lo, hi));
    }

    /**
     * Which pad takes precedence at a column two of them reach: the nearer,
     * then a hard pad over a soft one, then the lower level.
     */
    private static boolean closer(Pad a, double da, Pad b, double db) {
        // This uses exact double equality, so ties occur mainly at d = 0 or between symmetric
        // positions. The order stays deterministic, so chunks along a seam pick the same pad.
        if (da != db) {
            return da < db;
        }
        if (a.soft() != b.soft()) {
            return !a.soft();
        }
        return a.level() < b.level();
    }

    /**
     * Smoothed value noise in [0..1) over cells of JITTER_CELL blocks.
     */
    static double noise(int x, int z, long seed) {
        int cx = Math.floorDiv(x, JITTER_CELL);
        int cz = Math.floorDiv(z, JITTER_CELL);
        // fx and fz are the position within the cell in [0, 1). floorDiv keeps this true for
        // negative coordinates; for x = -1 the cell is -1 and fx = 0.8.
        double fx = (x - cx * JITTER_CELL) / (double) JITTER_CELL;
        double fz = (z - cz * JITTER_CELL) / (double) JITTER_CELL;
        // The smoothstep easing makes the interpolation flat at cell corners, so slopes show no
        // creases along cell lines.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = hash(cx, cz, seed);
        double b = hash(cx + 1, cz, seed);
        double c = hash(cx, cz + 1, seed);
        double d = hash(cx + 1, cz + 1, seed);
        return (a + (b - a) * fx) * (1 - fz) + (c + (d - c) * fx) * fz;
    }

    private static double hash(int x, int z, long seed) {
        long h = PeriodicNoise.mix(seed ^ x * -7046029254386353131L ^ z * -4417276706812531889L);
        // The top 53 bits scaled by 2^-53 give a double in [0, 1) with every value exactly
        // representable.
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /** The graded level of every column of a block rectangle. */
    static int[] grade(int x0, int z0, int sizeX, int sizeZ, int[] ground, List<Pad> pads, long seed) {
        int[] out = new int[ground.length];
        List<Pad> near = reaching(pads, x0, z0, x0 + sizeX - 1, z0 + sizeZ - 1);
        for (int i = 0; i < sizeX; i++) {
            for (int k = 0; k < sizeZ; k++) {
                // Arrays are indexed x-major: the column (i, k) sits at i * sizeZ + k, and ground
                // has to use the same layout.
                int at = i * sizeZ + k;
                out[at] = near.isEmpty() ? ground[at] : target(x0 + i, z0 + k, ground[at], near, seed);
            }
        }
        return out;
    }

    static List<Pad> reaching(Collection<Pad> pads, int x0, int z0, int x1, int z1) {
        List<Pad> out = new ArrayList<>();
        for (Pad p : pads) {
            if (p.reaches(x0, z0, x1, z1)) {
                out.add(p);
            }
        }
        return out;
    }

    static List<Pad> pads(PlanetModel model, Collection<StructureStart> starts, int x0, int z0, int x1, int z1) {
        List<Pad> out = new ArrayList<>();
        TallSites.Columns columns = new TallSites.Columns(model);
        for (StructureStart start : starts) {
            if (!TallSites.graded(start)) {
                continue;
            }
            BoundingBox all = start.getBoundingBox();
            // Whole starts out of REACH of the area are skipped before their footings are built.
            // This uses REACH and not JUNCTION_REACH because junctions reach less far.
            if (all.maxX() + REACH < x0 || all.minX() - REACH > x1
                    || all.maxZ() + REACH < z0 || all.minZ() - REACH > z1) {
                continue;
            }
            for (TallSites.Footing f : TallSites.footings(columns, start)) {
                Pad p = new Pad(f.minX(), f.minZ(), f.maxX(), f.maxZ(), f.level(), false);
                if (p.reaches(x0, z0, x1, z1)) {
                    out.add(p);
                }
            }
            for (TallSites.Junction j : TallSites.junctions(start)) {
                Pad p = new Pad(j.x(), j.z(), j.x(), j.z(), j.level(), true);
                if (p.reaches(x0, z0, x1, z1)) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /**
     * The valid structure starts in the chunks within SCAN of a chunk, each
     * once, so pads of settlements in neighbouring chunks are graded too.
     */
    static List<StructureStart> nearbyStarts(WorldGenRegion region, ChunkPos pos) {
        // The set compares by identity, so a start seen from several chunks is added only once.
        // Equal but distinct starts would both be kept.
        Set<StructureStart> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<StructureStart> out = new ArrayList<>();
        for (int dx = -SCAN; dx <= SCAN; dx++) {
            for (int dz = -SCAN; dz <= SCAN; dz++) {
                // Passing false makes the lookup return null for chunks the region does not have
                // at that status instead of loading them.
                ChunkAccess c = region.getChunk(pos.x() + dx, pos.z() + dz, ChunkStatus.STRUCTURE_STARTS, false);
                if (c == null) {
                    continue;
                }
                for (StructureStart s : c.getAllStarts().values()) {
                    if (s.isValid() && seen.add(s)) {
                        out.add(s);
                    }
                }
            }
        }
        return out;
    }

    /** Grades one chunk from the starts in it and in the chunks around it. */
    static int apply(PlanetModel model, ChunkAccess chunk, Collection<StructureStart> starts) {
        // Only tall planets are graded. With no starts nothing changes and 0 is returned.
        if (!model.isTall() || starts.isEmpty()) {
            return 0;
        }
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        List<Pad> pads = pads(model, starts, minX, minZ, minX + 15, minZ + 15);
        return apply(model, chunk, pads);
    }

    /**
     * Grades one chunk to the pads reaching it, raising or cutting its
     * columns, and returns how many columns changed.
     */
    static int apply(PlanetModel model, ChunkAccess chunk, List<Pad> pads) {
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        List<Pad> near = reaching(pads, minX, minZ, minX + 15, minZ + 15);
        if (near.isEmpty()) {
            return 0;
        }
        long seed = model.settings().seed();

        // The chunk's columns plus a one-column margin, read lazily.
        int wide = 16 + 2;
        // The array is 18 x 18. Local column (lx, lz) is stored at (lx + 1) * 18 + lz + 1, which
        // leaves room for the neighbours at -1 and 16 that the water check reads.
        TallColumn[] ring = new TallColumn[wide * wide];

        Heightmap floor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        int top = chunk.getMaxY() - 1;
        // The lowest allowed top leaves room for the PROFILE blocks carried under it, plus a
        // margin.
        int bottom = chunk.getMinY() + PROFILE + 8;
        // With a traversable centre the grade keeps clear of the lowest section.
        if (model.settings().traversableCentre()) {
            // This keeps the regraded top and its carried profile out of the chunk's lowest
            // section. With PROFILE 6 the top stays at least 21 blocks above the minimum Y.
            bottom = Math.max(bottom, chunk.getMinY() + 16 + PROFILE - 1);
        }

        BlockState[] profile = new BlockState[PROFILE];
        int changed = 0;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                // This is a cheap test for whether any pad is in reach, run before the column is
                // sampled.
                if (!reached(minX + lx, minZ + lz, near)) {
                    continue;
                }
                int at = (lx + 1) * wide + lz + 1;
                // Columns with floating ice are left alone.
                TallColumn c = column(model, ring, minX, minZ, at);
                if (c.floatingIce() > 0) {
                    continue;
                }
                int g = c.ground();
                int h = target(minX + lx, minZ + lz, g, near, seed);
                if (h == g) {
                    continue;
                }

                // Columns under water are never cut.
                boolean wet = c.waterLevel() - 1 > g;
                if (h < g) {
                    if (wet) {
                        continue;
                    }
                    // A cut stops at the water surface of any wet neighbour.
                    int keep = Integer.MIN_VALUE;
                    for (int n : new int[]{at - wide, at + wide, at - 1, at + 1}) {
                        TallColumn o = column(model, ring, minX, minZ, n);
                        if (o.waterLevel() - 1 > o.ground()) {
                            keep = Math.max(keep, o.waterLevel() - 1);
                        }
                    }
                    // Cuts are raised to the highest wet neighbour's water surface but never above
                    // g. A column next to water at 62 keeps at least 62 when g is 64 and h is 58.
                    h = Math.max(h, Math.min(g, keep));
                }
                // Clamping after the water rule can still lower h under a neighbour's water
                // surface if bottom is higher; this happens only near the build limits.
                h = Math.clamp(h, bottom, top);

                if (h == g) {
                    continue;
                }
                regrade(chunk, lx, lz, g, h, profile);
                changed++;
                // Keep both heightmaps in step with the new surface.
                if (h > g) {
                    // A raise puts a solid top at h. A cut clears the old top g, and the heightmap
                    // is assumed to rescan down from there.
                    floor.update(lx, h, lz, profile[0]);
                    surface.update(lx, h, lz, profile[0]);
                } else {
                    floor.update(lx, g, lz, AIR);
                    surface.update(lx, g, lz, AIR);
                }
            }
        }
        return changed;
    }

    private static boolean reached(int x, int z, List<Pad> near) {
        for (Pad p : near) {
            if (p.distance(x, z) <= p.reach()) {
                return true;
            }
        }
        return false;
    }

    private static TallColumn column(PlanetModel model, TallColumn[] ring, int minX, int minZ, int at) {
        TallColumn c = ring[at];
        if (c == null) {
            // This inverts the ring index: at / 18 - 1 is lx and at % 18 - 1 is lz.
            ring[at] = (c = model.tallColumn(minX + at / 18 - 1, minZ + at % 18 - 1));
        }
        return c;
    }

    /**
     * Moves the top of a column from g to h, carrying its top PROFILE blocks
     * with it.
     */
    private static void regrade(ChunkAccess chunk, int lx, int lz, int g, int h, BlockState[] profile) {
        for (int i = 0; i < PROFILE; i++) {
            // The profile is read top-down: index 0 is the surface block at g, and PROFILE - 1 is
            // the deepest block carried.
            profile[i] = get(chunk, lx, g - i, lz);
        }
        // Where two equal blocks sit above a different one, the deeper fill
        // uses the repeated block.
        BlockState a = profile[PROFILE - 3];
        BlockState b = profile[PROFILE - 2];
        BlockState deep = profile[PROFILE - 1];
        if (a == b && b != deep) {
            deep = a;
        }

        if (h > g) {
            // On a raise the profile is laid from h downward, and the gap down to g - PROFILE + 1
            // is filled with deep. This overwrites the old profile too, so no copy of the old top
            // remains in the fill.
            for (int y = h; y > g - PROFILE; y--) {
                int i = h - y;
                set(chunk, lx, y, lz, i < PROFILE ? profile[i] : deep);
            }
        } else {
            // On a cut, everything above h is cleared first. The profile is then rewritten so it
            // sits directly under the new top.
            for (int y = g; y > h; y--) {
                set(chunk, lx, y, lz, AIR);
            }
            for (int i = 0; i < PROFILE; i++) {
                set(chunk, lx, h - i, lz, profile[i]);
            }
        }
    }

    private static BlockState get(ChunkAccess chunk, int lx, int y, int lz) {
        // y & 15 gives the local Y inside a section, which works only because section bases are
        // multiples of 16.
        return chunk.getSection(chunk.getSectionIndex(y)).getBlockState(lx, y & 15, lz);
    }

    private static void set(ChunkAccess chunk, int lx, int y, int lz, BlockState state) {
        LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
        // Passing false for the lock flag skips the section's locking; this runs while the chunk
        // is being generated.
        section.setBlockState(lx, y & 15, lz, state, false);
    }
}
