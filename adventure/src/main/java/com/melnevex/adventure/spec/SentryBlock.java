/*
 * Defines the sentry as a plain block with a single horizontal facing property and no behaviour of
 * its own beyond the scheduled tick. When that tick fires, it asks Engineer whether the sentry at
 * this position is still kept and, if not, hands the position to Engineer to fold. Nothing here
 * schedules the tick or changes the facing, so both are driven from outside this class through the
 * block state.
 */
package com.melnevex.adventure.spec;

import com.melnevex.adventure.spec.kit.Engineer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The Engineer's sentry: a turret block that turns to face what it shoots. The shooting is the
 * Engineer's; the block only folds itself away when its scheduled tick finds its window over.
 */
public final class SentryBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public SentryBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every fresh state faces north, so a sentry set down without an explicit facing points
        // north until turned.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The tick is scheduled one past the window, so an unkept sentry has lapsed by now.
        if (!Engineer.keeps(level, pos)) {
            // Folding is left entirely to Engineer, which receives only the level and position;
            // the state passed to this tick is not used.
            Engineer.fold(level, pos);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // FACING must be added here, or the setValue in the constructor would fail because the
        // state definition would not contain the property.
        builder.add(FACING);
    }
}
