/*
 * Adapts a HostedExchange into the world: power readings, network cards and save data are all
 * passed through to it, and the block's LIT state is kept in step with whether it runs. The
 * constructor makes a standalone host, and onLoad() may swap it for the instance the server's
 * registry already holds. A chunk unload detaches the host and leaves it running, while any other
 * removal removes it from the registry. serverTick() advances the host itself only while it is not
 * joined to the registry.
 */
package com.melnevex.tech.computer.net;

import com.melnevex.tech.computer.host.HostedExchange;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.MachinePowerInfo;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The exchange's block: the view of a {@link HostedExchange}, which holds its {@link ExchangeCore}
 * and power and is run by the server's {@link KernelRegistry}. While running, its card is reached
 * on the face opposite the block's facing (the backplane); power comes in from below and the
 * block lights while running.
 */
public final class ExchangeBlockEntity extends BlockEntity implements NetHost, MachinePowerInfo {

    /** The hosted exchange, delegated to. */
    private HostedExchange host;
    /** Set when the chunk unloads, so the removal that follows detaches the host instead of removing it. */
    private boolean unloading;

    public ExchangeBlockEntity(BlockPos pos, BlockState state) {
        super(NetContent.EXCHANGE_ENTITY.get(), pos, state);
        // Standalone until onLoad() attaches it to the server's registry.
        this.host = KernelRegistry.alone(new HostedExchange(), this);
    }

    private Direction backplane() {
        // FACING points at the placer, so its opposite is the block's back.
        return getBlockState().getValue(ExchangeBlock.FACING).getOpposite();
    }

    public void serverTick(ServerLevel level) {
        // The registry ticks a joined host; alone, the block ticks it.
        if (!KernelRegistry.joined(host)) host.tickAlone();
        boolean on = host.running();
        BlockState state = getBlockState();
        // The state is written only when the flag differs, so a steady exchange causes no block
        // update each tick.
        if (state.getValue(ExchangeBlock.LIT) != on) {
            level.setBlock(worldPosition, state.setValue(ExchangeBlock.LIT, on), Block.UPDATE_ALL);
        }
        // Once every 20 game ticks the entity is marked changed, so the host's state is saved
        // periodically rather than every tick.
        if (level.getGameTime() % 20 == 0) setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The registry may hand back the copy it already runs.
        if (level instanceof ServerLevel server) host = KernelRegistry.of(server.getServer()).attach(this, host);
    }

    @Override
    public void onChunkUnloaded() {
        // An unload does not end the exchange: it runs on without its block.
        unloading = true;
        if (level instanceof ServerLevel server) KernelRegistry.of(server.getServer()).detach(this, host);
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // The unloading flag tells a chunk unload, already handled by detach(), apart from the
        // block really going away.
        if (!unloading && level instanceof ServerLevel server) KernelRegistry.of(server.getServer()).remove(this, host);
    }

    /** The hosted exchange. */
    public HostedExchange host() {
        return host;
    }

    public @Nullable ExchangeCore core() {
        return host.core();
    }

    public boolean running() {
        return host.running();
    }

    public @Nullable ElectricLoad powerTerminal(@Nullable Direction side) {
        // The host takes power only from below.
        return host.wireLoad(side);
    }

    @Override
    public List<Nic> nics(@Nullable Direction face) {
        // The card answers only while running, on the backplane (a null face matches too).
        return host.running() && (face == null || face == backplane()) ? host.card() : List.of();
    }

    @Override
    public int supplyMillivolts() {
        // All power readings come from the host's power object, so they are valid whether the
        // registry or this block is ticking it.
        return host.power().supplyMillivolts();
    }

    @Override
    public int currentMilliamps() {
        return host.power().currentMilliamps();
    }

    @Override
    public long powerMilliwatts() {
        return host.power().powerMilliwatts();
    }

    @Override
    public long storedMillijoules() {
        return host.power().storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return host.power().capacityMillijoules();
    }

    @Override
    public String powerStatus() {
        return host.power().powerStatus();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // The host writes its own state into the block's save data after the base entity's fields.
        host.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A host already joined to the registry keeps its state.
        if (!KernelRegistry.joined(host)) host.load(in);
    }
}
