/*
 * Simulates a water pump node that works once per cycle, on the tick matching its own phase. On
 * that tick it first lifts water into its tank when the supply is not finite, then pushes up to
 * 1000 mB through the site's pipes, and finally records flow and status from the result. The
 * builder methods only prepare a pump before it joins a site. After that, tank and source changes
 * arrive through the site's actions. The state is saved and read back in one fixed order.
 */
package com.melnevex.tech.sim;

import com.melnevex.core.environment.WaterSupply;
import com.melnevex.tech.steam.WaterPumpBlockEntity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A water pump in the model: every {@link #CYCLE} ticks (at its own phase) it lifts water from the
 * sources under it, unless water is finite (then the block draws it and adds it by action), and
 * pushes up to 1000 mB through its pipes.
 */
public final class Pump extends Node {
    /**
     * Written ahead of the node's state in a site save; Site.read switches on it to construct a
     * Pump.
     */
    static final byte TYPE = 10;

    /**
     * Taken from the block entity, so the model and the world block share the same timing and tank
     * size.
     */
    public static final int CYCLE = WaterPumpBlockEntity.CYCLE;
    public static final int CAPACITY = WaterPumpBlockEntity.CAPACITY;

    /**
     * Tank content in mB, kept within 0..CAPACITY by with and changeTank.
     */
    int water;
    /**
     * Count of water sources under the pump, always clamped to 0..9.
     */
    int sources;
    /**
     * Amount moved in the last cycle, rescaled to a per-20-ticks rate.
     */
    int flow;
    /**
     * The pump shows NO_WATER until its first cycle runs or shown sets a status.
     */
    int status = WaterPumpBlockEntity.Status.NO_WATER.ordinal();

    public Pump(long key) {
        super(key);
    }

    /**
     * Clamps both values. For example, water -5 becomes 0 and sources 12 becomes 9. Returns this
     * so placement code can chain calls.
     */
    public Pump with(int water, int sources) {
        unplaced();
        this.water = Math.clamp(water, 0, CAPACITY);
        this.sources = Math.clamp(sources, 0, 9);
        return this;
    }

    /**
     * A status past the enum's last ordinal is pulled back to the last one, and a negative flow
     * becomes 0.
     */
    public Pump shown(int status, int flow) {
        unplaced();
        this.status = Math.clamp(status, 0, WaterPumpBlockEntity.Status.values().length - 1);
        this.flow = Math.max(0, flow);
        return this;
    }

    /**
     * Once the pump is placed, a direct field edit would skip the ledger booking and rescheduling
     * that Site.apply performs after an action.
     */
    private void unplaced() {
        if (site != null) {
            throw new IllegalStateException("use an action once the pump is in a site");
        }
    }

    public int water() { return water; }
    public int sources() { return sources; }
    public int flow() { return flow; }
    public int status() { return status; }

    /**
     * floorMod keeps the phase in 0..CYCLE-1 even for negative keys. For a cycle of 20, key -3
     * gives phase 17. Pumps therefore spread their cycles over different ticks.
     */
    public int phase() {
        return Math.floorMod(key, CYCLE);
    }

    /**
     * Runs exactly one tick. synced becomes tick + 1 because the tick is now done, which is also
     * the next tick the site may wake the pump at in reference mode.
     */
    @Override
    void referenceTick(long tick) {
        if (Math.floorMod(tick, CYCLE) == phase()) {
            cycle(tick);
        }
        synced = tick + 1;
    }

    void cycle(long tick) {
        if (!WaterSupply.finite()) {
            // The lift is capped by the free space, so water never exceeds CAPACITY.
            int lifted = WaterPumpBlockEntity.lifted(sources, CAPACITY - water);
            water += lifted;
            // The lifted water is booked as created, so the ledger's totals account for it.
            ledger().pumped(lifted);
        }
        // The pump offers at most 1000 mB and never more than it holds. Only what the pipes accept
        // leaves the tank.
        int moved = site.pipes.push(site, this, 0, Math.min(water, 1000), tick);
        water -= moved;
        // Integer division truncates. For example, 1000 mB moved over a 40-tick cycle gives a flow
        // of 500.
        flow = moved * 20 / CYCLE;
        // Status is judged after the push, using the free space that remains.
        status = WaterPumpBlockEntity.status(sources, moved, CAPACITY - water).ordinal();
    }

    /** Water added or taken from outside; returns the change achieved. */
    int changeTank(int delta) {
        // The sum is taken in long so that a huge delta cannot overflow. For example, with water
        // 900 and a capacity of 1000, delta +300 stores 1000 and returns 100.
        int after = (int) Math.clamp((long) water + delta, 0, CAPACITY);
        int d = after - water;
        water = after;
        return d;
    }

    @Override
    int waterMb() {
        return water;
    }

    @Override
    byte type() {
        return TYPE;
    }

    /**
     * The order here must match readState. sources and status fit in a byte because both are
     * clamped to small ranges.
     */
    @Override
    void writeState(DataOutput out) throws IOException {
        out.writeInt(water);
        out.writeByte(sources);
        out.writeInt(flow);
        out.writeByte(status);
    }

    @Override
    void readState(DataInput in) throws IOException {
        water = in.readInt();
        sources = in.readByte();
        flow = in.readInt();
        status = in.readByte();
    }
}
