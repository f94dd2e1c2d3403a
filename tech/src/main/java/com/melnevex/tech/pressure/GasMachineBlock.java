/*
 * Specialises the furnace-style block to one machine kind and one tier, both fixed at construction
 * and reused by the codec. Use opens the block entity's menu and sends the position, machine
 * ordinal and tier number, which the client menu reads back in that order. On the server every
 * tick hands work to the block entity, while clients get no ticker at all.
 */
package com.melnevex.tech.pressure;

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
 * A gas machine block (compressor, air separator or gas blender) of one
 * tier. Furnace-like: it faces its placer, is LIT while working and opens
 * its menu on use. See {@link GasMachineBlockEntity}.
 */
public final class GasMachineBlock extends AbstractFurnaceBlock implements TieredBlock {
    private final GasMachine machine;
    private final Tier tier;

    public GasMachineBlock(GasMachine machine, Tier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.machine = machine;
        this.tier = tier;
    }

    public GasMachine machine() {
        return machine;
    }

    @Override
    public Tier tier() {
        return tier;
    }

    @Override
    public TierFamily<?, ?> tierFamily() {
        return PressureContent.family(machine);
    }

    @Override
    protected @Nullable MapCodec<? extends AbstractFurnaceBlock> codec() {
        // The codec rebuilds each block with this instance's machine and tier, because block
        // properties do not carry them.
        return simpleCodec(p -> new GasMachineBlock(machine, tier, p));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GasMachineBlockEntity(pos, state);
    }

    @Override
    protected void openContainer(Level level, BlockPos pos, Player player) {
        // Nothing opens when the entity at the position is missing or of another type.
        if (level.getBlockEntity(pos) instanceof GasMachineBlockEntity be) {
            player.openMenu(be, buf -> {
                // The write order must match GasMachineMenu's client constructor: position, then
                // machine ordinal, then tier number. Reordering either side would make the client
                // misread the data.
                buf.writeBlockPos(pos);
                buf.writeVarInt(machine.ordinal());
                buf.writeVarInt(tier.number());
            });
        }
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                         BlockEntityType<T> type) {
        // Returning null on the client means only the server runs the machine logic.
        if (level.isClientSide()) return null;
        return (l, p, s, be) -> {
            // The casts guard against a different level or entity type reaching this ticker.
            if (l instanceof ServerLevel server && be instanceof GasMachineBlockEntity machineBe) {
                machineBe.serverTick(server, s);
            }
        };
    }
}
