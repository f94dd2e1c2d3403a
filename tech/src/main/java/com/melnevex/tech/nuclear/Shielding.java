/*
 * Rates blocks by how well they stop radiation and sums that rating along a straight line through
 * the block grid. halvings maps a block state to halvings per metre. It works out each block's
 * base value once from its registry name and keeps it in a shared map until clearCache empties it.
 * along walks a line cell by cell, asks a Cell for each cell's value and weights it by the length
 * of line inside that cell.
 */
package com.melnevex.tech.nuclear;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * How much blocks stop radiation, in halvings per metre of path (each halving
 * halves the dose rate). Dense blocks stop the most: a block of lead is 40
 * halvings, concrete 16, iron and steel 24, ordinary solid blocks 6, water 2;
 * see-through and open blocks next to nothing. Values are cached per block
 * and dropped when tags reload.
 */
public final class Shielding {

    /** Halvings one block gives, asked by position along a ray. */
    @FunctionalInterface
    public interface Cell {
        double halvings(int x, int y, int z);
    }

    /**
     * Keyed by block, not state, so every state of a block shares one base value; the fluid check
     * in halvings is applied per state after the lookup.
     */
    private static final Map<Block, Double> CACHE = new ConcurrentHashMap<>();

    private Shielding() {
    }

    public static void clearCache() {
        CACHE.clear();
    }

    /** Halvings per metre of this block. */
    public static double halvings(BlockState state) {
        // Air is answered without touching the cache.
        if (state.isAir()) return 0;
        double base = CACHE.computeIfAbsent(state.getBlock(), Shielding::forBlock);
        // A block holding water (waterlogged, a gate) adds the water's worth.
        if (base < 2 && !state.getFluidState().isEmpty()) base = Math.max(base, 2);
        return base;
    }

    private static double forBlock(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        // A block with no key has an empty path, fails every name test and falls to the occlusion
        // rule at the end.
        String path = id == null ? "" : id.getPath();
        // Tests run in order and the first match wins. A name holding both lead and glass rates
        // 40, and concrete powder skips 16 and falls through to the later tests.
        if (path.contains("lead")) return 40;
        if (path.contains("tungsten")) return 48;
        if (path.contains("concrete") && !path.contains("powder")) return 16;
        if (path.equals("iron_block") || path.contains("steel") || path.contains("pressure_hull")) return 24;
        if (path.contains("obsidian")) return 14;
        if (path.contains("water")) return 2;
        if (path.contains("glass") || path.contains("leaves") || path.contains("pane")) return 0.5;
        if (path.contains("graphite")) return 5;
        // Anything else is 6 if it fills its cell's shape and 0.25 if not.
        return block.defaultBlockState().canOcclude() ? 6 : 0.25;
    }

    /**
     * Walks the straight line from one point to another through the block
     * grid, adding each block's halvings times the length of line inside it.
     * Stops once {@code cutoff} is reached (returning it) or after
     * {@code maxBlocks} cells.
     */
    public static double along(double x0, double y0, double z0, double x1, double y1, double z1,
                               Cell cell, double cutoff, int maxBlocks) {
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A line of zero length passes through nothing.
        if (length < 1e-9) return 0;
        // Start and end cells are the floored coordinates. Each axis steps by the sign of the
        // line's change on it, or 0 when the line does not move along that axis.
        int x = (int) Math.floor(x0), y = (int) Math.floor(y0), z = (int) Math.floor(z0);
        int endX = (int) Math.floor(x1), endY = (int) Math.floor(y1), endZ = (int) Math.floor(z1);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        // Parameter t runs 0..1 along the line; tMax is where the next boundary on each axis is
        // crossed and tDelta how far apart those crossings are.
        double tMaxX = stepX == 0 ? Double.POSITIVE_INFINITY : ((stepX > 0 ? x + 1 - x0 : x0 - x) / Math.abs(dx));
        double tMaxY = stepY == 0 ? Double.POSITIVE_INFINITY : ((stepY > 0 ? y + 1 - y0 : y0 - y) / Math.abs(dy));
        double tMaxZ = stepZ == 0 ? Double.POSITIVE_INFINITY : ((stepZ > 0 ? z + 1 - z0 : z0 - z) / Math.abs(dz));
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dx);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dy);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dz);
        // Example: from (0.5, 0.5, 0.5) to (2.5, 0.5, 0.5) the length is 2, tMaxX is 0.25 and
        // tDeltaX is 0.5. Cells x 0, 1 and 2 get line lengths of 0.5, 1 and 0.5.
        double t = 0, total = 0;
        for (int visited = 0; visited < maxBlocks; visited++) {
            // next is where the line leaves the current cell, capped at 1 so the last cell counts
            // only up to the end point.
            double next = Math.min(1.0, Math.min(tMaxX, Math.min(tMaxY, tMaxZ)));
            double h = cell.halvings(x, y, z);
            if (h > 0) {
                total += h * (next - t) * length;
                // Returns the cutoff itself rather than the overshoot, so the result never exceeds
                // cutoff.
                if (total >= cutoff) return cutoff;
            }
            // Stops at the end point or at the end cell, whichever comes first.
            if (next >= 1.0 || (x == endX && y == endY && z == endZ)) break;
            t = next;
            // Crosses the nearest boundary; on a tie x goes first, then y, then z.
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        // Reached with the whole line summed, or after maxBlocks cells with the rest of the line
        // left out.
        return total;
    }
}
