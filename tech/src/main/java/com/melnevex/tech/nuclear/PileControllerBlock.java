/*
 * A furnace-style block that stands for a pile's controller and hands its work to
 * PileControllerBlockEntity. It supplies the entity, opens that entity's menu on use, stores the
 * placing player's UUID and name on it, and ticks it only on the server. Its occlusion comes from
 * the tier-5 chassis shape, turned by the block's FACING.
 */
package com.melnevex.tech.nuclear;

import com.melnevex.tech.machine.base.TierChassis;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The controller port. A furnace-shaped block: it faces the player that placed it, opens its
 * menu on use, records who built it, and ticks its block entity on the server.
 */
public final class PileControllerBlock extends AbstractFurnaceBlock {

    /** The chassis tier whose occlusion shape is used. */
    public static final int DRAWN_TIER = 5;

    public PileControllerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        return simpleCodec(PileControllerBlock::new);
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // Passing FACING lets the occlusion shape turn with the block, so face culling follows how
        // the controller was placed.
        return TierChassis.occlusion(DRAWN_TIER, state.getValue(FACING));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PileControllerBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // If no controller entity is at this position, use does nothing and no menu opens.
        if (level.getBlockEntity(pos) instanceof PileControllerBlockEntity pile) {
            player.openMenu(pile, pos);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Only a player placer is recorded; a null or non-player placer leaves the builder unset.
        // The super call runs first so the base placement steps still happen.
        if (by instanceof Player player
            && level.getBlockEntity(pos) instanceof PileControllerBlockEntity pile) {
            pile.setBuilder(player.getUUID(), player.getName().getString());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so serverTick runs only on the server and the ServerLevel
        // cast holds. createTickerHelper gives a ticker only when type is CONTROLLER_ENTITY, which
        // keeps the entity cast sound.
        return level.isClientSide() ? null : createTickerHelper(type, NuclearContent.CONTROLLER_ENTITY.get(),
            (l, pos, s, be) -> ((PileControllerBlockEntity) be).serverTick((ServerLevel) l, s));
    }
}
