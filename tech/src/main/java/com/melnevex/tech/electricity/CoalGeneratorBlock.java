/*
 * Reuses the furnace block's behaviour (facing, LIT, use handling) for a generator whose block
 * entity does the burning. This class only wires the pieces together: the codec, which entity to
 * create, which menu to open and which ticker to run. The furnace base calls openContainer when
 * the block is used, and the ticker runs only on the server.
 */
package com.melnevex.tech.electricity;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The coal generator: a furnace-like block (facing, LIT while burning) that
 * burns fuel into the wires. See {@link CoalGeneratorBlockEntity}.
 */
public final class CoalGeneratorBlock extends AbstractFurnaceBlock {
    public CoalGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        // Rebuilds the block from its properties alone; no other field needs to be encoded.
        return simpleCodec(CoalGeneratorBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CoalGeneratorBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // Opens the generator's menu only when the entity at this position really is a generator.
        // Its position goes into the extra data for the client side.
        if (level.getBlockEntity(pos) instanceof CoalGeneratorBlockEntity generator) {
            player.openMenu(generator, buf -> buf.writeBlockPos(pos));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                         BlockEntityType<T> type) {
        // No ticker on the client or for any other entity type.
        if (level.isClientSide() || type != ElectricityContent.GENERATOR_ENTITY.get()) return null;
        // Points the ticker at the entity's tick method; the cast is backed by the type check
        // above.
        return (BlockEntityTicker<T>) (BlockEntityTicker<CoalGeneratorBlockEntity>) CoalGeneratorBlockEntity::tick;
    }
}
