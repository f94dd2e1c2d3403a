/*
 * A tiered block that, on each server-side use, pumps air into a diving bell hanging from a
 * neighbouring lift head. It looks at the six neighbours, leaving out the one above. It takes the
 * first lift head that DivingBells reports a live bell for, and calls that bell's pump(). Whatever
 * message comes back, or a "no bell" message, is shown in the player's overlay.
 */
package com.melnevex.tech.travel.bell;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TieredBlock;
import com.melnevex.tech.travel.lift.LiftHeadBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A bellows pump, set beside the lift head a diving bell hangs from (any side
 * but below). Each use is one stroke: air from above the pump is pushed down
 * to the bell (see {@link DivingBell#pump()}), and the player is told how
 * full the pocket is.
 */
public final class BellowsPumpBlock extends Block implements TieredBlock {
    /**
     * The tier is fixed when the block is built and is reported through TieredBlock.
     */
    private final Tier tier;

    public BellowsPumpBlock(Tier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    @Override
    public Tier tier() {
        return tier;
    }

    @Override
    public TierFamily<?, ?> tierFamily() {
        return BellContent.PUMPS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // On the client the use only counts as a success; all the searching and pumping is done on
        // the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // This is the message shown if no neighbouring head has a bell hanging from it.
        Component said = Component.translatable("message.melnevex_tech.bell.pump_no_bell");
        for (Direction d : Direction.values()) {
            // The pump works the head it stands beside or on top of.
            BlockPos head = pos.relative(d);
            // The neighbour above is left out. So a lift head above the pump is never pumped,
            // while a head below the pump or at its side is.
            if (d == Direction.UP || !(level.getBlockState(head).getBlock() instanceof LiftHeadBlock)) {
                continue;
            }
            // A lift head with no live bell does not end the search; the loop goes on to the next
            // direction.
            DivingBell bell = DivingBells.hungFrom(level, head);
            if (bell != null) {
                said = bell.pump();
                // Only one bell is pumped per use. The first one found, in Direction.values()
                // order, takes the stroke.
                break;
            }
        }
        // Exactly one overlay message is sent per use: the bell's answer or the "no bell" text.
        player.sendOverlayMessage(said);
        return InteractionResult.SUCCESS_SERVER;
    }
}
