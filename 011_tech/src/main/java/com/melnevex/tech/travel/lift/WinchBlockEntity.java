/*
 * Runs the electric winch that powers a lift. It takes motoring draw through draw, settles that
 * queued draw once per tick in serverTick, and banks down-call energy through regenerate.
 * Regenerated energy refills the motoring store first, and only the overflow goes into a separate
 * give-back buffer. Once three ticks pass with no draw and that buffer holds energy, node exposes
 * the inner RegenBank instead of the MachinePower. Every fifth tick, offset by position, the winch
 * then claims its wired network and delivers from the bank. Only the two stores and the device id
 * survive save and load.
 */
package com.melnevex.tech.travel.lift;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The winch's engine room: a {@link MachinePower} buffer for the motoring draw and, separately, a
 *  generation-only {@link RegenBank} for what the car returns while it moves down-call. */
public final class WinchBlockEntity extends BlockEntity implements LiftDrive, Device, WinchBlock.Ticking {
    /** Motoring store in mJ. */
    public static final long STORE_MJ = 12_000_000L;
    /** Give-back bank capacity in mJ. */
    public static final long GIVE_BACK_MJ = 4_000_000L;
    /**
     * 24 V at the 16 A cap below gives 24_000 × 16_000 µW = 384 W, the same figure availableWatts
     * caps at.
     */
    public static final int NOMINAL_MV = 24_000;
    public static final int MAX_MA = 16_000;
    /**
     * Period in ticks of the give-back apply, and the span over which dischargeMilliamps spreads
     * the bank.
     */
    private static final int CYCLE = 5;
    /**
     * Period in ticks of the wiring rescan; serverTick's fallback drain also divides by it,
     * turning a milliwatt demand into one tick's millijoules.
     */
    private static final int SURVEY = 20;

    private final MachinePower power = new MachinePower(STORE_MJ, MAX_MA);
    private final EnergyBuffer giveBack = new EnergyBuffer(GIVE_BACK_MJ);
    private final RegenBank bank = new RegenBank();
    /**
     * Watts queued by draw since the last tick; serverTick converts it and resets it to zero.
     */
    private double pendingWatts;
    /**
     * Ticks left before the winch counts as idle; draw sets it to 3, and while it is non-zero
     * giving() is false.
     */
    private int motoring;
    /**
     * Ticks left during which suppliedWatts reports the last discharge as a negative value.
     */
    private int gaveWindow;
    private long gaveMilliwatts;
    /**
     * Result of the last survey; it is not saved, so it reads false after load until the next
     * survey runs.
     */
    private boolean wired;
    /**
     * True while this winch owns its network as a source, which tells serverTick that stopDriving
     * is needed once giving ends.
     */
    private boolean driving;
    private boolean running;
    private String deviceId = DeviceIds.fresh();

    public WinchBlockEntity(BlockPos pos, BlockState state) {
        super(LiftContent.WINCH_ENTITY.get(), pos, state);
    }

    public MachinePower power() {
        return power;
    }

    /**
     * The network sees the give-back bank only while the winch is idle with energy to return; any
     * draw in the last three ticks switches the node back to the motoring store.
     */
    public ElectricNode node() {
        return giving() ? bank : power;
    }

    private boolean giving() {
        return motoring == 0 && !giveBack.isEmpty();
    }

    /**
     * Give-back headroom in mJ (read-only).
     */
    public long givingBackMillijoules() {
        return giveBack.storedMillijoules();
    }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        // pendingWatts × 1000 gives milliwatts, so 100 W queued becomes a 100_000 mW demand.
        long demand = Math.round(pendingWatts * 1000.0);
        pendingWatts = 0.0;
        if (!power.run(demand)) {
            // When run refuses the demand, one tick's worth is taken directly: 100_000 mW / 20 =
            // 5_000 mJ, floored at zero.
            power.setStoredMillijoules(Math.max(0, power.storedMillijoules() - demand / SURVEY));
        }
        if (motoring > 0) {
            motoring--;
        }
        if (gaveWindow > 0) {
            gaveWindow--;
        }

