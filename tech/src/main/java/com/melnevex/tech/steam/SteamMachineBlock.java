/*
 * Makes one furnace-style block class serve as three steam machines, chosen by the Kind given at
 * construction. Kind decides which block entity newBlockEntity creates. Using the block opens that
 * entity's menu and sends the block position to the client. On the server, every tick is passed to
 * the entity's Machine.serverTick, so all machine behaviour lives in the block entities.
 */
package com.melnevex.tech.steam;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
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
 * The block of the three steam machines: the water pump, the boiler and the
 * turbine. They face their placer, show LIT while working and open their
 * menu on use; {@link Kind} picks the block entity.
 */
public final class SteamMachineBlock extends AbstractFurnaceBlock {

    /** Which steam machine the block is. */
    public enum Kind { PUMP, BOILER, TURBINE }

    /** What every steam machine's block entity does each server tick. */
    public interface Machine {
        /**
         * Called only on the server, by the ticker built in getTicker, with the state that tick
         * saw.
         */
        void serverTick(ServerLevel level, BlockState state);
    }

    /**
     * Fixed for each block instance; both the codec and newBlockEntity read it.
     */
    private final Kind kind;

    public SteamMachineBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        // The lambda captures this block's kind, so a block rebuilt through the codec is the same
        // machine.
        return simpleCodec(p -> new SteamMachineBlock(kind, p));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The switch covers every Kind, so each placed machine always gets its matching entity.
        return switch (kind) {
            case PUMP -> new WaterPumpBlockEntity(pos, state);
            case BOILER -> new BoilerBlockEntity(pos, state);
            case TURBINE -> new SteamTurbineBlockEntity(pos, state);
        };
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // Both checks must pass, so an entity that is a menu provider but not a Machine opens
        // nothing. The position goes into the open buffer so the client side can find the same
        // block entity.
        if (level.getBlockEntity(pos) instanceof MenuProvider provider
                && level.getBlockEntity(pos) instanceof Machine) {
            player.openMenu(provider, buf -> buf.writeBlockPos(pos));
        }
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                         BlockEntityType<T> type) {
        // There is no ticker on the client, so serverTick never runs there. The server ticker
        // ignores the entity type and forwards to any entity that is a Machine.
        if (level.isClientSide()) return null;
        return (tickLevel, pos, tickState, be) -> {
            if (tickLevel instanceof ServerLevel server && be instanceof Machine machine) {
                machine.serverTick(server, tickState);
            }
        };
    }
}
