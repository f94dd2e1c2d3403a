/*
 * Supplies each node a fixed number of milliwatts: a per-node value set through setSupply wins,
 * and every other node gets the default. Nothing changes without an action, so nextChange reports
 * never and the change and event hooks have nothing to do. The net is not windowed, so loads ask
 * supplyMilliwatts directly. write and read save the default followed by the per-node table.
 */
package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * A supply that does not depend on wires: every node gets the default milliwatts unless it was
 * given its own with {@link #setSupply}. Supplies change only by actions, never on their own.
 */
public final class ConstantPowerNet implements PowerNet {
    static final byte TYPE = 1;

    private long milliwatts;
    /**
     * A TreeMap, so write emits the entries in key order and the same state always saves to the
     * same bytes.
     */
    private final TreeMap<Long, Long> perNode = new TreeMap<>();

    public ConstantPowerNet(long milliwatts) {
        this.milliwatts = Math.max(0L, milliwatts);
    }

    @Override
    public long supplyMilliwatts(long key, long tick) {
        return perNode.getOrDefault(key, milliwatts);
    }

    @Override
    public long nextChange(long tick) {
        return Long.MAX_VALUE;
    }

    @Override
    public void setSupply(long key, long milliwatts) {
        // A negative value is stored as 0, and setting a node again replaces its earlier value.
        perNode.put(key, Math.max(0L, milliwatts));
    }

    @Override
    public boolean windowed() {
        return false;
    }

    @Override
    public byte type() {
        return TYPE;
    }

    @Override
    public void changed(Site site, long tick) {
    }

    @Override
    public void changedAt(Site site, long tick, long key) {
    }

    @Override
    public void onEvent(Site site, long tick) {
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(milliwatts);
        out.writeInt(perNode.size());
        for (Map.Entry<Long, Long> e : perNode.entrySet()) {
            out.writeLong(e.getKey());
            out.writeLong(e.getValue());
        }
    }

    @Override
    public void read(DataInput in) throws IOException {
        milliwatts = in.readLong();
        perNode.clear();
        // The table is cleared first, so a read replaces the old overrides rather than merging
        // with them.
        for (int n = in.readInt(); n > 0; n--) {
            perNode.put(in.readLong(), in.readLong());
        }
    }
}
