/*
 * Ties a placed router block to the HostedRouter that actually runs. The constructor wraps a fresh
 * host as a lone one, and onLoad lets the KernelRegistry swap in the host it already runs. A chunk
 * unload detaches the host so it keeps running, while a removal without an unload removes it. Each
 * server tick drives the host itself only while it is not joined, syncs viewers and mirrors
 * online() into LIT. The remaining methods pass console, power-reading and network queries to the
 * host, hiding its ports while offline.
 */
package com.melnevex.tech.computer.net;

import com.melnevex.tech.computer.ComputerInput;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.host.HostedRouter;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.computer.host.ViewerGate;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.rack.ConsoleTarget;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.MachinePowerInfo;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The router's block: the view of a {@link HostedRouter}, which holds its kernel, ports, flash
 * and power and is run by the server's {@link KernelRegistry} (alone until the block loads).
 * Power comes in from below; the ports answer only while the box is online.
 */
public final class RouterBlockEntity extends BlockEntity implements ConsoleTarget, NetHost, MachinePowerInfo {

    /** The hosted machine, delegated to. */
    private HostedRouter host;
    /** Set when the chunk unloads, so the removal that follows detaches the host instead of removing it. */
    private boolean unloading;

    public RouterBlockEntity(BlockPos pos, BlockState state) {
        super(NetContent.ROUTER_ENTITY.get(), pos, state);
        this.host = KernelRegistry.alone(new HostedRouter(), this);
    }

    public void serverTick(ServerLevel level) {
        // The registry ticks a joined host; alone, the block ticks it.
        if (!KernelRegistry.joined(host)) host.tickAlone();
        // Viewers sync even while offline, so open consoles see the box go dark.
        host.viewers.sync(level, this);
        boolean lit = host.online();
        BlockState s = getBlockState();
        // The block state is written only on a change, with flag 3 so neighbours and clients are
        // updated too.
        if (s.getValue(RouterBlock.LIT) != lit)
            level.setBlock(worldPosition, s.setValue(RouterBlock.LIT, lit), 3);
        // Marks the entity dirty every 20 game ticks, so the host's running state is saved with
        // the chunk without a write every tick.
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
        // An unload does not end the machine: it runs on without its block.
        unloading = true;
        if (level instanceof ServerLevel server) KernelRegistry.of(server.getServer()).detach(this, host);
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Skipped after an unload, so only a removal that is not part of an unload takes the host
        // out of the registry.
        if (!unloading && level instanceof ServerLevel server) KernelRegistry.of(server.getServer()).remove(this, host);
    }

    /** The hosted machine. */
    public HostedRouter host() {
        return host;
    }

    // --- power & network ---

    public @Nullable ElectricLoad powerTerminal(@Nullable Direction side) {
        // The host takes power only through the bottom face.
        return host.wireLoad(side);
    }

    @Override
    public List<Nic> nics(@Nullable Direction face) {
        // Off ⇒ dead links: neighbours see no port at all while unpowered.
        return host.online() ? host.ports(face) : List.of();
    }

    // --- ConsoleTarget ---

    @Override
    public String name() {
        // On the server the name comes from NetworkNames for this position, with the translated
        // block name as its default.
        String def = Component.translatable("block.melnevex_tech.router").getString();
        return level instanceof ServerLevel s ? NetworkNames.getOr(s, worldPosition, def) : def;
    }

    @Override
    public ViewerGate viewers() {
        return host.viewers;
    }

    @Override
    public Kernel kernel() {
        return host.kernel();
    }

    @Override
    public boolean isOnline() {
        return host.online();
    }

    /** The desktop menu's data: switch on, supply present, online, read live. */
    @Override
    public ContainerData screenData() {
        return screenData;
    }

    @Override
    public Container driveBays() {
        // The router has no drive bays, so consoles get an empty container.
        return new SimpleContainer(0);
    }

    @Override
    public void toggleMasterPower() {
        host.toggleSwitch();
        // Marked dirty so the new switch position is saved.
        setChanged();
    }

    @Override
    public void input(Player player, byte[] event) {
        // Input is dropped while offline, so an unpowered box never records an operator.
        if (!host.online()) return;
        // Records the operator before applying the event, then pushes the screen at once instead
        // of waiting for the next tick's sync.
        host.kernel().noteOperator(player.getUUID(), player.getGameProfile().name());
        ComputerInput.apply(host.kernel(), event);
        if (player.level() instanceof ServerLevel server) host.viewers.sync(server, this);
    }

    @Override
    public boolean stillValid(Player player) {
        // Only a console shows the router; its own menu never stays open.
        return false;
    }

    /**
     * Writes from the menu are ignored, and any slot past 2 reads 0.
     */
    private final ContainerData screenData = new ContainerData() {
        @Override
        public int get(int slot) {
            return switch (slot) {
                case 0 -> host.switchOn() ? 1 : 0;
                case 1 -> host.power().supplied() ? 1 : 0;
                case 2 -> host.online() ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int slot, int value) {
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    // --- MachinePowerInfo ---

    @Override
    public int supplyMillivolts() {
        // Every power reading below comes straight from the host's power model.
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

    // --- persistence ---

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // The host writes its own state into the block's save data.
        host.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A host already joined to the registry keeps its state.
        if (!KernelRegistry.joined(host)) host.load(in);
    }
}
