/*
 * Void's practice block, whose rate depends on its height above the world's floor and on open sky.
 * height measures blocks above the level's minimum Y, and rateAt maps that height linearly to a
 * rate from MOST down to 0 at REACH. rate and why make the same sky check first, so the message
 * always explains the rate that is in effect.
 */
package com.melnevex.magic.school.voids;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Void's practice block. It draws ash out of the emptiness below the world:
 * the nearer the world's floor it stands, the faster; it makes nothing
 * under open sky.
 */
public final class VoidWellBlock extends PracticeBlock {

    /** How near the floor the well must stand to work at all, blocks. */
    public static final int REACH = 128;
    /** Upper bound on the rate, at the floor. */
    public static final double MOST = 2.0;

    public VoidWellBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.VOID;
    }

    @Override
    public Item reagent() {
        return VoidContent.NULL_ASH.get();
    }

    /** Blocks above the world's floor. */
    static int height(ServerLevel level, BlockPos pos) {
        // Clamped at 0, so a position below the floor counts as height 0.
        return Math.max(0, pos.getY() - level.getMinY());
    }

    /** The rate at a height above the floor. */
    public static double rateAt(int height) {
        // The rate falls linearly from 2.0 at height 0. Height 32 gives 2 × 96 / 128 = 1.5, and
        // height 128 or more gives 0.
        return height >= REACH ? 0.0 : MOST * (REACH - height) / REACH;
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // Sky is checked at the block above the well, so any covering block above it lets the
        // height decide the rate.
        return level.canSeeSky(pos.above()) ? 0.0 : rateAt(height(level, pos));
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        if (level.canSeeSky(pos.above())) return say("well.open_sky", reagentName());
        int height = height(level, pos);
        // The height and the limit are both passed to the message, so the player can see how far
        // down the well has to move.
        if (height >= REACH) return say("well.too_high", reagentName(), height, REACH);
        return say("well.drawing", perMinute(rateAt(height)), reagentName(), height);
    }
}
