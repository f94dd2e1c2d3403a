/*
 * Defines a furnace-style block whose state adds a powered flag, on by default, to the inherited
 * facing and lit values. Using the block opens the frame menu with the block position written into
 * the opening buffer, and only the server ticks its block entity.
 */
package com.melnevex.tech.electronics;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.jspecify.annotations.Nullable;

/**
 * Furnace-shaped electronics frame block; its block entity ticks on the server only.
 */
public final class ElectronicsFrameBlock extends net.minecraft.world.level.block.AbstractFurnaceBlock {

    /** Defaults to on. */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty POWERED =
            net.minecraft.world.level.block.state.properties.BooleanProperty.create("powered");

    public ElectronicsFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Only POWERED is set here; the facing and lit defaults set by the furnace superclass stay
        // as they are.
        registerDefaultState(defaultBlockState().setValue(POWERED, true));
    }

    @Override
    protected @Nullable MapCodec<? extends net.minecraft.world.level.block.AbstractFurnaceBlock> codec() {
        // The codec rebuilds the block from its properties alone.
        return simpleCodec(ElectronicsFrameBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The superclass adds the facing and lit properties; skipping this call would leave the
        // LIT lookup in the light level function without its property.
        super.createBlockStateDefinition(builder);
        builder.add(POWERED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ElectronicsFrameBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof ElectronicsFrameBlockEntity frame) {
            // The position written here is the value the client-side menu constructor reads back
            // from the buffer.
            player.openMenu(frame, buffer -> buffer.writeBlockPos(pos));
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null means client copies never tick.
        if (level.isClientSide()) {
            return null;
        }
        // The helper yields a ticker only when the requested type is the frame's type and null for
        // any other type, which is why the cast is safe to make.
        return createTickerHelper(type, ElectronicsContent.FRAME_ENTITY.get(),
                (l, p, s, be) -> ElectronicsFrameBlockEntity.tick(l, p, s, (ElectronicsFrameBlockEntity) be));
    }
}
