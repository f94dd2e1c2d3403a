// Stand-in for Minecraft's net.minecraft.world.level.block.LightningRodBlock
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A lightning rod: a strike powers it for a few ticks. */
public class LightningRodBlock extends Block {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** Ticks a strike keeps the rod powered. */
    private static final int ACTIVATION_TICKS = 8;

    public LightningRodBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    /**
     * Minecraft also updates the neighbours of the block the rod stands on and shows a spark; this
     * stub only sets POWERED and schedules the tick.
     */
    public void onLightningStrike(BlockState state, Level level, BlockPos pos) {
        level.setBlock(pos, state.setValue(POWERED, true), Block.UPDATE_ALL);
        level.scheduleTick(pos, this, ACTIVATION_TICKS);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        level.setBlock(pos, state.setValue(POWERED, false), Block.UPDATE_ALL);
    }
}
