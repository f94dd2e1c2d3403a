/*
 * Space's practice block: its rate depends only on the distance to a partner anchor stone. Stones
 * enter and leave the level-wide Anchors index as they are placed and removed, and partner asks
 * that index for another stone between MIN_APART and MAX_APART. rate and why both repeat the same
 * lookup and the same span formula, so the tooltip and the output always agree.
 */
package com.melnevex.magic.school.space;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Space's practice block. An anchor stone works only with a partner: another
 * stone between {@link #MIN_APART} and {@link #MAX_APART} blocks off. The
 * farther apart the pair, the faster the chips come.
 */
public final class AnchorStoneBlock extends PracticeBlock {

    /** The nearest a partner may stand, blocks. */
    public static final double MIN_APART = 16.0;
    /** The farthest a partner may stand, blocks. */
    public static final double MAX_APART = 256.0;
    /** Rate added per block of the span. */
    public static final double PER_BLOCK = 0.01;
    /** Upper bound on the rate. */
    public static final double MOST = 3.0;

    public AnchorStoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.SPACE;
    }

    @Override
    public Item reagent() {
        return SpaceContent.ANCHOR_CHIP.get();
    }

    /** The rate for a span between partners. */
    public static double rateAt(double span) {
        // The rate is linear in the span and capped at MOST. A span of 100 gives 1.0, and a span
        // of 256 gives 2.56.
        return Math.min(MOST, PER_BLOCK * span);
    }

    private static @Nullable BlockPos partner(ServerLevel level, BlockPos pos) {
        // Choosing the partner and checking the distance bounds are both left to Anchors; this
        // method only passes in the limits.
        return Anchors.get(level).partner(level, pos, MIN_APART, MAX_APART);
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        BlockPos other = partner(level, pos);
        // The span is the straight-line distance between the two block positions. Having no
        // partner gives a rate of 0.
        return other == null ? 0.0 : rateAt(Math.sqrt(other.distSqr(pos)));
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        BlockPos other = partner(level, pos);
        if (other == null) {
            // With no partner, the message gives the allowed distance range, rounded to whole
            // blocks, so the player knows where to place a second stone.
            return say("anchor.alone", reagentName(), Math.round(MIN_APART), Math.round(MAX_APART));
        }
        double span = Math.sqrt(other.distSqr(pos));
        // The span is rounded for display only; the rate is computed from the unrounded distance.
        return say("anchor.paired", perMinute(rateAt(span)), reagentName(), Math.round(span));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        // The stone is indexed only on the server side, since Anchors is kept per ServerLevel.
        if (level instanceof ServerLevel server) Anchors.get(server).add(pos);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        // The stone leaves the index once the block is gone, so it can no longer be chosen as
        // another stone's partner.
        Anchors.get(level).remove(pos);
    }
}
