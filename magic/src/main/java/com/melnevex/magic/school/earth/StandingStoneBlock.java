/*
 * Provides the earth school's practice block. Its grit rate depends only on the stone's height and
 * on whether the sky is visible above it. rate and why share depth and rateAt, so the explanation
 * always names the same rate the block produces.
 */
package com.melnevex.magic.school.earth;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Earth's practice block. It draws grit from the rock about it: the deeper
 * below sea level it stands, the faster, up to a cap; it makes nothing
 * under open sky.
 */
public final class StandingStoneBlock extends PracticeBlock {

    /** Base rate just under cover. */
    public static final double BASE = 0.25;

    /** Rate added for each block below sea level. */
    public static final double PER_METRE_DOWN = 0.01;

    /** Upper bound on the rate. */
    public static final double MOST = 3.0;

    public StandingStoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.EARTH;
    }

    @Override
    public Item reagent() {
        return ElementsContent.DEEP_GRIT.get();
    }

    /** Blocks below sea level (y 63), never negative. */
    static int depth(BlockPos pos) {
        // Example: y 63 and above give 0, and y 10 gives 53.
        return Math.max(0, 63 - pos.getY());
    }

    /** The rate at a given depth, capped at {@link #MOST}. */
    public static double rateAt(int depth) {
        // The rate grows linearly with depth: depth 53 gives 0.25 + 0.53 = 0.78. The cap of 3.0 is
        // reached at depth 275.
        return Math.min(MOST, BASE + PER_METRE_DOWN * depth);
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // A covered stone at or above sea level has depth 0, so it still makes BASE; only an open
        // sky makes nothing.
        return level.canSeeSky(pos.above()) ? 0.0 : rateAt(depth(pos));
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        if (level.canSeeSky(pos.above())) {
            return say("stone.open_sky", reagentName());
        }
        return say("stone.deep", perMinute(rateAt(depth(pos))), reagentName(), depth(pos));
    }
}