        // Desired-state apply (moving media): the source owns the cable ends while the car is regenerating —
        // this tick's car supply clears in the electricity network phase, so re-apply on the offset cycle.
        long phase = Math.floorMod(worldPosition.asLong(), CYCLE);
        // floorMod keeps the phase in 0..4 even for negative packed positions, so winches at
        // different positions apply on different ticks.
        if (level.getGameTime() % CYCLE == phase) {
            if (giving()) {
                giveBack(level);
            } else if (driving) {
                stopDriving(level);
            }
        }
        // The wiring survey is staggered the same way, and this scan is used only to see whether
        // any source exists.
        if (level.getGameTime() % SURVEY == Math.floorMod(worldPosition.asLong(), SURVEY)) {
            wired = !SourceNetwork.scan(level, worldPosition, false).sources().isEmpty();
        }

        // The block is written only when LIT disagrees with running; flag 2 sends the change to
        // clients.
        if (state.getValue(BlockStateProperties.LIT) != running) {
            level.setBlock(worldPosition, state.setValue(BlockStateProperties.LIT, running), 2);
        }
    }

    private void giveBack(ServerLevel level) {
        // Earlier loads and wires are cleared before rescanning, so a network that changed since
        // the last cycle keeps no stale entries.
        ElectricityRuntime.clearSourceLoads(level, worldPosition);
        ElectricityRuntime.clearSourceWires(level, worldPosition);
        SourceNetwork.Network net = SourceNetwork.scan(level, worldPosition, bank.sourceEnabled(), true);
        // driving is recorded even when false, so stopDriving later runs only if this winch
        // actually drove the network.
        driving = net.ownedBy(worldPosition);
        if (!driving) {
            return; // another source owns this network
        }
        ElectricityRuntime.rememberSourceLoads(level, worldPosition, net.loads().values());
        // Every load is first set to OFF, so when nothing demands current the loads stay unpowered
        // rather than holding an earlier supply.
        for (ElectricLoad load : net.loads().values()) {
            load.acceptElectricity(ElectricSupply.OFF);
        }
        if (net.hasDemand(NOMINAL_MV)) { // something on the network wants current: deliver it
            SourceNetwork.deliver(level, worldPosition, net, NOMINAL_MV, 0);
        }
        // else: keep the desired state and deliver nothing
        ElectricityRuntime.sustainWireBackup(level);
    }

    private void stopDriving(ServerLevel level) {
        // Releases the loads and wires claimed by the last give-back, once motoring resumes or the
        // bank runs dry.
        driving = false;
        ElectricityRuntime.clearSourceLoads(level, worldPosition);
        ElectricityRuntime.clearSourceWires(level, worldPosition);
    }

    @Override
    public boolean electric() {
        return true;
    }

    /** Capped at 384 W, served from the winch's own store less what is already queued this tick. */
    @Override
    public double availableWatts() {
        // pendingWatts × 50 is the millijoules already promised this tick, and the remainder × 20
        // / 1000 is what one tick can supply. For example, 12_000 mJ stored with 100 W queued
        // leaves 7_000 mJ, or 140 W.
        return Math.min(384.0, Math.max(0.0, power.storedMillijoules() - pendingWatts * 50.0) * 20.0 / 1000.0);
    }

    @Override
    public void draw(double watts) {
        if (watts <= 0.0) {
            return;
        }
        // Three ticks of motoring hold off give-back, since giving() needs this counter at zero.
        motoring = 3;
        pendingWatts += watts;
        setChanged();
    }

    /** Down-call regeneration: buffer what fits, give the rest back. */
    @Override
    public void regenerate(double watts) {
        if (watts <= 0.0) {
            return;
        }
        // This is one tick's energy: 200 W × 50 = 10_000 mJ. With 4_000 mJ of room, 4_000 mJ is
        // kept and 6_000 mJ × 20 = 120_000 mW for one tick goes to the give-back buffer.
        long mj = Math.round(watts * 50.0);
        long room = STORE_MJ - power.storedMillijoules();
        long kept = Math.min(room, mj);
        if (kept > 0) {
            power.setStoredMillijoules(power.storedMillijoules() + kept);
        }
        if (mj > kept) {
            giveBack.receivePower((mj - kept) * 20L, 1);
        }
        setChanged();
    }

    /** Powered when wired to a source or when the buffer is being supplied. */
    @Override
    public boolean powered() {
        // wired reflects the last survey, so it can lag the actual wiring by up to 20 ticks.
        return wired || power.supplied();
    }

    @Override
    public void running(boolean on) {
        running = on;
    }

    @Override
    public double stored() {
        return power.storedMillijoules() / 1000.0;
    }

    @Override
    public double capacity() {
        return STORE_MJ / 1000.0;
    }

    /** Positive while the winch draws from its supply; negative while it gives power back to the network. */
    @Override
    public double suppliedWatts() {
        if (gaveWindow > 0) {
            // The stored milliwatts are negated and divided by 1000, so a 120_000 mW discharge
            // reads -120 W.
            return -gaveMilliwatts / 1000.0;
        }
        // Millivolts × milliamps gives microwatts, hence the million divisor; the long cast keeps
        // the product from overflowing int.
        return (long) power.supplyMillivolts() * power.currentMilliamps() / 1_000_000.0;
    }

    /** Generation-only source that feeds the give-back bank into the network. */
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
            return dischargeMilliamps(NOMINAL_MV) > 0;
        }

        /** Current the give-back bank can sustain over one cycle at the given voltage, capped at MAX_MA. */
        @Override
        public int dischargeMilliamps(int millivolts) {
            if (millivolts <= 0) {
                return 0;
            }
            // The bank is spread over CYCLE ticks and converted to current: 1_000 mJ × 20_000 / (5
            // × 24_000) = 166 mA, while a full bank is clamped to 16_000 mA. Below 6 mJ the result
            // is 0, and sourceEnabled turns false.
            long affordable = giveBack.storedMillijoules() * 20L * 1000L / (CYCLE * (long) millivolts);
            return (int) Math.clamp(affordable, 0L, MAX_MA);
        }

        @Override
        public void discharge(ElectricSupply supply, int ticks) {
            // A negative supply is treated as zero, and a zero supply or tick count leaves both
            // the bank and the readout untouched.
            long milliwatts = Math.max(0L, supply.milliwatts());
            if (milliwatts == 0L || ticks <= 0) {
                return;
            }
            if (!giveBack.consumePower(milliwatts, ticks)) {
                // If consumePower reports failure, the bank is emptied rather than left partly
                // drained.
                giveBack.setStoredMillijoules(0L);
            }
            gaveMilliwatts = milliwatts;
            // Seven ticks outlast the five-tick give-back cycle, so the negative reading spans the
            // gap to the next cycle.
            gaveWindow = 7;
            setChanged();
        }

        /**
         * With no request and supply ignored, the bank never draws from the network.
         */
        @Override public int requestedMilliamps(int sourceMillivolts) { return 0; }

        @Override public void acceptElectricity(ElectricSupply supply) { }

        @Override
        public int resistanceMilliohms() {
            return 0;
        }
    }

    // ---- Device ----
    @Override
    public DeviceInfo info() {
        // Device calls delegate to WinchBlock statics, passing in this entity and its device id.
        return WinchBlock.info(this, deviceId, "electric_winch");
    }

    @Override
    public String rename(String value) {
        return WinchBlock.rename(this, value);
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
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        power.save(output);
        // Only the two stores and the id persist; queued draw, counters and flags restart at their
        // defaults after load.
        output.putLong("give_back_mj", giveBack.storedMillijoules());
        DeviceIds.save(output, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        power.load(input);
        // A missing entry loads an empty give-back buffer.
        giveBack.setStoredMillijoules(input.getLongOr("give_back_mj", 0L));
        deviceId = DeviceIds.load(input, deviceId);
    }

    @Override
    public void setRemoved() {
        // Clearing needs a ServerLevel, so it is skipped on the client.
        if (level instanceof ServerLevel server) {
            ElectricityRuntime.clearSourceLoads(server, worldPosition);
            ElectricityRuntime.clearSourceWires(server, worldPosition);
        }
        super.setRemoved();
    }
}
