/*
 * Turns stored steam into electricity and feeds it to the electric network, once every five ticks,
 * staggered by block position. Each working cycle in serverTick follows the same order. It clears
 * and rescans the source network and stops with status WAITING if another source owns it. It then
 * turns every load off, delivers current, and calls burn, which takes only the steam that cycle's
 * output and the free buffer space need and charges the energy buffer. finish then eases the rotor
 * speed and the LIT block state. The values it reports through the reporting getters, the bus
 * "status" call and the menu's eight data values all come from fields that serverTick refreshes.
 */
package com.melnevex.tech.steam;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSource;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.ElectricityRuntime;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.electricity.SourceNetwork;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.Reach;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

/**
 * The steam turbine: it takes in steam, keeps a small energy buffer, and acts
 * as a source on the electric network it is wired to.
 */
public final class SteamTurbineBlockEntity extends BlockEntity
        implements MenuProvider, Device, ElectricSource, MachinePowerInfo, SteamMachineBlock.Machine {

    /** Source voltage, in millivolts. */
    public static final int SOURCE_MV = 24000;
    /** Ceiling output current. */
    public static final int SOURCE_MAX_MA = 10_000;
    /** Steam the turbine takes per tick when it is running at full draw. */
    public static final int STEAM_PER_TICK = 30;
    /** Energy a millibucket of steam carries, in millijoules. */
    public static final int MJ_PER_MB = 400;
    /**
     * Millibuckets; at most STEAM_PER_TICK * CYCLE = 150 leaves the tank per cycle.
     */
    public static final int STEAM_CAPACITY = 4000;
    /**
     * A full buffer alone sustains 48,000 * 20,000 / 120,000 = 8,000 mA, below SOURCE_MAX_MA.
     */
    public static final long ENERGY_CAPACITY_MJ = 48_000L;

    /** Ticks per cycle; the turbine works once per cycle, staggered by position. */
    static final int CYCLE = 5;

    /**
     * RUNNING means steam was taken or power delivered this cycle. WAITING means another source
     * owns the network. NO_STEAM and IDLE split the remaining cases by whether the tank is empty.
     */
    public enum Status { RUNNING, IDLE, NO_STEAM, WAITING }

    /**
     * Accepts only the steam source fluid, and marks the entity changed whenever the tank changes.
     */
    private final SteamTank steam = new SteamTank(STEAM_CAPACITY,
            f -> f.isSame(SteamContent.STEAM.get()), true, false, this::setChanged);
    private final EnergyBuffer energy = new EnergyBuffer(ENERGY_CAPACITY_MJ);

    /**
     * The delivered figures and used are reset at the start of every working cycle, so they
     * describe only the last cycle.
     */
    private int deliveredMilliamps;
    private int deliveredMillivolts;
    /**
     * Steam use in millibuckets per second, derived from the amount taken per cycle.
     */
    private int used;
    /**
     * Rotor speed from 0 to 100, eased by finish().
     */
    private int spin;
    private long deliveredMilliwatts;
    private Status status = Status.NO_STEAM;
    /** Setup bits for the panel: a boiler reachable by pipe, and power going out. */
    private int setup;

    /**
     * Replaced by the saved id when the entity loads.
     */
    private String deviceId = DeviceIds.fresh();

    /**
     * Eight values in this order: status ordinal, power in tenths of a watt (mW / 100), stored and
     * capacity in joules, steam mB, used, spin, setup. The client-side menu allocates
     * SteamMenu.TURBINE_DATA = 8 slots, so the count and order must match the panel.
     */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .clamped(() -> deliveredMilliwatts / 100L)
            .clamped(() -> energy.storedMillijoules() / 1000L)
            .clamped(() -> energy.capacityMillijoules() / 1000L)
            .add(steam::amount).add(() -> used).add(() -> spin).add(() -> setup);

    public SteamTurbineBlockEntity(BlockPos pos, BlockState state) {
        super(SteamContent.TURBINE_ENTITY.get(), pos, state);
    }

    public SteamTank steam() { return steam; }

    public Status status() { return status; }

    // ---------------------------------------------------------------------
    // electricity
    // ---------------------------------------------------------------------

    @Override
    public int sourceMillivolts() {
        return SOURCE_MV;
    }

    /**
     * Full current while there is steam; otherwise as much current as the
     * stored energy can sustain for one cycle.
     */
    @Override
    public int maximumMilliamps() {
        // Any steam at all promises the full ceiling, even if there is less steam than one cycle
        // at full draw needs.
        if (steam.amount() > 0) return SOURCE_MAX_MA;
        // Solves mJ = mV * mA * CYCLE / (1000 * 20) for mA, where 120,000 stands for SOURCE_MV *
        // CYCLE and has to follow those constants. Example: 12,000 mJ stored gives 12,000 * 20,000
        // / 120,000 = 2,000 mA.
        long affordable = energy.storedMillijoules() * 20 * 1000 / 120_000L;
        return (int) Math.clamp(affordable, 0, SOURCE_MAX_MA);
    }

    @Override
    public boolean sourceEnabled() {
        // A turbine with an empty tank can still feed the network from its buffer until the buffer
        // runs dry.
        return steam.amount() > 0 || !energy.isEmpty();
    }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        // floorMod keeps the offset in 0..4 even for negative packed positions, so each turbine
        // works on exactly one tick in five and neighbours spread across different ticks.
        if (level.getGameTime() % CYCLE != Math.floorMod(worldPosition.asLong(), CYCLE)) return;

        // Uses last cycle's delivered power for the "power going out", since it is read before
        // being reset below.
        setup = Reach.bits(Reach.any(Reach.byPipe(level, worldPosition), BoilerBlockEntity.class),
                deliveredMilliwatts > 0);
        // Old loads and wires are cleared before the scan, so a network that has shrunk or been
        // rewired doesn't keep stale entries.
        ElectricityRuntime.clearSourceLoads(level, worldPosition);
        ElectricityRuntime.clearSourceWires(level, worldPosition);
        SourceNetwork.Network network = SourceNetwork.scan(level, worldPosition, sourceEnabled());

        deliveredMillivolts = 0;
        deliveredMilliamps = 0;
        deliveredMilliwatts = 0;
        used = 0;

        // Another source controls this network, so this turbine delivers nothing and spends no
        // steam. It still runs finish so the rotor spins down.
        if (!network.ownedBy(worldPosition)) {
            status = Status.WAITING;
            finish(level, state);
            return;
        }

        ElectricityRuntime.rememberSourceLoads(level, worldPosition, network.loads().values());
        // Each load is reset to OFF first, so a load stays unpowered this cycle unless the
        // delivery below supplies it.
        for (ElectricLoad load : network.loads().values()) load.acceptElectricity(ElectricSupply.OFF);

        // Steam is spent only when something is drawing or the buffer has room.
        boolean hasDemand = network.hasDemand(SOURCE_MV);
        // With no demand and a full buffer the turbine doesn't run, which keeps the steam in the
        // tank.
        boolean willRun = steam.amount() > 0 && (hasDemand || !energy.isFull());

        // Delivers from steam at the full ceiling, or from the buffer alone at the current the
        // stored energy can sustain.
        if (hasDemand && (willRun || !energy.isEmpty())) {
            SourceNetwork.Delivered d = SourceNetwork.deliver(level, worldPosition, network,
                    SOURCE_MV, willRun ? SOURCE_MAX_MA : maximumMilliamps());
            deliveredMilliamps = d.milliamps();
            deliveredMillivolts = d.millivolts();
            deliveredMilliwatts = d.milliwatts();
        }
        ElectricityRuntime.sustainWireBackup(level);
        // Converts the delivered current to milliwatts at the nominal source voltage. Example:
        // 10,000 mA gives 24,000 * 10,000 / 1000 = 240,000 mW.
        burn(SOURCE_MV * (long) deliveredMilliamps / 1000L, willRun);
        finish(level, state);
    }

    /**
     * Draws the steam this cycle's output and the free buffer space need,
     * settles the energy buffer, and updates the status.
     *
     * @param running true if the turbine may take steam this cycle
     * @return millibuckets of steam drawn this cycle
     */
    int burn(long outputMilliwatts, boolean running) {
        // Stays 0 when not running, so the buffer alone pays for any output in settlePower.
        int took = 0;
        if (running) {
            // Only take what the output and the room left in the buffer can use.
            long neededMj = (outputMilliwatts * CYCLE) / 20
                    + (energy.capacityMillijoules() - energy.storedMillijoules());
            // Rounds up to whole millibuckets. Example: 240,000 mW over 5 ticks needs 60,000 mJ,
            // and with a full buffer that is ceil(60,000 / 400) = 150 mB, exactly the per-cycle
            // cap.
            long want = (neededMj + MJ_PER_MB - 1) / MJ_PER_MB;
            // The cap keeps the cast to int in range, and take never asks for more than the tank
            // holds.
            took = steam.take((int) Math.min(want, Math.min(steam.amount(), STEAM_PER_TICK * CYCLE)));
        }
        // Steam power in milliwatts over the cycle: 150 mB * 400 * 20 / 5 = 240,000 mW, which
        // exactly matches the full output from the example above.
        energy.settlePower(took * (long) MJ_PER_MB * 20 / CYCLE, outputMilliwatts, CYCLE);
        // Per-second rate: 150 mB per 5-tick cycle reads as 600 mB/s.
        used = (took * 20) / CYCLE;
        status = (took > 0 || outputMilliwatts > 0)
                ? Status.RUNNING
                : (steam.amount() == 0 ? Status.NO_STEAM : Status.IDLE);
        return took;
    }

    /** Step {@link #spin} toward the speed the status implies, and show it. */
    private void finish(ServerLevel level, BlockState state) {
        // Spins up 0 to 100 in ten cycles (50 ticks) and runs down in twenty-five cycles.
        int target = status == Status.RUNNING ? 100 : 0;
        // Spins up by 10 and down by 4 per cycle.
        spin = spin < target ? Math.min(target, spin + 10) : Math.max(target, spin - 4);

        boolean lit = spin > 0;
        // The block state is written only when LIT actually changes, which avoids a block update
        // every cycle. Flag 3 notifies neighbours and clients.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
        }
        setChanged();
    }

    // ---------------------------------------------------------------------
    // capability
    // ---------------------------------------------------------------------

    public ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
        // The side is ignored, so every face fills the same tank.
        return steam;
    }

    // ---------------------------------------------------------------------
    // electricity reporting
    // ---------------------------------------------------------------------

    @Override
    public int supplyMillivolts() {
        // These getters report the last working cycle's delivery, and they read 0 after a WAITING
        // cycle.
        return deliveredMillivolts;
    }

    @Override
    public int currentMilliamps() {
        return deliveredMilliamps;
    }

    @Override
    public long powerMilliwatts() {
        return deliveredMilliwatts;
    }

    @Override
    public long storedMillijoules() {
        return energy.storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return energy.capacityMillijoules();
    }

    @Override
    public String powerStatus() {
        return status.name().toLowerCase();
    }

    // ---------------------------------------------------------------------
    // device (computer bus)
    // ---------------------------------------------------------------------

    @Override
    public DeviceInfo info() {
        // The translated block name is used when no network name is stored or when the entity is
        // not on a server level.
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server
                ? NetworkNames.getOr(server, worldPosition, fallback)
                : fallback;
        return new DeviceInfo(deviceId, "steam_turbine", label);
    }

    @Override
    public String rename(String name) {
        if (level instanceof ServerLevel server) {
            String set = NetworkNames.set(server, worldPosition, name);
            // If set returns null, the current label is returned instead.
            return set == null ? info().label() : set;
        }
        throw new DeviceException("the turbine is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        // Only "status" is advertised, but call also accepts "rename".
        return List.of(OpSpec.of("status", "{status, watts, steam_mb, steam_mb_per_s, stored_j}: what it is making."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", status.name().toLowerCase());
                // Watts and joules are returned as decimals converted from the milli-units kept
                // internally.
                m.put("watts", deliveredMilliwatts / 1000.0);
                m.put("steam_mb", steam.amount());
                // This is the per-second figure burn stores in used, not the amount taken in the
                // last cycle.
                m.put("steam_mb_per_s", used);
                m.put("stored_j", energy.storedMillijoules() / 1000.0);
                yield m;
            }
            // With no argument the name passed is the empty string; a non-string argument is
            // converted with String.valueOf.
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the steam turbine has no operation '" + op + "'");
        };
    }

    // ---------------------------------------------------------------------
    // menu
    // ---------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int windowId, Inventory inv, Player player) {
        // The server menu reads the live data, and its level access lets stillValid check that the
        // turbine is still there and the player is within 8 blocks.
        return new SteamMenu(SteamContent.TURBINE_MENU.get(), windowId, data,
                ContainerLevelAccess.create(inv.player.level(), worldPosition));
    }

    // ---------------------------------------------------------------------
    // persistence
    // ---------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        steam.save(out, "steam");
        // Only the stored energy is saved; the buffer's capacity comes from ENERGY_CAPACITY_MJ at
        // construction.
        out.putLong("energy_mj", energy.storedMillijoules());
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        steam.load(in, "steam");
        // A missing key loads as an empty buffer.
        energy.setStoredMillijoules(in.getLongOr("energy_mj", 0));
        // If no id was saved, the fresh id from construction is kept.
        deviceId = DeviceIds.load(in, deviceId);
    }

    @Override
    public void setRemoved() {
        // Drops this source's remembered loads and wires so the network no longer points at a
        // turbine that is gone.
        if (level instanceof ServerLevel server) {
            ElectricityRuntime.clearSourceLoads(server, worldPosition);
            ElectricityRuntime.clearSourceWires(server, worldPosition);
        }
        super.setRemoved();
    }
}
