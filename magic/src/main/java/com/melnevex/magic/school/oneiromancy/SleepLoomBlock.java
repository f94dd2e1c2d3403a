/*
 * Fits oneiromancy into the practice-block framework by giving the loom its school, its reagent
 * and a thread rate drawn from sleeping players. A sleeper counts toward a loom only when loomOver
 * picks that loom for the sleeper's bed. Because loomOver is static and shared, any other code
 * that pairs beds with looms follows the same rule, so one sleeper feeds one loom. Item offers are
 * passed on to Incubation.offer.
 */
package com.melnevex.magic.school.oneiromancy;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jspecify.annotations.Nullable;

/**
 * Oneiromancy's practice block. A loom hung by a bed spins dream thread
 * while its sleeper dreams, faster for a lucid dream; offered a feather or
 * an ore, it takes a question into the next dream.
 */
public final class SleepLoomBlock extends PracticeBlock {

    /** How near a bed a loom must hang, blocks. */
    public static final int NEAR_BED = 2;

    public SleepLoomBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.ONEIROMANCY;
    }

    @Override
    public Item reagent() {
        return OneiroContent.DREAM_THREAD.get();
    }

    /** The loom hung over a bed: the nearest within {@link #NEAR_BED} blocks, or null. */
    public static @Nullable BlockPos loomOver(Level level, BlockPos bed) {
        // Scans the 5×5×5 cube of 125 positions around the bed, the bed's own position included.
        // Because the comparison is strict, a tie keeps the loom found first in iteration order.
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.betweenClosed(bed.offset(-NEAR_BED, -NEAR_BED, -NEAR_BED),
                bed.offset(NEAR_BED, NEAR_BED, NEAR_BED))) {
            if (level.getBlockState(p).getBlock() instanceof SleepLoomBlock) {
                double d = p.distSqr(bed);
                if (d < bestD) {
                    // betweenClosed hands out one mutable position that changes each iteration, so
                    // the hit must be copied with immutable to keep it.
                    best = p.immutable();
                    bestD = d;
                }
            }
        }
        return best;
    }

    /** Thread a minute: what every dreamer whose bed this loom hangs over spins. */
    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // Walks every player in this level on each call. Example: with looms at squared distance 1
        // and 4 from one bed, only the nearer one adds that sleeper's Dreams.threadRate.
        double rate = 0;
        for (ServerPlayer player : level.players()) {
            if (!player.isSleeping()) continue;
            // A sleeper with no recorded sleeping position adds nothing.
            BlockPos bed = player.getSleepingPos().orElse(null);
            if (bed != null && pos.equals(loomOver(level, bed))) rate += Dreams.threadRate(player);
        }
        return rate;
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // Always the same idle message, naming the reagent and the bed distance, whatever the loom
        // is doing.
        return say("loom.idle", reagentName(), NEAR_BED);
    }

    /** A feather or an ore put to the loom asks the next dream a question. */
    @Override
    protected @Nullable InteractionResult useExtra(ItemStack stack, ServerLevel level, BlockPos pos,
            ServerPlayer player, PracticeBlockEntity practice) {
        // Returns whatever Incubation.offer returns, null included.
        return Incubation.offer(stack, level, pos, player);
    }
}
