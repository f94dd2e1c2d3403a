/*
 * Ties the cage's block state to a block entity that runs only on the server. getTicker hands each
 * server tick to CanaryCageBlockEntity, which may change MOOD. Clients never tick the cage; they
 * only read MOOD, both to draw it and to show the right-click readout. The block keeps the
 * lantern's shape and placement and adds this one property.
 */
package com.melnevex.environment.hazard.canary;

import com.melnevex.environment.hazard.HazardReadouts;
import com.melnevex.environment.hazard.MineHazards;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The canary cage as a placed block: its block entity watches the air and the bird's blood, and
 * the {@link #MOOD} state shows how the bird is. Right-click shows the mood in the overlay.
 */
public final class CanaryCageBlock extends LanternBlock implements EntityBlock {
    /**
     * Because the mood is kept in the block state and not in the block entity, clients learn it
     * through ordinary block updates.
     */
    public static final EnumProperty<Canary.Mood> MOOD = EnumProperty.create("mood", Canary.Mood.class);

    public CanaryCageBlock(final Properties properties) {
        super(properties);
        // A newly placed cage starts out as SINGING.
        registerDefaultState(defaultBlockState().setValue(MOOD, Canary.Mood.SINGING));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The lantern's own properties are kept, and MOOD is added alongside them.
        builder.add(MOOD);
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new CanaryCageBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                           final BlockEntityType<T> type) {
        // The cage only thinks on the server; the client just draws the mood.
        if (level.isClientSide() || type != MineHazards.CANARY_CAGE_ENTITY.get()) return null;
        // This cast relies on the type check above, which returns a ticker only for cage entities.
        return (l, pos, s, be) -> ((CanaryCageBlockEntity) be).serverTick((ServerLevel) l, pos, s);
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        if (level instanceof ServerLevel) {
            // Only the server sends the readout, so the player gets one message and not a second
            // one from the client's copy of the click.
            player.sendOverlayMessage(HazardReadouts.canary(state.getValue(MOOD)));
        }
        // SUCCESS is returned on both sides, so the click counts as handled even though only the
        // server sends the message.
        return InteractionResult.SUCCESS;
    }
}
