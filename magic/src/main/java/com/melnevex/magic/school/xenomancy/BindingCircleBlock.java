/*
 * Defines the Xenomancy practice block. It yields pact seals at a rate in proportion to the Pacts
 * kept at its position, and it reports its tier from the rings of chalk lines around it.
 * Right-clicks with a seal item go to Pacts.offer, and any other item goes to Pacts.repair. The
 * tier is counted from the world on each call and is never stored.
 */
package com.melnevex.magic.school.xenomancy;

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
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jspecify.annotations.Nullable;

/**
 * Xenomancy's practice block. A Circle holds beings as strong as the chalk
 * rings about it: tier 1 bare, one more for each full ring of chalk lines.
 * The Pacts kept at it earn pact seals; offered the reparation a broken Pact
 * owes, it takes it.
 */
public final class BindingCircleBlock extends PracticeBlock {

    /** The most rings counted. */
    public static final int RINGS = 2;
    /** Pact seals a minute for each Pact kept at the Circle. */
    public static final double PER_PACT = 0.25;

    public BindingCircleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.XENOMANCY;
    }

    @Override
    public Item reagent() {
        return XenoContent.PACT_SEAL.get();
    }

    /** The Circle's tier: one, and one more for each full ring of chalk at radius 1, 2. */
    public static int tier(ServerLevel level, BlockPos pos) {
        // Rings are counted from the inside out and counting stops at the first incomplete one, so
        // a full outer ring around a gapped inner ring still gives tier 1. The highest tier is 1 +
        // RINGS = 3.
        int tier = 1;
        for (int r = 1; r <= RINGS; r++) {
            if (!ring(level, pos, r)) break;
            tier++;
        }
        return tier;
    }

    private static boolean ring(ServerLevel level, BlockPos pos, int r) {
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Keeps only cells on the square's border, where the larger offset is exactly r: r
                // 1 checks 8 cells, r 2 checks 16, all on the Circle's own y level.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                if (!(level.getBlockState(pos.offset(dx, 0, dz)).getBlock() instanceof ChalkLineBlock)) return false;
            }
        }
        return true;
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // With two Pacts kept here the rate is 0.5 seals a minute; with none it is 0.
        return PER_PACT * Pacts.keptAt(level, pos);
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        return say("circle.tier", tier(level, pos), reagentName());
    }

    /** A seal offers its Pact here; anything else may pay a broken Pact's reparation. */
    @Override
    protected @Nullable InteractionResult useExtra(ItemStack stack, ServerLevel level, BlockPos pos,
            ServerPlayer player, PracticeBlockEntity practice) {
        if (stack.getItem() instanceof SealItem seal) return Pacts.offer(player, level, pos, seal.seal());
        // Returns null, not a result, when repair takes nothing from the stack.
        return Pacts.repair(player, stack) ? InteractionResult.SUCCESS : null;
    }
}
