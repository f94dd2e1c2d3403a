/*
 * A furnace-style block pinned to one tier of the leach family. Each instance keeps its tier,
 * reports it and the shared family through the tiered-block interface, and creates a leach block
 * entity for its position. Using it opens that entity's menu with the position and tier number
 * sent along, and only the server gets a ticker.
 */
package com.melnevex.tech.machine.leach;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TieredBlock;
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
 * The leach block: the block, its block-entity factory, and the menu
 * hand-off, pinned to one tier.
 */
public final class LeachBlock extends AbstractFurnaceBlock implements TieredBlock {
    private final Tier tier;

    public LeachBlock(Tier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        // Properties alone do not carry the tier, so the codec closes over this block's tier to
        // rebuild an equivalent block.
        return simpleCodec(p -> new LeachBlock(tier, p));
    }

    @Override
    public Tier tier() {
        return tier;
    }

    @Override
    public TierFamily<?, ?> tierFamily() {
        return LeachContent.LEACHES;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LeachBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // If the entity there is missing or of another type, no menu opens.
        if (level.getBlockEntity(pos) instanceof LeachBlockEntity be) {
            player.openMenu(be, buffer -> {
                // Position first, then tier number; whatever reads this buffer must take them in
                // the same order.
                buffer.writeBlockPos(pos);
                buffer.writeVarInt(tier.number());
            });
        }
    }

    /** Ticks on the server only. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper yields a ticker only when the requested type is the leach machine
        // entity type, so the cast runs only for that type.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, LeachContent.MACHINE_ENTITY.get(), (tickLevel, tickPos, tickState, be) ->
                        ((LeachBlockEntity) be).serverTick((ServerLevel) tickLevel, tickState));
    }
}
