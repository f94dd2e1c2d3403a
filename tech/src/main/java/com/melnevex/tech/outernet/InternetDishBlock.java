/*
 * Makes the internet dish a furnace-style block, taking its facing, its LIT state and its
 * open-on-use handling from AbstractFurnaceBlock. Using it opens the dish menu with extra opening
 * data. On the server the dish block entity is ticked through serverTick.
 */
package com.melnevex.tech.outernet;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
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
 * The internet dish: faces its placer, is LIT while online, opens the dish
 * menu on use and runs its block entity on the server.
 */
public final class InternetDishBlock extends AbstractFurnaceBlock {
    public InternetDishBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        // Rebuilds the block from its properties alone.
        return simpleCodec(InternetDishBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InternetDishBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // Nothing opens if the block entity is missing or of another kind.
        if (level.getBlockEntity(pos) instanceof InternetDishBlockEntity dish) {
            // The opening buffer gets the position and the dish's data through
            // InternetDishMenu.writeOpening, so the client menu starts from them.
            player.openMenu(dish, buf -> InternetDishMenu.writeOpening(buf, pos, dish));
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                         BlockEntityType<T> type) {
        // The client never ticks the dish.
        if (level.isClientSide()) return null;
        // createTickerHelper gives a ticker only when type is the dish entity type; the raw casts
        // bridge the generic T to the dish's own type.
        return (BlockEntityTicker) createTickerHelper(type, (BlockEntityType) OuternetContent.DISH_ENTITY.get(),
                (tickLevel, pos, tickState, dish) -> {
                    // The level is narrowed to ServerLevel because serverTick takes one.
                    if (tickLevel instanceof ServerLevel server) {
                        ((InternetDishBlockEntity) dish).serverTick(server, tickState);
                    }
                });
    }
}
