/*
 * Declares a furnace-style block for one ore-line machine at one tier, carrying both values as
 * fields. It reports its tier and tier family, creates an OreMachineBlockEntity, and opens that
 * entity's menu with the position, machine and tier written to the client. The entity ticks on the
 * server only, through the shared MACHINE_ENTITY type.
 */
package com.melnevex.tech.machine.ore;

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
 * One ore-line machine at one tier: the block, its block-entity factory and
 * the menu hand-off. All three machines share one block entity type.
 */
public final class OreMachineBlock extends AbstractFurnaceBlock implements TieredBlock {
    /**
     * Fixed at construction; used to find the tier family and written to the menu buffer.
     */
    private final OreMachine machine;
    private final Tier tier;

    public OreMachineBlock(OreMachine machine, Tier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.machine = machine;
        this.tier = tier;
    }

    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        // The codec captures this block's machine and tier, because the properties alone could not
        // rebuild them.
        return simpleCodec(p -> new OreMachineBlock(machine, tier, p));
    }

    public OreMachine machine() {
        return machine;
    }

    @Override
    public Tier tier() {
        return tier;
    }

    @Override
    public TierFamily<?, ?> tierFamily() {
        // The family is looked up from OreContent by machine, so all tiers of a machine share it.
        return OreContent.family(machine);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each machine and tier makes the same entity class; what differs lives in the block.
        return new OreMachineBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof OreMachineBlockEntity be) {
            // The client menu reads the position, the machine and the tier, in that order.
            player.openMenu(be, buffer -> {
                buffer.writeBlockPos(pos);
                // The machine is sent by enum ordinal, so reordering OreMachine constants changes
                // what the client decodes.
                buffer.writeVarInt(machine.ordinal());
                // The tier goes as its number rather than an ordinal.
                buffer.writeVarInt(tier.number());
            });
        }
    }

    /** Ticks on the server only. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper yields null unless type is MACHINE_ENTITY, so the cast in the lambda
        // only ever sees ore machine entities.
        return level.isClientSide()
                ? null
                : createTickerHelper(type, OreContent.MACHINE_ENTITY.get(), (tickLevel, tickPos, tickState, be) ->
                        ((OreMachineBlockEntity) be).serverTick((ServerLevel) tickLevel, tickState));
    }
}
