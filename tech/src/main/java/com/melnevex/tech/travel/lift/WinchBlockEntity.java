package com.melnevex.tech.travel.lift;

import com.melnevex.core.energy.EnergyScale;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricNode;
import com.melnevex.tech.electricity.ElectricStorage;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.ElectricityRuntime;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.electricity.SourceNetwork;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The electric winch: while hoisting it draws from a motoring bank (a MachinePower fed by the cable), and
 * regenerated energy refills that bank. Whatever does not fit goes into a give-back buffer, which the idle
 * winch discharges into its attached source network as a storage source.
 */
public final class WinchBlockEntity extends BlockEntity implements LiftDrive, Device, WinchBlock.Ticking {
    /** Bank capacity in millijoules (12 kJ). */
    public static final long STORE_MJ = 12_000_000L;
    /** Capacity of the give-back buffer in millijoules (4 kJ). */
    public static final long GIVE_BACK_MJ = 4_000_000L;
    /** Nominal voltage in millivolts (24 V). */
    public static final int NOMINAL_MV = 24_000;
    /** Maximum current in milliamps (16 A), i.e. 384 W at the nominal voltage. */
    public static final int MAX_MA = 16_000;
    /** Ticks between give-back cycles. */
    private static final int CYCLE = 5;
    /** Ticks between wiring surveys. */
    private static final int SURVEY = 20;

    /** Motoring bank: drawn from while hoisting, refilled by regeneration. */
    private final MachinePower power = new MachinePower(STORE_MJ, MAX_MA);
    /** Regenerated energy that did not fit into the motoring bank, returned to the network while idle. */
    private final EnergyBuffer giveBack = new EnergyBuffer(GIVE_BACK_MJ);
    /** Presents the give-back buffer to the network as a storage source. */
    private final RegenBank bank = new RegenBank();
    /**
     * Game watts drawn since the last tick, charged and zeroed by serverTick.
     */
    private double pendingWatts;
    /**
     * Ticks left during which the winch counts as motoring; nonzero blocks giving back.
     */
    private int motoring;
    /** Ticks left during which the last discharge is still reported as supply. */
    private int gaveWindow;
    /** Rate of the last discharge, in milliwatts. */
    private long gaveMilliwatts;
    private boolean wired;
    private boolean driving;
    /** Set while the lift is running; mirrored into the LIT block state. */
    private boolean running;
    private String deviceId = DeviceIds.fresh();

    public WinchBlockEntity(BlockPos pos, BlockState state) {
        super(LiftContent.WINCH_ENTITY.get(), pos, state);
    }

    public MachinePower power() {
        return power;
    }

    /** The node presented to the network: the give-back bank while giving back, otherwise the motoring power. */
    public ElectricNode node() {
        return giving() ? bank : power;
    }

    /** Giving back: not motoring, with give-back energy left to return. */
    private boolean giving() {
        return motoring == 0 && !giveBack.isEmpty();
    }

