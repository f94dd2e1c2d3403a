package com.melnevex.adventure.backrooms;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Ceiling light panel with a lit and a dark state.
 *
 * A flicker turns a lit panel dark for a few ticks; {@link #cutOut} does the same with a
 * much longer fuse. When the scheduled tick relights the panel, it may sputter again.
 */
public final class FluorescentBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final int OUT_LIGHT = 0;

    public FluorescentBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(LIT, true));
    }

    /** Drops a lit panel for a few ticks, with a faint crackle. */
    public static void flicker(ServerLevel level, BlockPos pos, RandomSource random) {
        BlockState state = level.getBlockState(pos);
        // Only a lit panel flickers; a dark one is left alone.
        if (!(state.getBlock() instanceof FluorescentBlock block) || !state.getValue(LIT)) {
            return;
        }
        level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_CLIENTS);
        level.scheduleTick(pos, block, 2 + random.nextInt(8));
        level.playSound(null, pos, SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.BLOCKS,
                0.15F, 1.8F + random.nextFloat() * 0.2F);
    }

    /** Turns a lit panel off for {@code ticks} before it strikes back on. */
    public static void cutOut(ServerLevel level, BlockPos pos, int ticks) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof FluorescentBlock block)) {
            return;
        }
        // A panel already dark keeps its current tick; the blackout does not lengthen it.
        if (state.getValue(LIT)) {
            level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_CLIENTS);
            level.scheduleTick(pos, block, ticks);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Lit when its tick comes means a sputter was scheduled after it relit.
        if (state.getValue(LIT)) { // a sputter coming due: go dark again briefly
            level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_CLIENTS);
            level.scheduleTick(pos, this, 2 + random.nextInt(6));
            return;
        }
        level.setBlock(pos, state.setValue(LIT, true), Block.UPDATE_CLIENTS);
        level.playSound(null, pos, SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.BLOCKS,
                0.08F, 2.0F);
        // One strike in three sputters again.
        if (random.nextInt(3) == 0) {
            level.scheduleTick(pos, this, 3 + random.nextInt(10));
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LIT);
    }
}
