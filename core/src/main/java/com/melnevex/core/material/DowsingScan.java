package com.melnevex.core.material;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/** Finds the nearest matching block by walking 16-cubed sections in order of squared
 *  distance and stopping once no remaining section can hold a closer hit. No square roots. */
public final class DowsingScan {
    private DowsingScan() {}

    /** One section as the scan needs it: a quick check whether it may hold anything, and
     *  membership for its blocks. */
    public interface Section {
        boolean mayHold();
        boolean holds(int lx, int ly, int lz);
    }

    /** The section at section coordinates; null when there is nothing to read there. */
    @FunctionalInterface
    public interface Sections {
        @Nullable Section at(int sx, int sy, int sz);
    }

    /** {@code nearest} is null when nothing was found within range and budget. */
    public record Result(@Nullable BlockPos nearest, int visited, int read) {}

    /**
     * @param sectionMinY the lowest section index to scan, sectionMaxY the highest.
     * @param maxRead sections read for blocks at most; empty sections are not counted.
     */
    public static Result nearest(Sections world, int x, int y, int z, int range,
            int sectionMinY, int sectionMaxY, int maxRead) {
        long r2 = (long) range * range;
        int sx0 = (x - range) >> 4, sx1 = (x + range) >> 4;
        int sz0 = (z - range) >> 4, sz1 = (z + range) >> 4;
        int sy0 = Math.max(sectionMinY, (y - range) >> 4);
        int sy1 = Math.min(sectionMaxY, (y + range) >> 4);

        // Sections in range, sorted by distance: {d2, sx, sy, sz}.
        List<long[]> order = new ArrayList<>();
        for (int sx = sx0; sx <= sx1; sx++)
            for (int sy = sy0; sy <= sy1; sy++)
                for (int sz = sz0; sz <= sz1; sz++) {
                    long d2 = boxDistance2(x, y, z, sx, sy, sz);
                    if (d2 <= r2) order.add(new long[] { d2, sx, sy, sz });
                }
        order.sort((a, b) -> Long.compare(a[0], b[0]));

        long best = Long.MAX_VALUE;
        int bx = 0, by = 0, bz = 0;
        int visited = 0, read = 0;
        for (long[] o : order) {
            // A section's box distance is a lower bound for every block in it. Once that bound
            // reaches the best hit, no later section can beat it. Ties keep the hit already found.
            if (o[0] >= best) break; // every section from here is at least as far -- the winner is in already
            int sx = (int) o[1], sy = (int) o[2], sz = (int) o[3];
            Section section = world.at(sx, sy, sz);
            visited++;
            if (section == null || !section.mayHold()) continue;
            // When the budget runs out, the result is the best hit so far and may not be the true
            // nearest.
            if (read >= maxRead) break; // read budget spent
            read++;
            int ox = sx << 4, oy = sy << 4, oz = sz << 4;
            for (int ly = 0; ly < 16; ly++) {
                long dy = oy + ly - y;
                for (int lz = 0; lz < 16; lz++) {
                    long dz = oz + lz - z;
                    for (int lx = 0; lx < 16; lx++) {
                        // Membership is checked before the distance is computed, because a corner
                        // of a section in range can still lie outside the sphere.
                        if (!section.holds(lx, ly, lz)) continue;
                        long dx = ox + lx - x;
                        long d2 = dx * dx + dy * dy + dz * dz;
                        // The strict less-than keeps the first hit met among equal distances, in
                        // y, z, x loop order within a section.
                        if (d2 <= r2 && d2 < best) {
                            best = d2;
                            bx = ox + lx;
                            by = oy + ly;
                            bz = oz + lz;
                        }
                    }
                }
            }
        }
        // best stays at Long.MAX_VALUE only when nothing matched, so that value marks no hit.
        return new Result(best == Long.MAX_VALUE ? null : new BlockPos(bx, by, bz), visited, read);
    }

    /** Squared distance from a point to the nearest block of a 16-cubed section. */
    public static long boxDistance2(int x, int y, int z, int sx, int sy, int sz) {
        long dx = axis(x, sx << 4);
        long dy = axis(y, sy << 4);
        long dz = axis(z, sz << 4);
        return dx * dx + dy * dy + dz * dz;
    }

    private static long axis(int v, int min) {
        // Distance along one axis from v to the span min..min+15 is zero inside it. For min 16 and
        // v 40, that is 40 - 31 = 9.
        return v < min ? min - v : v > min + 15 ? v - (min + 15) : 0;
    }
}