    /** Millijoules in the give-back buffer not yet returned. */
    public long givingBackMillijoules() {
        return giveBack.storedMillijoules();
    }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        // Charge the draw accumulated since the last tick; if the run fails, drain the bank anyway.
        long demand = Math.round(pendingWatts * 1000.0);
        pendingWatts = 0.0;
        if (!power.run(demand)) {
            // A failed run still costs the bank one tick of the demand (milliwatts / 20 =
            // millijoules per tick), so an unaffordable draw empties it instead of being free.
            power.setStoredMillijoules(Math.max(0L, power.storedMillijoules() - demand / 20L));
        }
        if (motoring > 0) {
            motoring--;
        }
        if (gaveWindow > 0) {
            gaveWindow--;
        }
        // Each winch is staggered onto its own tick of the cycle by position, so neighbouring
        // winches do not all rescan on the same tick.
        long phase = Math.floorMod(worldPosition.asLong(), CYCLE);
        if (level.getGameTime() % CYCLE == phase) {
            if (giving()) {
                giveBack(level);
            } else if (driving) {
                // Once giving back ends, the loads and wires this winch claimed are released on
                // its next cycle tick.
                stopDriving(level);
            }
        }
        if (level.getGameTime() % SURVEY == Math.floorMod(worldPosition.asLong(), SURVEY)) {
            // Any source reachable over the wires counts as wired.
            wired = !SourceNetwork.scan(level, worldPosition, false).sources().isEmpty();
        }
        // Mirror the running flag into the LIT state.
        if (state.getValue(BlockStateProperties.LIT) != running) {
            // Flag 2 sends the change to clients without a neighbour update.
            level.setBlock(worldPosition, state.setValue(BlockStateProperties.LIT, running), 2);
        }
    }

    /** One give-back cycle: rescan the network with the bank as source and deliver to any demand. */
    private void giveBack(ServerLevel level) {
        // Earlier claims are cleared before the rescan so loads and wires no longer reachable are
        // not kept.
        ElectricityRuntime.clearSourceLoads(level, worldPosition);
        ElectricityRuntime.clearSourceWires(level, worldPosition);
        SourceNetwork.Network network = SourceNetwork.scan(level, worldPosition, bank.sourceEnabled(), true);
        // Only when the scan reports this position as owner does the winch drive; otherwise
        // another source runs the network and nothing is delivered.
        driving = network.ownedBy(worldPosition);
        if (!driving) {
            return;
        }
        ElectricityRuntime.rememberSourceLoads(level, worldPosition, network.loads().values());
        for (ElectricLoad load : network.loads().values()) {
            // Every load is first set to OFF so that loads left out of delivery this cycle are not
            // left on an old supply.
            load.acceptElectricity(ElectricSupply.OFF);
        }
        if (network.hasDemand(NOMINAL_MV)) {
            SourceNetwork.deliver(level, worldPosition, network, NOMINAL_MV, 0);
        }
        ElectricityRuntime.sustainWireBackup(level);
    }

    private void stopDriving(ServerLevel level) {
        driving = false;
        ElectricityRuntime.clearSourceLoads(level, worldPosition);
        ElectricityRuntime.clearSourceWires(level, worldPosition);
    }

    // ---- LiftDrive ----

    @Override
    public boolean electric() {
        return true;
    }

    /** Power the motoring bank can still supply after the pending draw, capped at 384 W. */
    @Override
    public double availableWatts() {
        // pendingWatts * 50 is the millijoules already promised (20 ticks per second); the rest
        // times 20 / 1000 is watts over one tick, e.g. 10000 mJ free gives 200 W.
        return EnergyScale.real(Math.min(384.0,
                Math.max(0.0, power.storedMillijoules() - pendingWatts * 50.0) * 20.0 / 1000.0));
    }

    @Override
    public void draw(double watts) {
        if (watts <= 0) {
            return;
        }
        // Three ticks of motoring keep the bank, not the give-back buffer, as the presented node
        // until draws stop.
        motoring = 3;
        pendingWatts += EnergyScale.game(watts);
        setChanged();
    }

    /** Regenerated energy refills the motoring bank; the surplus goes into the give-back buffer. */
    @Override
    public void regenerate(double watts) {
        if (watts <= 0) {
            return;
        }
        // Watts times 50 gives millijoules per tick, e.g. 100 W regenerates 5000 mJ.
        long mj = Math.round(EnergyScale.game(watts) * 50.0);
        // room may be negative if the bank holds more than STORE_MJ; kept then stays non-positive
        // and everything goes to the give-back buffer.
        long room = STORE_MJ - power.storedMillijoules();
        long kept = Math.min(room, mj);
        if (kept > 0) {
            power.setStoredMillijoules(power.storedMillijoules() + kept);
        }
        if (mj > kept) {
            // The surplus millijoules times 20 is the milliwatt rate that, over one tick, stores
            // that surplus, e.g. 400 mJ becomes 8000 mW.
            giveBack.receivePower((mj - kept) * SURVEY, 1);
        }
        setChanged();
    }

    /** Powered when a source is wired up or the bank is being supplied. */
    @Override
    public boolean powered() {
        return wired || power.supplied();
    }

    @Override
    public void running(boolean on) {
        running = on;
    }

    /** Energy stored in the motoring bank, in joules. */
    @Override
    public double stored() {
        return power.storedMillijoules() / 1000.0;
    }

    /** Capacity of the motoring bank, in joules. */
    @Override
    public double capacity() {
        return STORE_MJ / 1000.0;
    }

    /**
     * Current supply: the negative give-back rate while the discharge window lasts, otherwise voltage times
     * current of the motoring supply.
     */
    @Override
    public double suppliedWatts() {
        if (gaveWindow > 0) {
            // Giving back is reported as negative supply, e.g. 9600000 mW shows as -9600 W.
            return -gaveMilliwatts / 1000.0;
        }
        // Widened to long before multiplying so millivolts times milliamps cannot overflow int.
        return (long) power.supplyMillivolts() * power.currentMilliamps() / 1_000_000.0;
    }

    // ---- ElectricStorage: the bank discharging into a giving-back network ----

    /**
     * The give-back buffer as a network storage: it discharges at the nominal voltage, limited by the stored
     * energy and MAX_MA, and never charges from the network.
     */
    private final class RegenBank implements ElectricStorage {
        @Override
        public int sourceMillivolts() {
            return NOMINAL_MV;
        }

        @Override
        public int maximumMilliamps() {
            return dischargeMilliamps(NOMINAL_MV);
        }

        @Override
        public boolean sourceEnabled() {
            // Enabled exactly when there is give-back energy to discharge.
            return dischargeMilliamps(NOMINAL_MV) > 0;
        }

        @Override
        public int dischargeMilliamps(int millivolts) {
            if (millivolts <= 0) {
                return 0;
            }
            // Current that would spend the stored energy over one cycle at the asked voltage, capped at MAX_MA.
            long horizon = CYCLE * (long) millivolts;
            // stored millijoules * 20 * 1000 / (5 * millivolts) is the current that empties the
            // buffer over one cycle, e.g. 4000000 mJ at 24000 mV gives 666666 mA, clamped to
            // 16000.
            long affordable = (giveBack.storedMillijoules() * SURVEY * 1000L) / horizon;
            return (int) Math.clamp(affordable, 0L, (long) MAX_MA);
        }

        @Override
        public void discharge(ElectricSupply supply, int ticks) {
            // Negative supply rates are treated as no discharge.
            long milliwatts = Math.max(0L, supply.milliwatts());
            if (milliwatts == 0 || ticks <= 0) {
                return;
            }
            if (!giveBack.consumePower(milliwatts, ticks)) {
                // Overdrawn: empty the buffer.
                giveBack.setStoredMillijoules(0L);
            }
            // Report the discharge as supply for the next few ticks.
            gaveMilliwatts = milliwatts;
            // Seven ticks outlast the five-tick cycle, so the report stays up between consecutive
            // discharges.
            gaveWindow = 7;
            setChanged();
        }

        @Override
        public int requestedMilliamps(int sourceMillivolts) {
            // The bank never asks for current, so the network cannot charge it.
            return 0;
        }

        @Override
        public int resistanceMilliohms() {
            return 0;
        }

        @Override
        public void acceptElectricity(ElectricSupply supply) {
            // Never charges from the network.
        }
    }

    // ---- Device + persistence ----

    @Override
    public DeviceInfo info() {
        return WinchBlock.info(this, deviceId, "electric_winch");
    }

    @Override
    public String rename(String name) {
        return WinchBlock.rename(this, name);
    }

    @Override
    public List<OpSpec> ops() {
        return WinchBlock.OPS;
    }

    @Override
    public Object call(String op, List<Object> args) {
        return WinchBlock.call(this, op, args);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        power.save(out);
        out.putDouble("pending_watts", pendingWatts);
        out.putLong("give_back_mj", giveBack.storedMillijoules());
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        double pending = in.getDoubleOr("pending_watts", 0.0);
        // A NaN, infinite or negative saved draw is reset so the first tick does not charge a
        // bogus demand.
        pendingWatts = Double.isFinite(pending) ? Math.max(0.0, pending) : 0.0;
        giveBack.setStoredMillijoules(in.getLongOr("give_back_mj", 0L));
        deviceId = DeviceIds.load(in, deviceId);
    }

    @Override
    public void setRemoved() {
        // Claims are only held on the server; a client-side removal has nothing to release.
        if (level instanceof ServerLevel server) {
            ElectricityRuntime.clearSourceLoads(server, worldPosition);
            ElectricityRuntime.clearSourceWires(server, worldPosition);
        }
        super.setRemoved();
    }
}
