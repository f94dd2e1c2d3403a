package com.melnevex.tech.electricity;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.DeviceWatch;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.sim.Action;
import com.melnevex.tech.sim.Bank;
import com.melnevex.tech.sim.Catalog;
import com.melnevex.tech.sim.ItemKeys;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.Site;
import com.melnevex.tech.sim.WireNet;
import com.melnevex.tech.sim.world.FactoryLink;
import com.melnevex.tech.sim.world.FactoryView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The battery bank's block entity: an energy buffer that charges from and
 * discharges into its wire network, either by its own network cycle or, when
 * bound, through a factory-hosted {@link Bank} node. It is also a bus device
 * reporting its charge and status.
 */
public final class BatteryBankBlockEntity extends BlockEntity
        implements MenuProvider, Device, ElectricStorage, MachinePowerInfo, FactoryView, DeviceWatch.Source {
    /** Nominal bank voltage. */
    public static final int NOMINAL_MV = 24_000;
    /** Maximum charge current. */
    public static final int CHARGE_MA = 2_000;
    /** Maximum discharge current. */
    public static final int DISCHARGE_MA = 4_000;
    /** Capacity in millijoules (200 kJ). */
    public static final long CAPACITY_MJ = 200_000_000L;

    /** Unit of the synced energy values, in joules. */
    public static final int SYNC_JOULES = 10;
    // Network cycles run every 5 ticks, staggered by position.
    static final int CYCLE = 5;
    /**
     * Length of the charging or supplying window after each flow event, in ticks; it outlasts one
     * CYCLE so the status holds steady between network cycles.
     */
    private static final int FLOW_TICKS = 8;

    /**
     * Checked in declaration order by status(): an active flow window wins over wiring, fullness
     * and emptiness. The ordinal is synced to the menu and packed into watch(), so the order must
     * not change.
     */
    public enum Status {
        CHARGING,
        SUPPLYING,
        FULL,
        IDLE,
        EMPTY,
        NO_WIRE
    }

    /**
     * How this bank is wired into its network: {@link #SOURCE} when the network
     * has a primary source, {@link #BANKS} when only banks carry it.
     */
    public enum Link {
        /**
         * The ordinal is synced to the menu and packed into watch(), so the order must not change.
         */
        NONE,
        SOURCE,
        BANKS
    }

    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY_MJ);
    private int flowMillivolts;
    private int flowMilliamps;
    // Ticks left in which the bank is shown charging or supplying.
    private int chargeWindow;
    private int supplyWindow;
    private long flowMilliwatts;
    private Link link = Link.NONE;
    private String deviceId = DeviceIds.fresh();

    // Binding to a factory-hosted Bank node; while bound, the node holds the charge.
    private final FactoryLink factory = new FactoryLink(this);

    private final DeviceWatch.Signal signal = new DeviceWatch.Signal();
    /**
     * Long.MIN_VALUE marks "never watched" so the first watch() records a baseline without
     * signalling.
     */
    private long watched = Long.MIN_VALUE;

    BatteryBankEnergy energyHandler;
    public final MachineData data = new MachineData()
            .add(() -> status().ordinal())
            // Energy is synced in whole 10 J units, rounded to the nearest unit.
            .clamped(() -> syncJoules(energy.storedMillijoules()))
            .clamped(() -> syncJoules(CAPACITY_MJ))
            .clamped(() -> chargeWindow > 0 ? flowMilliwatts / 100L : 0L)
            .clamped(() -> supplyWindow > 0 ? flowMilliwatts / 100L : 0L)
            .add(() -> link.ordinal());

    public BatteryBankBlockEntity(BlockPos pos, BlockState state) {
        super(ElectricityContent.BATTERY_BANK_ENTITY.get(), pos, state);
    }

    /**
     * Rounds millijoules to the nearest 10 J unit: 14_999 mJ gives 1 and 15_000 mJ gives 2.
     */
    private static long syncJoules(long millijoules) {
        return (millijoules + 5_000L) / 10_000L;
    }

    /** Derived from the flow windows and the last network scan. */
    public Status status() {
        if (chargeWindow > 0) return Status.CHARGING;
        if (supplyWindow > 0) return Status.SUPPLYING;
        if (link == Link.NONE) return Status.NO_WIRE;
        if (full()) return Status.FULL;
        return energy.isEmpty() ? Status.EMPTY : Status.IDLE;
    }

    /** This bank's wiring, as of the last cycle; rides the sync data. */
    public Link link() {
        return link;
    }

    public boolean full() {
        // Full means less room than one milliamp's worth of charge at nominal voltage over a
        // cycle, not exactly CAPACITY_MJ.
        return requestedMilliamps(NOMINAL_MV) == 0;
    }

    /**
     * Sets the stored charge, through the factory when bound, and marks the
     * entity dirty.
     */
    public void setStoredMillijoules(long millijoules) {
        if (factory.bound()) {
            // Factory charge is in Wt, 20 per mJ.
            factory.act(new Action.SetStored(worldPosition.asLong(), Math.clamp(millijoules, 0L, CAPACITY_MJ) * 20L));
            // Pulls the node's value straight back so the local buffer and the flow windows mirror
            // the factory at once.
            sync();
        } else {
            energy.setStoredMillijoules(millijoules);
        }
        setChanged();
    }

    /**
     * One server tick: count the flow windows down, run the network cycle on
     * this bank's staggered tick, and update the blockstate and watchers.
     */
    public void serverTick(ServerLevel level, BlockState state) {
        // While bound, the factory node runs the flow and sync() and show() update this entity, so
        // the local cycle must not run as well.
        if (factory.bound()) return;
        if (chargeWindow > 0) chargeWindow--;
        if (supplyWindow > 0) supplyWindow--;
        // Staggers cycles by position: asLong() may be negative, and floorMod keeps the phase in
        // 0..CYCLE-1.
        if (level.getGameTime() % CYCLE == Math.floorMod(worldPosition.asLong(), CYCLE)) cycle(level);
        showState(level, state);
        watch();
    }

    /** One source cycle: scan the network, deliver to its loads if they demand power,
     *  then sustain the wires. */
    private void cycle(ServerLevel level) {
        // Clears the previous cycle's loads and wires before rescanning, so stale ones are not
        // kept live.
        ElectricityRuntime.clearSourceLoads(level, worldPosition);
        ElectricityRuntime.clearSourceWires(level, worldPosition);
        SourceNetwork.Network network = SourceNetwork.scan(level, worldPosition, sourceEnabled(), true);
        // Set before the ownership check, so a bank that does not own the network still reports
        // its wiring.
        link = network.wires().isEmpty()
                ? Link.NONE
                : network.primary().isEmpty() ? Link.BANKS : Link.SOURCE;
        // Only the owning bank delivers, so a network with several banks is driven once per cycle.
        if (!network.ownedBy(worldPosition)) return;
        ElectricityRuntime.rememberSourceLoads(level, worldPosition, network.loads().values());
        // Every remembered load is first switched off; only deliver() turns back on those it
        // actually feeds.
        for (ElectricLoad load : network.loads().values()) load.acceptElectricity(ElectricSupply.OFF);
        if (network.hasDemand(NOMINAL_MV)) SourceNetwork.deliver(level, worldPosition, network, NOMINAL_MV, 0);
        ElectricityRuntime.sustainWireBackup(level, network.wires());
    }

    /**
     * Shows the charge level (0 to 5) and the charging/supplying flow in the
     * blockstate, writing only when either changes.
     */
    private void showState(ServerLevel level, BlockState state) {
        // Ceiling of a fifth of capacity, clamped to 1..5 whenever any charge is stored. For
        // example, 1 mJ gives 1, 40_000_000 mJ gives 1 and 40_000_001 mJ gives 2.
        int charge = energy.isEmpty()
                ? 0
                : Math.clamp((energy.storedMillijoules() * CYCLE + CAPACITY_MJ - 1) / CAPACITY_MJ, 1, CYCLE);
        BatteryBankBlock.Flow flow = chargeWindow > 0
                ? BatteryBankBlock.Flow.CHARGING
                : supplyWindow > 0 ? BatteryBankBlock.Flow.SUPPLYING : BatteryBankBlock.Flow.IDLE;
        // Guards against a blockstate that lacks the CHARGE property, so getValue() and setValue()
        // are never called on it.
        if (!state.hasProperty(BatteryBankBlock.CHARGE)) return;
        if (state.getValue(BatteryBankBlock.CHARGE) != charge || state.getValue(BatteryBankBlock.FLOW) != flow) {
            level.setBlock(
                    worldPosition,
                    state.setValue(BatteryBankBlock.CHARGE, charge).setValue(BatteryBankBlock.FLOW, flow),
                    Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public int sourceMillivolts() {
        return NOMINAL_MV;
    }

    @Override
    public int maximumMilliamps() {
        return dischargeMilliamps(NOMINAL_MV);
    }

    /** True while the bank has charge to discharge. */
    @Override
    public boolean sourceEnabled() {
        return dischargeMilliamps(NOMINAL_MV) > 0;
    }

    // Discharge current the stored energy can sustain, up to DISCHARGE_MA.
    @Override
    public int dischargeMilliamps(int millivolts) {
        if (millivolts <= 0) return 0;
        // Current whose draw over one cycle the store can still pay, with 20 per mJ: 1_000_000 mJ
        // at 24_000 mV gives 20e9/120_000, about 166_666 mA, capped at 4_000 mA.
        long affordable = energy.storedMillijoules() * 20L * 1000L / (CYCLE * (long) millivolts);
        return (int) Math.clamp(affordable, 0L, (long) DISCHARGE_MA);
    }

    @Override
    public void discharge(ElectricSupply supply, int ticks) {
        if (factory.bound()) return;
        long milliwatts = Math.max(0L, supply.milliwatts());
        if (milliwatts == 0L || ticks <= 0) return;
        // A draw larger than the store empties it instead of failing, so the supply is still
        // counted as delivered.
        if (!energy.consumePower(milliwatts, ticks)) energy.setStoredMillijoules(0L);
        flow(supply, milliwatts);
        // Charging and supplying exclude each other, so each flow event resets the opposite
        // window.
        chargeWindow = 0;
        supplyWindow = FLOW_TICKS;
    }

    // Charge current that still fits in the remaining room, up to CHARGE_MA.
    @Override
    public int requestedMilliamps(int sourceMillivolts) {
        long room = CAPACITY_MJ - energy.storedMillijoules();
        if (room <= 0L) return 0;
        // Mirrors dischargeMilliamps over the remaining room. A zero or negative voltage is
        // treated as 1 mV to avoid dividing by zero.
        long fits = room * 20L * 1000L / ((long) CYCLE * Math.max(1, sourceMillivolts));
        return (int) Math.min((long) CHARGE_MA, fits);
    }

    /** Nominal voltage over the requested current, capped; zero when nothing is requested. */
    @Override
    public int resistanceMilliohms() {
        int ma = requestedMilliamps(NOMINAL_MV);
        // 24_000 mV at 2_000 mA gives 12_000 mΩ. A tiny request could overflow an int, so the
        // value is capped at Integer.MAX_VALUE.
        return ma <= 0 ? 0 : (int) Math.min((long) Integer.MAX_VALUE, (long) NOMINAL_MV * 1000L / ma);
    }

    @Override
    public void acceptElectricity(ElectricSupply supply) {
        if (factory.bound()) return;
        if (supply.milliwatts() <= 0L || supply.milliamps() <= 0) return;
        // The supply is taken as lasting a whole cycle, because acceptElectricity is called once
        // per CYCLE.
        energy.receivePower(supply.milliwatts(), CYCLE);
        flow(supply, supply.milliwatts());
        supplyWindow = 0;
        chargeWindow = FLOW_TICKS;
    }

    private void flow(ElectricSupply supply, long milliwatts) {
        flowMillivolts = supply.millivolts();
        flowMilliamps = supply.milliamps();
        flowMilliwatts = milliwatts;
        setChanged();
    }

    @Override
    public BlockEntity blockEntity() {
        return this;
    }

    @Override
    public FactoryLink factoryLink() {
        return factory;
    }

    @Override
    public boolean shows(Node node) {
        return node instanceof Bank;
    }

    @Override
    public boolean wired() {
        return true;
    }

    // All six faces accept a wire.
    private static final int ALL_PORTS = 0x3f;

    @Override
    public int terminals() {
        return ALL_PORTS;
    }

    @Override
    public Node makeNode(long key, ItemKeys keys, Catalog catalog) {
        // The node holds the charge in Wt, 20 per mJ, plus the sub-mJ incoming remainder, so no
        // charge is lost when the bank binds.
        return new Bank(key).chargedWt(energy.storedMillijoules() * 20L + energy.incomingRemainder());
    }

    @Override
    public void sync() {
        if (!factory.bound()) return;
        Bank node = factory.node(Bank.class);
        // Splits Wt back into whole mJ and a remainder; 41 Wt gives 2 mJ with a remainder of 1.
        energy.setStoredMillijoules(node.storedWt() / 20L);
        energy.setRemainders((int) (node.storedWt() % 20L), 0);
        // Re-window the charge/supply phases off the node's own flow tick.
        long now = factory.now();
        // Window left after the node's last flow tick: a flow one tick before now leaves the full
        // 8 ticks, and one 9 ticks before leaves 0.
        int left = node.flowing(now) ? Math.clamp(FLOW_TICKS - (now - 1L - node.flowTick()), 0, FLOW_TICKS) : 0;
        chargeWindow = node.charging() ? left : 0;
        supplyWindow = node.charging() ? 0 : left;
        flowMillivolts = node.flowMillivolts();
        flowMilliamps = node.flowMilliamps();
        flowMilliwatts = node.flowMilliwatts();
        Site site = Objects.requireNonNull(factory.site());
        WireNet net = site.power() instanceof WireNet w ? w : null;
        boolean running = WireNet.sourceRunning(site);
        link = net == null || net.wires().isEmpty() ? Link.NONE : running ? Link.SOURCE : Link.BANKS;
    }

    @Override
    public void show() {
        if (!(level instanceof ServerLevel server) || isRemoved()) return;
        showState(server, getBlockState());
        // Re-show the wires this bank drove in the factory's last tick.
        if (factory.site() != null
                && factory.site().power() instanceof WireNet net
                && net.lastOwner() == worldPosition.asLong()
                && net.lastTick() == factory.now() - 1L) {
            List<BlockPos> wires = new ArrayList<>(net.wires().size());
            for (WireNet.Wire w : net.wires()) wires.add(BlockPos.of(w.pos()));
            if (net.shownMilliamps() > 0 && !wires.isEmpty())
                ElectricityRuntime.markLive(
                        server, worldPosition, wires, net.shownMillivolts(), net.shownMilliamps());
            ElectricityRuntime.sustainWireBackup(server, wires);
        }
        watch();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        factory.load();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        factory.chunkUnloaded();
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        factory.cleared();
    }

    private boolean flowing() {
        return chargeWindow > 0 || supplyWindow > 0;
    }

    @Override
    public int supplyMillivolts() {
        return flowing() ? flowMillivolts : 0;
    }

    @Override
    public int currentMilliamps() {
        return flowing() ? flowMilliamps : 0;
    }

    @Override
    public long powerMilliwatts() {
        return flowing() ? flowMilliwatts : 0L;
    }

    @Override
    public long storedMillijoules() {
        return energy.storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return CAPACITY_MJ;
    }

    @Override
    public String powerStatus() {
        return status().name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Watchers are signalled only when the status, the link or the whole
     * percent of charge changes, and on rename.
     */
    @Override
    public DeviceWatch.Signal signal() {
        return signal;
    }

    private void watch() {
        // Packs the status in bits 40 and up, the link in bits 32 to 39 and the whole percent
        // below, so one comparison catches a change in any of them.
        long now = ((long) status().ordinal() << 40)
                | ((long) link.ordinal() << 32)
                | energy.storedMillijoules() * 100L / CAPACITY_MJ;
        if (now != watched) {
            boolean first = watched == Long.MIN_VALUE;
            watched = now;
            if (!first) signal.changed();
        }
    }

    @Override
    public DeviceInfo info() {
        String fallback = net.minecraft.network.chat.Component.translatable(getBlockState()
                        .getBlock()
                        .getDescriptionId())
                .getString();
        String label =
                level instanceof ServerLevel server ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "battery_bank", label);
    }

    @Override
    public String rename(String name) {
        if (!(level instanceof ServerLevel server))
            throw new DeviceException("the battery bank is not in a world");
        String set = NetworkNames.set(server, worldPosition, name);
        signal.changed();
        return set == null ? info().label() : set;
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(OpSpec.of(
                "status", "{status, stored_j, capacity_j, percent, watts_in, watts_out, wire}: its charge and what it is doing."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", powerStatus());
                m.put("stored_j", energy.storedMillijoules() / 1_000.0);
                m.put("capacity_j", CAPACITY_MJ / 1_000.0);
                m.put("percent", Math.floor(energy.storedMillijoules() * 1_000.0 / CAPACITY_MJ) / 10.0);
                m.put("watts_in", chargeWindow > 0 ? flowMilliwatts / 1_000.0 : 0.0);
                m.put("watts_out", supplyWindow > 0 ? flowMilliwatts / 1_000.0 : 0.0);
                m.put("wire", link.name().toLowerCase(java.util.Locale.ROOT));
                yield m;
            }
            // With no arguments, the rename is passed an empty name.
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the battery bank has no operation '" + op + "'");
        };
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new BatteryBankMenu(id, data, ContainerLevelAccess.create(inv.player.level(), worldPosition));
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // A bound bank's charge lives in the factory: pull the node's value in first.
        if (factory.bound()) sync();
        out.putLong("energy_mj", energy.storedMillijoules());
        out.putInt("energy_in_remainder", energy.incomingRemainder());
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        energy.setStoredMillijoules(in.getLongOr("energy_mj", 0L));
        energy.setRemainders(in.getIntOr("energy_in_remainder", 0), 0);
        deviceId = DeviceIds.load(in, deviceId);
        factory.reloaded();
    }

    // The stored charge travels with the dropped item as a data component.
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        long stored = energy.storedMillijoules();
        // An empty bank adds no component, so empty dropped items stay plain.
        if (stored > 0L) components.set(ElectricityContent.STORED_ENERGY.get(), stored);
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        Long stored = components.get(ElectricityContent.STORED_ENERGY.get());
        // Goes through setStoredMillijoules, so a bound bank forwards the value to its factory
        // node.
        if (stored != null) setStoredMillijoules(stored);
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // The charge is already carried by the STORED_ENERGY component, so the raw keys are
        // dropped from the item's tag.
        output.discard("energy_mj");
        output.discard("energy_in_remainder");
    }

    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel server) {
            // Releases the loads and wires this bank drove, so nothing stays live after it is
            // removed.
            ElectricityRuntime.clearSourceLoads(server, worldPosition);
            ElectricityRuntime.clearSourceWires(server, worldPosition);
        }
        super.setRemoved();
        factory.removed();
    }
}
