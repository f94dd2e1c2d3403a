/*
 * Records a planned swing as rays of numbered steps plus the positions where planning stopped. It
 * can flatten the plan into a block count or into an ordered block list with the struck block
 * first.
 */
package com.melnevex.core.vein;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * What one swing will take beyond the struck block: rays of steps, each step a wave of blocks broken
 * together, and the places where the plan stopped.
 *
 * @param waves   the number of waves; every step's wave lies in 0 to waves - 1
 * @param limited whether the block cap cut the plan short
 */
public record VeinPlan(BlockPos origin, List<Ray> rays, List<Stop> stops, int waves, boolean limited) {

    /**
     * One line of the plan.
     *
     * @param endsAtBlock whether a blocked step ends the ray (cuts do; a whole vein goes on around it)
     */
    public record Ray(List<Step> steps, boolean endsAtBlock) {
    }

    /** Blocks broken in one wave. */
    public record Step(int wave, List<BlockPos> blocks) {
    }

    /** A block the plan would not take, and whether a fluid was the reason. */
    public record Stop(BlockPos pos, boolean fluid) {
    }

    /** The number of blocks the plan takes beyond the struck one. */
    public int count() {
        // Counts only the planned blocks, so a plan with no rays gives 0.
        int n = 0;
        for (Ray ray : rays) {
            for (Step step : ray.steps()) {
                n += step.blocks().size();
            }
        }
        return n;
    }

    /** The struck block and every block the plan takes. */
    public List<BlockPos> blocks() {
        // Sized for the struck block plus every planned block, so the list does not grow while
        // filling.
        List<BlockPos> out = new ArrayList<>(count() + 1);
        out.add(origin);
        for (Ray ray : rays) {
            for (Step step : ray.steps()) {
                // Filled ray by ray and step by step, so within a ray earlier waves come before
                // later ones.
                out.addAll(step.blocks());
            }
        }
        return out;
    }
}
