package com.melnevex.tech.pressure;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.PlanetFacts;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The hull query surface: what counts as load-bearing, how strong it is,
 * how hard the planet pushes outside, and what to do when the answer
 * changes.
 */
public final class Hulls {

    private Hulls() {
    }

    /** Block tag of the blocks that count as hull. */
    public static final TagKey<Block> HULL =
            TagKey.create(Registries.BLOCK,
                    Identifier.fromNamespaceAndPath("melnevex_tech", "pressure_hull"));

    /** Rating of walls that don't implement {@link PressureRated}. */
    public static final double DEFAULT_RATED_ATM = 30;

    /** Implemented by blocks that carry their own pressure rating. */
    public interface PressureRated {
        double ratedAtm(BlockState state);
    }

    /**
     * Hatches count as hull when closed, or always when hatchesAsWalls is
     * set; other blocks count when they are in the hull tag.
     */
    public static boolean isHull(BlockState state, boolean hatchesAsWalls) {
        if (state.getBlock() instanceof HatchBlock) {
            // An open hatch is a gap unless hatches are forced to count as walls.
            return hatchesAsWalls || !state.getValue(HatchBlock.OPEN);
        }
        return state.is(HULL);
    }

    public static double ratedAtm(BlockState state) {
        return state.getBlock() instanceof PressureRated rated
                ? rated.ratedAtm(state)
                : DEFAULT_RATED_ATM;
    }

    /**
     * Scans from start in this level; cells outside the build height or in
     * unloaded chunks read as unknown.
     */
    public static HullScan.Result scan(Level level, BlockPos start, int maxBlocks, boolean hatchesAsWalls) {
        // One mutable position is reused for every cell the scan asks about, so the lookup is not
        // reentrant.
        var p = new BlockPos.MutableBlockPos();
        return HullScan.scan(start, maxBlocks, pos -> {
            p.set(BlockPos.getX(pos), BlockPos.getY(pos), BlockPos.getZ(pos));
            // Unknown cells let the scan tell an unloaded or out-of-world edge from open space.
            if (level.isOutsideBuildHeight(p) || !level.isLoaded(p)) return HullScan.Cell.UNKNOWN;
            return isHull(level.getBlockState(p), hatchesAsWalls)
                    ? HullScan.Cell.HULL : HullScan.Cell.OPEN;
        });
    }

    /** The weakest wall of a scanned shell — min rating, ties to the first met. */
    public record Weakest(BlockPos pos, double ratedAtm) {
    }

    /**
     * Null when walls is empty or none of its positions are loaded.
     */
    @Nullable
    public static Weakest weakest(Level level, LongSet walls) {
        Weakest best = null;
        for (long w : walls) {
            BlockPos pos = BlockPos.of(w);
            // Unloaded walls are skipped, so the weakest loaded wall may not be the weakest
            // overall.
            if (!level.isLoaded(pos)) continue;
            double rating = ratedAtm(level.getBlockState(pos));
            // The strict less-than keeps the first wall met on a tie.
            if (best == null || rating < best.ratedAtm()) best = new Weakest(pos, rating);
        }
        return best;
    }

    /**
     * What the planet presses with at {@code pos}, read from the column's
     * planet facts. Water above the pos converts to water pressure instead
     * of air.
     */
    public static double outsideAtm(Level level, BlockPos pos) {
        PlanetFacts.Column facts = Environment.facts(level, pos.getX(), pos.getZ());
        int sea = facts.seaLevel();
        int water = facts.waterLevel();
        // Air pressure at the water surface, measured from sea level, is the base the water column
        // adds to.
        double surfaceAtm = PlanetFacts.pressureAtm(level, water - sea);
        // Water only counts when it stands above pos and more than one block above the ground, so
        // a thin film is treated as air.
        if (water > pos.getY() && water > facts.groundY() + 1) {
            // Water stands above pos and above the ground: use water pressure.
            return PlanetFacts.waterPressureAtm(level, surfaceAtm, water, pos.getY(), facts.salt(water));
        }
        // Without standing water, pressure depends only on height relative to sea level.
        return PlanetFacts.pressureAtm(level, pos.getY() - sea);
    }

    /** Call this from any hull-affecting place/break. */
    public static void changed(Level level, BlockPos pos) {
        // Only the server tracks pressure zones; client-side calls do nothing.
        if (level instanceof ServerLevel server) {
            PressureZones.hullChanged(server, pos);
        }
    }
}
