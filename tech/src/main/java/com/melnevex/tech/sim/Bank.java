/*
 * Keeps a battery bank's stored energy in milliwatt-ticks and the last delivery that ran through
 * it. storage() hands the bank's key and charge to the electricity package as a storage value, and
 * absorb() takes the settled value back and books the change in the ledger. flow() records each
 * delivery, and flowing() uses that record so the block can keep showing it for FLOW_TICKS ticks.
 * chargedWt presets a charge, but only before the bank belongs to a site. writeState and readState
 * move the fields in one fixed order.
 */
package com.melnevex.tech.sim;

import com.melnevex.tech.electricity.ElectricSupply;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A battery bank in the model: its charge, which the wire net settles at each delivery, and the
 * last flow through it, which the block shows.
 */
public final class Bank extends Node {
    static final byte TYPE = 7;

    /** Ticks a flow keeps showing after it ran. */
    static final int FLOW_TICKS = 8;

    long stored;
    /**
     * Long.MIN_VALUE marks that no flow has run yet. flowing() tests for it first, because now - 1
     * - MIN_VALUE would overflow.
     */
    long flowTick = Long.MIN_VALUE;
    boolean charging;
    int flowMillivolts;
    int flowMilliamps;
    long flowMilliwatts;

    public Bank(long key) {
        super(key);
    }

    public Bank chargedWt(long wt) {
        if (site != null) {
            throw new IllegalStateException("use an action once the bank is in a site");
        }
        // Clamps into 0..capacityWt(), so a negative request leaves the bank empty and an oversize
        // one fills it.
        stored = Math.clamp(wt, 0L, capacityWt());
        return this;
    }

    /** The reference bank's capacity in milliwatt-ticks. */
    public static long capacityWt() {
        // Asks a bank built with key 0 and nothing stored for its store's capacity. It converts
        // millijoules to milliwatt-ticks at 20 per millijoule, the rate PoweredStore also uses.
        return com.melnevex.tech.electricity.PowerNet.batteryBank(0L, 0L).store().capacityMillijoules() * 20L;
    }

    public long storedWt() {
        return stored;
    }

    com.melnevex.tech.electricity.PowerNet.Storage storage() {
        return com.melnevex.tech.electricity.PowerNet.batteryBank(key, stored);
    }

    void absorb(com.melnevex.tech.electricity.PowerNet.Storage after) {
        long before = stored;
        stored = after.store().milliwattTicks();
        // The ledger gets the signed change, so a discharge books a negative amount.
        ledger().energyStored(stored - before);
    }

    /** A delivery charged ({@code charging}) or drew on the bank at {@code tick}. */
    void flow(ElectricSupply supply, boolean charging, long tick) {
        this.flowTick = tick;
        this.charging = charging;
        this.flowMillivolts = supply.millivolts();
        this.flowMilliamps = supply.milliamps();
        this.flowMilliwatts = supply.milliwatts();
    }

    /** Whether a flow still shows at {@code now}. */
    public boolean flowing(long now) {
        // Example: a flow at tick 100 shows while now - 101 < 8, that is, through tick 108.
        return flowTick != Long.MIN_VALUE && now - 1 - flowTick < FLOW_TICKS;
    }

    public long flowTick() { return flowTick; }
    public boolean charging() { return charging; }
    public int flowMillivolts() { return flowMillivolts; }
    public int flowMilliamps() { return flowMilliamps; }
    public long flowMilliwatts() { return flowMilliwatts; }

    @Override
    long energyWt() {
        return stored;
    }

    @Override
    long energyCapacityWt() {
        return capacityWt();
    }

    @Override
    byte type() {
        return TYPE;
    }

    @Override
    void writeState(DataOutput out) throws IOException {
        // readState must read the fields in exactly this order.
        out.writeLong(stored);
        out.writeLong(flowTick);
        out.writeBoolean(charging);
        out.writeInt(flowMillivolts);
        out.writeInt(flowMilliamps);
        out.writeLong(flowMilliwatts);
    }

    @Override
    void readState(DataInput in) throws IOException {
        stored = in.readLong();
        flowTick = in.readLong();
        charging = in.readBoolean();
        flowMillivolts = in.readInt();
        flowMilliamps = in.readInt();
        flowMilliwatts = in.readLong();
    }
}
