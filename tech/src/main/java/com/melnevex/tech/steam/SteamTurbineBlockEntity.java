package com.melnevex.tech.steam;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.ElectricityRuntime;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.electricity.PooledSource;
import com.melnevex.tech.electricity.SourceNetwork;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.Reach;
import com.melnevex.tech.sim.Action;
import com.melnevex.tech.sim.Catalog;
import com.melnevex.tech.sim.ItemKeys;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.Turbine;
import com.melnevex.tech.sim.WireNet;
import com.melnevex.tech.sim.world.FactoryLink;
import com.melnevex.tech.sim.world.FactoryView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

// Burns stored steam into an energy buffer and sources SOURCE_MV into the wire network it owns,
// or helps the network's owner. When bound to a factory, the sim's Turbine node holds the steam
// and the buffer and this block mirrors it.
public final class SteamTurbineBlockEntity extends BlockEntity implements MenuProvider, Device, PooledSource,
        MachinePowerInfo, SteamMachineBlock.Machine, FactoryView {
    public static final int SOURCE_MV = 24_000;
    public static final int SOURCE_MAX_MA = 10_000;

    /**
     * This is the per-cycle steam cap in burn(), despite the name: 30 mB per 5-tick cycle is 120
     * mB/s.
     */
    public static final int STEAM_PER_TICK = 30;
    /**
     * Each mB of steam is worth 400 mJ of buffer energy.
     */
    public static final int MJ_PER_MB = 400;
    public static final int STEAM_CAPACITY = 4_000;
    public static final long ENERGY_CAPACITY_MJ = 48_000L;
    public static final int CYCLE = 5;
    static final int FULL_SPIN = 100;
    static final int SPIN_UP = 10;   // per cycle while running
    static final int SPIN_DOWN = 4;  // per cycle once stopped

    public enum Status { RUNNING, IDLE, NO_STEAM, WAITING }

    private final SteamTank steam = new SteamTank(STEAM_CAPACITY, f -> f.isSame(SteamContent.STEAM.get()), true,
            false, this::setChanged);
    private final EnergyBuffer energy = new EnergyBuffer(ENERGY_CAPACITY_MJ);
    private int deliveredMilliamps;
    private int deliveredMillivolts;
    private int used;
    private int spin;
    private int cableLimitMilliamps;
    private long deliveredMilliwatts;
    /**
     * Starts far in the past so "now - helpedAt > CYCLE" holds before any help arrives. Halving
     * MIN_VALUE keeps the subtraction from overflowing.
     */
    private long helpedAt = Long.MIN_VALUE / 2;
    private Status status = Status.NO_STEAM;
    private int setup;
    private String deviceId = DeviceIds.fresh();

    private final FactoryLink link = new FactoryLink(this);
    private int shownSteam = -1;
    private boolean showing;
    /**
     * Only the buffer and spin feed this flag, so readings shown on a tick never trigger a save by
     * themselves.
     */
    private boolean lastChanged; // a saved value changed since the last show()

    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .clamped(() -> deliveredMilliwatts / 100)
            .clamped(() -> energy.storedMillijoules() / 1000)
            .clamped(() -> energy.capacityMillijoules() / 1000)
            .add(steam::amount)
            .add(() -> used)
            .add(() -> spin)
            .add(() -> setup)
            .add(() -> cableLimitMilliamps);

    public SteamTurbineBlockEntity(BlockPos pos, BlockState state) {
        super(SteamContent.TURBINE_ENTITY.get(), pos, state);
    }

    public SteamTank steam() {
        return steam;
    }

    public Status status() {
        return status;
    }

    // — PooledSource —

    @Override
    public int sourceMillivolts() {
        return SOURCE_MV;
    }

    @Override
    public int maximumMilliamps() {
        return payableMilliamps(energy.storedMillijoules(), steam.amount());
    }

    @Override
    public boolean sourceEnabled() {
        return payableMilliamps(energy.storedMillijoules(), steam.amount()) > 0;
    }

    @Override
    public int helpMilliamps() {
        return maximumMilliamps();
    }

    /** Called when this turbine helped another source's network: burns for the share it delivered. */
    @Override
    public void help(long tick, SourceNetwork.Delivered shown) {
        if (shown.milliamps() <= 0) return;
        // Example: 1,000 mA at 24,000 mV is 24,000 mW.
        long out = SOURCE_MV * (long) shown.milliamps() / 1000; // the turbine always emits at SOURCE_MV
        // Steam is only burned if some remains; otherwise the buffer alone pays.
        burn(out, steam.amount() > 0);
        deliveredMilliamps = shown.milliamps();
        deliveredMillivolts = shown.millivolts();
        deliveredMilliwatts = shown.milliwatts();
        cableLimitMilliamps = shown.cableLimitMa();
        helpedAt = tick;
        setChanged();
    }

    /** Milliamps that the stored energy plus at most one cycle's steam can pay for over one cycle
     *  at SOURCE_MV, capped at SOURCE_MAX_MA. */
    public static int payableMilliamps(long storedMillijoules, long steamMb) {
        // This works in milliwatt-ticks, taking stored mJ times 20 plus capped steam times 400 mJ
        // times 20. Example: a full buffer of 48,000 mJ gives 960,000, and 30 mB of steam gives
        // 240,000.
        long milliwattTicks = Math.max(0, storedMillijoules) * 20
                + Math.clamp(steamMb, 0, STEAM_PER_TICK) * MJ_PER_MB * 20L;
        // The divisor is SOURCE_MV times one 5-tick cycle. Example: 1,200,000 times 1,000 divided
        // by 120,000 is 10,000 mA, which is the cap.
        return (int) Math.clamp(milliwattTicks * 1_000 / (SOURCE_MV * 5L), 0, SOURCE_MAX_MA);
    }

    // — server tick —

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        // Runs once per CYCLE ticks, staggered by position; a bound turbine leaves the work to the sim.
        if (level.getGameTime() % CYCLE != Math.floorMod(worldPosition.asLong(), CYCLE)) return;
        // The setup bits are refreshed even while bound, so the GUI reach display stays current.
        setup = Reach.bits(Reach.any(Reach.byPipe(level, worldPosition), BoilerBlockEntity.class), deliveredMilliwatts > 0);
        if (link.bound()) return;
        // Loads and wires from the last cycle are released before rescanning, so a network that
        // split or merged does not keep stale entries.
        ElectricityRuntime.clearSourceLoads(level, worldPosition);
        ElectricityRuntime.clearSourceWires(level, worldPosition);
        SourceNetwork.Network network = SourceNetwork.scan(level, worldPosition, sourceEnabled());
        // While a helper is still being called within a cycle, its last delivery figures stay
        // shown.
        if (!network.ownedBy(worldPosition)) {
            // Another source owns the network; if it has not asked for help for more than a
            // cycle, this turbine shows nothing and waits.
            if (level.getGameTime() - helpedAt > CYCLE) {
                deliveredMillivolts = 0;
                deliveredMilliamps = 0;
                deliveredMilliwatts = 0;
                cableLimitMilliamps = 0;
                used = 0;
                status = Status.WAITING;
            }
            finish(level, state);
            return;
        }
        ElectricityRuntime.rememberSourceLoads(level, worldPosition, network.loads().values());
        drive(level, network);
        ElectricityRuntime.sustainWireBackup(level, network.wires());
        finish(level, state);
    }

    // Powers the owned network for one cycle and returns the steam burned.
    int drive(@Nullable ServerLevel level, SourceNetwork.Network network) {
        for (ElectricLoad load : network.loads().values()) {
            // Every load is switched off first, so loads not reached by deliver() this cycle get
            // no power.
            load.acceptElectricity(ElectricSupply.OFF);
        }

        // Steam burns while there is demand or the buffer has room; power is delivered only on
        // demand, from steam or from the buffer.
        boolean hasDemand = network.hasDemand(SOURCE_MV);
        // The buffer refills only while there is steam. With no demand and a full buffer, nothing
        // burns.
        boolean running = steam.amount() > 0 && (hasDemand || !energy.isFull());
        SourceNetwork.Delivered d = SourceNetwork.Delivered.NONE;
        if (hasDemand && (running || !energy.isEmpty())) {
            // Offering maximumMilliamps caps delivery at what the buffer plus one cycle's steam
            // can pay for.
            d = SourceNetwork.deliver(level, worldPosition, network, SOURCE_MV, maximumMilliamps());
        }
        deliveredMilliamps = d.milliamps();
        deliveredMillivolts = d.millivolts();
        deliveredMilliwatts = d.milliwatts();
        cableLimitMilliamps = d.cableLimitMa();
        // The network's delivered current sets the burn, not the offered maximum.
        return burn(SOURCE_MV * (long) deliveredMilliamps / 1000, running);
    }

    // Burns enough steam to cover one cycle's output and refill the buffer, at most one cycle's
    // worth of steam, then settles the buffer.
    int burn(long outputMilliwatts, boolean running) {
        int took = 0;
        if (running) {
            // This is one cycle's output in mJ (mW times 5 ticks divided by 20) plus the buffer's
            // free room. Example: 240,000 mW with a full buffer needs 60,000 mJ.
            long neededMj = (outputMilliwatts * CYCLE) / 20 + (energy.capacityMillijoules() - energy.storedMillijoules());
            // The division rounds up, so 60,000 mJ needs 150 mB, which the cap below cuts to 30.
            long want = (neededMj + MJ_PER_MB - 1) / MJ_PER_MB;
            took = steam.take((int) Math.min(want, Math.min(steam.amount(), STEAM_PER_TICK)));
        }
        // The steam's power is spread over the cycle: 30 mB gives 30 × 400 × 20 / 5, which is
        // 48,000 mW. The buffer absorbs or covers the difference from the output.
        energy.settlePower(took * (long) MJ_PER_MB * 20 / CYCLE, outputMilliwatts, CYCLE);
        // This converts mB per cycle to mB per second, so 30 becomes 120.
        used = took * 20 / CYCLE;
        status = status(took, outputMilliwatts, steam.amount());
        return took;
    }

    public static Status status(int took, long outputMilliwatts, int steamLeft) {
        if (took > 0 || outputMilliwatts > 0) return Status.RUNNING;
        return steamLeft == 0 ? Status.NO_STEAM : Status.IDLE;
    }

    /** One cycle of shaft speed: spins up while running, spins down more slowly afterwards. */
    public static int spun(int spin, boolean running) {
        int target = running ? FULL_SPIN : 0;
        // From rest, full spin takes 10 cycles to reach; stopping from full takes 25 cycles.
        return spin < target ? Math.min(target, spin + SPIN_UP) : Math.max(target, spin - SPIN_DOWN);
    }

    private void finish(ServerLevel level, BlockState state) {
        spin = spun(spin, status == Status.RUNNING);
        boolean lit = spin > 0;
        // The block is only rewritten when the lit state actually flips, which avoids block
        // updates every cycle.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
        }
        setChanged();
    }

    public ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
        return steam;
    }

    // — FactoryView —

    @Override
    public BlockEntity blockEntity() {
        return this;
    }

    @Override
    public FactoryLink factoryLink() {
        return link;
    }

    @Override
    public boolean shows(Node node) {
        return node instanceof Turbine;
    }

    @Override
    public boolean wired() {
        return true;
    }

    @Override
    public boolean piped() {
        return true;
    }

    @Override
    public int terminals() {
        return 0b111111;
    }

    @Override
    public Node makeNode(long key, ItemKeys keys, Catalog catalog) {
        // The buffer is passed in milliwatt-ticks (mJ times 20 plus the remainder) so no sub-mJ
        // energy is lost on binding.
        return new Turbine(key).with(steam.amount(), storedMilliwattTicks(), spin);
    }

    @Override
    public void sync() {
        if (!link.bound()) return;
        Turbine node = link.node(Turbine.class);
        // Steam changed locally since the last mirror (for example by pipes) is sent to the sim as
        // a delta before it is overwritten. A shownSteam of -1 means there is no baseline yet, so
        // no delta is sent.
        if (shownSteam >= 0 && steam.amount() != shownSteam) {
            link.act(new Action.Fluid(worldPosition.asLong(), 1, steam.amount() - shownSteam));
        }
        showing = true;
        try {
            // show() fires onChange, which calls setChanged(). The flag stops that call from
            // running sync() recursively.
            steam.show(SteamContent.STEAM.get(), node.steam());
        } finally {
            showing = false;
        }
        shownSteam = node.steam();
        long now = link.now();
        // Only saved values flag a change; the shown-only readings are left out so a
        // delivering tick does not flag a save.
        lastChanged |= energy.storedMillijoules() != node.storedWt() / 20 || spin != node.spin();
        // The sim stores milliwatt-ticks, so whole mJ is the value divided by 20 and the remainder
        // goes back into the buffer.
        energy.setStoredMillijoules(node.storedWt() / 20);
        energy.setRemainders((int) (node.storedWt() % 20), 0);
        // The sim's status index must follow this enum's declaration order.
        status = Status.values()[node.status(now)];
        used = node.used(now);
        deliveredMilliamps = node.shownMilliamps(now);
        deliveredMillivolts = node.shownMillivolts(now);
        deliveredMilliwatts = node.shownMilliwatts(now);
        spin = node.spin();
        // A net not ticked within the last cycle is treated as absent, so its stale cable limit
        // shows as 0.
        WireNet net = link.site() != null && link.site().power() instanceof WireNet w && now - w.lastTick() <= CYCLE
                ? w : null;
        var helped = net != null && net.lastOwner() != worldPosition.asLong()
                ? net.lastHelped(worldPosition.asLong()) : null;
        cableLimitMilliamps = net == null ? 0
                : net.lastOwner() == worldPosition.asLong() ? net.shownCableLimitMa()
                : helped != null ? helped.shown().cableLimitMa() : 0;
    }

    @Override
    public void show() {
        // This does nothing on the client or once removed.
        if (!(level instanceof ServerLevel server) || isRemoved()) return;
        boolean lit = spin > 0;
        // Push what sync() drew since the last push; a tick that changed nothing stores nothing.
        boolean changed = lastChanged;
        lastChanged = false;
        if (getBlockState().hasProperty(AbstractFurnaceBlock.LIT)
                && getBlockState().getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, getBlockState().setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
            changed = true;
        }
        // Only the network's owner, solved on the previous tick, marks its wires live.
        if (link.site() != null && link.site().power() instanceof WireNet net
                && net.lastOwner() == worldPosition.asLong() && net.lastTick() == link.now() - 1) {
            List<BlockPos> wires = new ArrayList<>(net.wires().size());
            for (WireNet.Wire w : net.wires()) wires.add(BlockPos.of(w.pos()));
            if (deliveredMilliamps > 0 && !wires.isEmpty()) {
                ElectricityRuntime.markLive(server, worldPosition, wires, deliveredMillivolts, deliveredMilliamps);
            }
            ElectricityRuntime.sustainWireBackup(server, wires);
        }
        if (changed) setChanged();
    }

    @Override
    public void unbound() {
        // This clears the baseline so the next binding does not send a steam delta against the old
        // sim.
        shownSteam = -1;
    }

    @Override
    public void onLoad() { super.onLoad(); link.load(); }
    @Override
    public void onChunkUnloaded() { super.onChunkUnloaded(); link.chunkUnloaded(); }
    @Override
    public void clearRemoved() { super.clearRemoved(); link.cleared(); }

    @Override
    public void setChanged() {
        super.setChanged();
        // steam.show() inside sync() flags a change; the showing flag keeps that from re-entering sync().
        if (link.bound() && !link.pulling() && !showing) sync();
    }

    // — MachinePowerInfo —

    @Override
    public int supplyMillivolts() { return deliveredMillivolts; }

    @Override
    public int currentMilliamps() { return deliveredMilliamps; }

    @Override
    public long powerMilliwatts() { return deliveredMilliwatts; }

    @Override
    public long storedMillijoules() { return energy.storedMillijoules(); }

    @Override
    public long capacityMillijoules() { return energy.capacityMillijoules(); }

    @Override
    public String powerStatus() {
        return status.name().toLowerCase();
    }

    public int cableLimitMilliamps() { return cableLimitMilliamps; }

    long storedMilliwattTicks() {
        return energy.storedMillijoules() * 20 + energy.incomingRemainder();
    }

    /** Overwrites the buffer; a bound sim node is told the new value. */
    void setStoredMillijoules(long millijoules) {
        energy.setStoredMillijoules(millijoules);
        if (link.bound()) {
            // The sim takes milliwatt-ticks, hence the ×20. It reads back the clamped value the
            // buffer kept, and sync() then mirrors it straight away.
            link.act(new Action.SetStored(worldPosition.asLong(), energy.storedMillijoules() * 20));
            sync();
        }
    }

    // — Device —

    @Override
    public DeviceInfo info() {
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel sl ? NetworkNames.getOr(sl, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "steam_turbine", label);
    }

    @Override
    public String rename(String name) {
        if (!(level instanceof ServerLevel sl)) throw new DeviceException("the turbine is not in a world");
        String set = NetworkNames.set(sl, worldPosition, name);
        // If the name set returns null, the current label is reported instead.
        return set == null ? info().label() : set;
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(OpSpec.of("status", "{status, watts, steam_mb, steam_mb_per_s, stored_j}: what it is making."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("status", status.name().toLowerCase());
                out.put("watts", deliveredMilliwatts / 1000.0);
                out.put("steam_mb", steam.amount());
                out.put("steam_mb_per_s", used);
                out.put("stored_j", energy.storedMillijoules() / 1000.0);
                yield out;
            }
            // A missing argument renames with an empty string.
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the steam turbine has no operation '" + op + "'");
        };
    }

    // — gui —

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new SteamMenu(SteamContent.TURBINE_MENU.get(), id, data,
                ContainerLevelAccess.create(inv.player.level(), worldPosition));
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Pull the sim's current state in before writing.
        if (link.bound()) sync();
        steam.save(out, "steam");
        out.putLong("energy_mj", energy.storedMillijoules());
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        steam.load(in, "steam");
        // A save without the key loads an empty buffer.
        energy.setStoredMillijoules(in.getLongOr("energy_mj", 0));
        deviceId = DeviceIds.load(in, deviceId);
        link.reloaded();
    }

    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel sl) {
            ElectricityRuntime.clearSourceLoads(sl, worldPosition);
            ElectricityRuntime.clearSourceWires(sl, worldPosition);
        }
        super.setRemoved();
        // The link is told only after the wire and load state has been cleared and the entity
        // marked removed.
        link.removed();
    }
}
