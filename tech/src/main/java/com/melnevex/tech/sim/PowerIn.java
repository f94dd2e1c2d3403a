/*
 * Tracks what one load's cable brings. On a windowed net, deliver() records each delivery, which
 * counts as supply for WINDOW ticks and keeps the machine live for a number of ticks the caller
 * gives. pass() counts both down as time goes by. On a constant net, supply and steady ask the net
 * instead.
 */
package com.melnevex.tech.sim;

import com.melnevex.tech.electricity.ElectricSupply;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A load's cable feed. On a windowed net (wires) each delivery holds for a window of ticks and keeps
 * the machine counted as supplied for its live ticks; on a constant net the net says what arrives.
 */
final class PowerIn {
    /** Ticks one wire delivery covers. */
    static final int WINDOW = 5;

    int millivolts;
    int milliamps;
    long milliwatts;
    /** Ticks the last delivery still covers. */
    int window;
    /** Ticks the machine still counts as supplied. */
    int live;

    /** What arrives at {@code tick}, in milliwatts. */
    long supply(Site site, long key, long tick) {
        if (site.power.windowed()) {
            return window > 0 ? milliwatts : 0L;
        }
        return site.power.supplyMilliwatts(key, tick);
    }

    /** Ticks from now the supply stays as it is. */
    long steady(Site site) {
        if (site.power.windowed()) {
            // With no delivery current, nothing in this feed changes until the next delivery
            // arrives, so it reports MAX_VALUE.
            return window > 0 ? window : Long.MAX_VALUE;
        }
        long next = site.power.nextChange(site.now());
        // At least 1: with now at 100 and the next change also at 100, it still reports one tick.
        return next == Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(1, next - site.now());
    }

    /** {@code n} ticks went by. */
    void pass(long n) {
        // Both counters stop at 0 however many ticks pass.
        window = (int) Math.max(0, window - n);
        live = (int) Math.max(0, live - n);
    }

    /** A wire delivery arrived; it stays current for {@link #WINDOW} ticks and live for {@code liveTicks}. */
    void deliver(ElectricSupply supply, int liveTicks) {
        millivolts = supply.millivolts();
        milliamps = supply.milliamps();
        milliwatts = supply.milliwatts();
        // A delivery with zero voltage or zero current is still recorded, but it opens no window
        // and keeps nothing live, so supply() reports 0 for it.
        boolean on = millivolts > 0 && milliamps > 0;
        window = on ? WINDOW : 0;
        live = on ? liveTicks : 0;
    }

    void write(DataOutput out) throws IOException {
        out.writeInt(millivolts);
        out.writeInt(milliamps);
        out.writeLong(milliwatts);
        out.writeInt(window);
        out.writeInt(live);
    }

    void read(DataInput in) throws IOException {
        millivolts = in.readInt();
        milliamps = in.readInt();
        milliwatts = in.readLong();
        window = in.readInt();
        live = in.readInt();
    }
}
