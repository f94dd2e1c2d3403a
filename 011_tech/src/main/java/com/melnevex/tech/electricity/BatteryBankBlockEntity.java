package com.melnevex.tech.electricity;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The battery bank's state, and the device the bus sees.
 *
 * <p>It stores energy, charges from the wire and, every {@link #CYCLE} ticks,
 * scans its wire ({@link #cycle}); when it owns the network it supplies the
 * loads on it from storage. As a {@link Device} it has an id that outlives the
 * block, a {@code status} operation and a rename; {@link #data} mirrors the
 * state for the menu.
 */
public final class BatteryBankBlockEntity extends BlockEntity implements MenuProvider, Device, ElectricStorage,
        MachinePowerInfo {

    /** Nominal voltage. */
    public static final int NOMINAL_MV = 24_000;
    /** Largest charge and discharge currents. */
    public static final int CHARGE_MA = 2_000;
    public static final int DISCHARGE_MA = 4_000;

    /**
     * Capacity in millijoules: 200,000 J.
     */
    public static final long CAPACITY_MJ = 200_000_000L;

    /** Joules per unit of the synced stored and capacity values. */
    public static final int SYNC_JOULES = 10;

    /** Each block re-resolves its source once per this many of its own ticks, staggered by position. */
    static final int CYCLE = 5;

    /** How long a display flow survives without another operation reinforcing it. */
    private static final int FLOW_TICKS = 8;

    public enum Status { CHARGING, SUPPLYING, FULL, IDLE, EMPTY, NO_WIRE }

    /** What the last cycle found on the wire. */
    public enum Link { NONE, SOURCE, BANKS }

    /**
     * Stored energy in millijoules, capped at CAPACITY_MJ.
     */
    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY_MJ);

    // What the display reads, set by each charge or discharge.
    private int flowMillivolts;
    private int flowMilliamps;
    private int chargeWindow; // ticks left showing the last charge
    private int supplyWindow;
    private long flowMilliwatts;

    private Link link = Link.NONE;

    private String deviceId = DeviceIds.fresh();

    /** A mirror, not a second opinion. */
    public final MachineData data = new MachineData()
            .add(() -> status().ordinal())
            .clamped(() -> syncJoules(energy.storedMillijoules()))
            .clamped(() -> syncJoules(BatteryBankBlockEntity.CAPACITY_MJ))
            .clamped(() -> chargeWindow > 0 ? flowMilliwatts / 100 : 0)
            .clamped(() -> supplyWindow > 0 ? flowMilliwatts / 100 : 0)
            .add(() -> link.ordinal());

    public BatteryBankBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) ElectricityContent.BATTERY_BANK_ENTITY.get(), pos, state);
    }

    /** Millijoules to units of {@link #SYNC_JOULES}, rounded to the nearest. */
    private static long syncJoules(long millijoules) {
        // Adds half a unit before dividing: 14,999 mJ gives 1, 15,000 mJ gives 2 (units of 10 J).
        return (millijoules + SYNC_JOULES * 500L) / (SYNC_JOULES * 1000L);
    }

    // ---- Status ------------------------------------------------------------

    public Status status() {
        // A recent charge or discharge outranks the wire and charge-level states.
        if (chargeWindow > 0) return Status.CHARGING;
        if (supplyWindow > 0) return Status.SUPPLYING;
        if (link == Link.NONE) return Status.NO_WIRE;
        if (full()) return Status.FULL;
        return energy.isEmpty() ? Status.EMPTY : Status.IDLE;
    }

    /** As the last cycle found it: which wire (if any) was here. */
    public Link link() {
        return link;
    }

    /** Whether it would take no more charge at the nominal voltage. */
    public boolean full() {
        // Full means no room for even one milliamp over a cycle, not strictly stored equal to
        // capacity.
        return requestedMilliamps(NOMINAL_MV) == 0;
    }

    /** Sets the stored energy and marks the block changed. */
    public void setStoredMillijoules(long millijoules) {
        energy.setStoredMillijoules(millijoules);
        setChanged();
    }

    // ---- Ticking -----------------------------------------------------------

    public void serverTick(ServerLevel level, BlockState state) {
        if (chargeWindow > 0) chargeWindow--;
        if (supplyWindow > 0) supplyWindow--;

        // Spreads banks over the CYCLE ticks by position; floorMod keeps negative positions in 0
        // to CYCLE-1.
        if (level.getGameTime() % CYCLE == Math.floorMod(worldPosition.asLong(), CYCLE)) {
            cycle(level);
        }

        showState(level, state);
    }

    /**
     * Scans the wire and records what it found; when this bank owns the network,
     * it switches the loads off and supplies those that want power.
     */
    private void cycle(ServerLevel level) {
        // Drop what this bank registered last cycle.
        ElectricityRuntime.clearSourceLoads(level, worldPosition);
        ElectricityRuntime.clearSourceWires(level, worldPosition);

        SourceNetwork.Network network = SourceNetwork.scan(level, worldPosition,
                sourceEnabled(), true);
        link = network.wires().isEmpty() ? Link.NONE
                : network.primary().isEmpty() ? Link.BANKS : Link.SOURCE;

        // Only the owning bank drives the loads; others just record the link.
        if (!network.ownedBy(worldPosition)) return;

        // This bank owns the network: record its loads.
        ElectricityRuntime.rememberSourceLoads(level, worldPosition, network.loads().values());
        // Every load starts the cycle unpowered.
        for (ElectricLoad load : network.loads().values()) {
            load.acceptElectricity(ElectricSupply.OFF);
        }

        // Supply the loads that want power at the nominal voltage.
        if (network.hasDemand(NOMINAL_MV)) {
            SourceNetwork.deliver(level, worldPosition, network, NOMINAL_MV, 0);
        }
        ElectricityRuntime.sustainWireBackup(level);
    }

    private void showState(ServerLevel level, BlockState state) {
        int charge = energy.isEmpty() ? 0
                : Math.clamp((energy.storedMillijoules() * 5 + CAPACITY_MJ - 1) / CAPACITY_MJ, 1, 5);
        BatteryBankBlock.Flow flow = chargeWindow > 0 ? BatteryBankBlock.Flow.CHARGING
                : supplyWindow > 0 ? BatteryBankBlock.Flow.SUPPLYING
                : BatteryBankBlock.Flow.IDLE;
        // No writes on the steady state.
        if (state.getValue(BatteryBankBlock.CHARGE) == charge && state.getValue(BatteryBankBlock.FLOW) == flow) return;
        level.setBlock(worldPosition, state.setValue(BatteryBankBlock.CHARGE, charge)
                .setValue(BatteryBankBlock.FLOW, flow), Block.UPDATE_CLIENTS);
    }

    // ---- As a source -------------------------------------------------------

    /** Always the nominal voltage. */
    @Override
    public int sourceMillivolts() {
        return NOMINAL_MV;
    }

    /** As much as the stored energy allows, up to {@link #DISCHARGE_MA}. */
    @Override
    public int maximumMilliamps() {
        return dischargeMilliamps(NOMINAL_MV);
    }

    /** Only while it can give any current. */
    @Override
    public boolean sourceEnabled() {
        return dischargeMilliamps(NOMINAL_MV) > 0;
    }

    /** The current that would empty the store over one cycle at this voltage, capped at {@link #DISCHARGE_MA}. */
    @Override
    public int dischargeMilliamps(int millivolts) {
        if (millivolts <= 0) return 0;
        // Widened to long: the product is past int.
        long affordable = energy.storedMillijoules() * 20L
                * 1000L / (5L * millivolts);
        return (int) Math.clamp(affordable, 0, DISCHARGE_MA);
    }

    /** Draws the supplied power from storage. */
    @Override
    public void discharge(ElectricSupply supply, int ticks) {
        long milliwatts = Math.max(0, supply.milliwatts());
        // Nothing drawn or no time leaves the display and windows untouched.
        if (milliwatts == 0 || ticks <= 0) return;
        // Could not cover it all: spend what is left.
        if (!energy.consumePower(milliwatts, ticks)) energy.setStoredMillijoules(0);
        flow(supply, milliwatts);
        chargeWindow = 0;
        supplyWindow = FLOW_TICKS;
    }

    // ---- As a sink ---------------------------------------------------------

    @Override
    public int requestedMilliamps(int sourceMillivolts) {
        // The current that would fill the room left over one cycle (see dischargeMilliamps).
        long room = CAPACITY_MJ - energy.storedMillijoules();
        if (room <= 0) return 0;
        // Same cycle arithmetic as discharge; max(1, ...) avoids dividing by zero on a dead
        // source.
        long fits = room * 20L * 1000L / (5L * Math.max(1, sourceMillivolts));
        return (int) Math.min(CHARGE_MA, fits);
    }

    /** The resistance that draws the requested current at the nominal voltage. */
    @Override
    public int resistanceMilliohms() {
        int ma = requestedMilliamps(NOMINAL_MV);
        // R = V/I: 24,000 mV over 2,000 mA gives 12,000 milliohms. Zero means it draws nothing.
        return ma <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, NOMINAL_MV * 1000L / ma);
    }

    /** Banks the delivered power over a cycle. */
    @Override
    public void acceptElectricity(ElectricSupply supply) {
        if (supply.milliwatts() <= 0 || supply.milliamps() <= 0) return;
        // Power is banked as spread over one CYCLE of ticks.
        energy.receivePower(supply.milliwatts(), CYCLE);
        flow(supply, supply.milliwatts());
        // Charging and supplying exclude each other; the latest operation sets which window runs.
        supplyWindow = 0;
        chargeWindow = FLOW_TICKS;
    }

    /** What one operation moved, for whoever is asking. */
    private void flow(ElectricSupply supply, long milliwatts) {
        flowMillivolts = supply.millivolts();
        flowMilliamps = supply.milliamps();
        flowMilliwatts = milliwatts;
        setChanged();
    }

    /** Whether a charge or discharge is still showing. */
    private boolean flowing() {
        return chargeWindow > 0 || supplyWindow > 0;
    }

    // ---- What the display shows -----------------------------------------

    @Override
    public int supplyMillivolts() {
        // The flow readings drop to zero once FLOW_TICKS pass with no new operation.
        return flowing() ? flowMillivolts : 0;
    }

    @Override
    public int currentMilliamps() {
        return flowing() ? flowMilliamps : 0;
    }

    @Override
    public long powerMilliwatts() {
        return flowing() ? flowMilliwatts : 0;
    }

    // ---- Storage -----------------------------------------------------------

    @Override
    public long storedMillijoules() {
        return energy.storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return CAPACITY_MJ;
    }

    // ---- The device --------------------------------------------------------

    /** The status name, lower case. */
    @Override
    public String powerStatus() {
        return status().name().toLowerCase(Locale.ROOT);
    }

    @Override
    public DeviceInfo info() {
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "battery_bank", label);
    }

    @Override
    public String rename(String requested) {
        if (level instanceof ServerLevel server) {
            String set = NetworkNames.set(server, worldPosition, requested);
            // A refused name falls back to the current label.
            return set == null ? info().label() : set;
        }
        throw new DeviceException("the battery bank is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(OpSpec.of("status",
                "{status, stored_j, capacity_j, percent, watts_in, watts_out, wire}: its charge and what it is doing."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("status", powerStatus());
                out.put("stored_j", energy.storedMillijoules() / 1000.0);
                out.put("capacity_j", CAPACITY_MJ / 1000.0);
                // Floored to a tenth of a percent.
                out.put("percent", Math.floor(energy.storedMillijoules() * 1000.0 / CAPACITY_MJ) / 10.0);
                out.put("watts_in", chargeWindow > 0 ? flowMilliwatts / 1000.0 : 0.0);
                out.put("watts_out", supplyWindow > 0 ? flowMilliwatts / 1000.0 : 0.0);
                out.put("wire", link.name().toLowerCase(Locale.ROOT));
                yield out;
            }
            // With no argument the rename gets an empty string.
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the battery bank has no operation '" + op + "'");
        };
    }

    // ---- Menu --------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new BatteryBankMenu(id, data, ContainerLevelAccess.create(inv.player.level(), worldPosition));
    }

    // ---- Persistence -------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putLong("energy_mj", energy.storedMillijoules());
        // The incoming remainder is saved so fractional charge is not lost across reloads; the
        // outgoing one restarts at zero.
        output.putInt("energy_in_remainder", energy.incomingRemainder());
        DeviceIds.save(output, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        energy.setStoredMillijoules(input.getLongOr("energy_mj", 0L));
        energy.setRemainders(input.getIntOr("energy_in_remainder", 0), 0);
        deviceId = DeviceIds.load(input, deviceId);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        long stored = energy.storedMillijoules(); // an empty bank carries no component
        // The item's energy only travels on the component; the tag copies are stripped in
        // removeComponentsFromTag.
        if (stored > 0) components.set(ElectricityContent.STORED_ENERGY.get(), stored);
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        Long stored = components.get(ElectricityContent.STORED_ENERGY.get());
        if (stored != null) energy.setStoredMillijoules(stored);
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        output.discard("energy_mj");
        output.discard("energy_in_remainder");
    }

    @Override
    public void setRemoved() {
        // Release what this bank registered on the wire.
        if (level instanceof ServerLevel server) {
            // Leaves no stale registrations on the wire once the bank is gone.
            ElectricityRuntime.clearSourceLoads(server, worldPosition);
            ElectricityRuntime.clearSourceWires(server, worldPosition);
        }
        super.setRemoved();
    }
}
