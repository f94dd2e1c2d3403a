package com.melnevex.tech.sim;

import com.melnevex.tech.electricity.CircuitSolver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * A powered furnace of {@code lanes} lanes, each a paired input/output slot, smelting in parallel and
 * drawing {@code milliwattsPerLane} per working lane per tick.
 *
 * <p>Each lane whose result fits its output is <i>ready</i>; lanes whose result cannot fit hold without
 * advancing. Bulk catch-up re-derives the ready mask per segment — see {@link #syncTo(long)}.
 */
public final class Furnace extends Machine implements WireLoad {

    static final byte TYPE = 4;

    /** A working lane drew in full and the slots changed. */
    public static final int SMELTING = 0;

    /** Items wait but the charge and cable cannot cover a lane's draw. */
    public static final int NO_POWER = 1;

    /** Nothing to smelt. */
    public static final int IDLE = 2;

    /** Every input's result cannot currently fit its paired output. */
    public static final int OUTPUT_FULL = 3;

    /** Disabled with items present. */
    public static final int PAUSED = 4;

    /** Waiting out a rebuild. */
    public static final int REBUILDING = 5;

    /**
     * Extra current requested while the store is not full, passed to CircuitSolver.request.
     */
    public static final int CHARGE_MILLIAMPS = 250;

    /**
     * Upper bound for the cable's live counter, applied in cable().
     */
    static final int LIVE_TICKS = 7;

    final int lanes;
    final int ticksPerItem;
    final long milliwattsPerLane;
    final PoweredStore store;
    final SlotArray slots;
    /**
     * One entry per lane, always kept below ticksPerItem so that a finished item is taken out at
     * once.
     */
    final int[] progress;
    boolean enabled = true;
    final PowerIn in = new PowerIn();
    long lastDemand;
    boolean lastPaid;
    int rebuild;
    int overdrive = 1;
    long overdriveUntil;

    /**
     * A furnace of {@code lanes} lanes at {@code ticksPerItem} per lane-item, drawing
     * {@code milliwattsPerLane} per working lane, with an effective capacity of two ticks' full draw.
     * Slot {@code 2n} is lane {@code n}'s input, {@code 2n + 1} its output; progress starts zeroed.
     */
    public Furnace(long key, int lanes, int ticksPerItem, long milliwattsPerLane) {
        super(key);
        this.lanes = lanes;
        this.ticksPerItem = ticksPerItem;
        this.milliwattsPerLane = milliwattsPerLane;
        // The store holds two ticks of full draw for all lanes.
        store = new PoweredStore(milliwattsPerLane * lanes * 2);
        slots = new SlotArray(lanes * 2);
        progress = new int[lanes];
    }

    /** Tier 1: one lane, 160 ticks per item. */
    public static Furnace tier1(long key) {
        return new Furnace(key, 1, 160, 40_000);
    }

    /** Stock a slot once before placing. */
    public Furnace with(int slot, String item, int count) {
        unplaced();
        slots.set(slot, item, count);
        return this;
    }

    /** Store a charge once before placing, in millijoules. */
    public Furnace charged(long millijoules) {
        // One millijoule is stored as 20 wt, so the same factor divides in capacityMillijoules().
        return chargedWt(millijoules * 20L);
    }

    /** Store a charge once before placing, in plain wt. */
    public Furnace chargedWt(long wt) {
        unplaced();
        store.setStoredWt(wt);
        return this;
    }

    /** Resume a lane mid-smelt once before placing. */
    public Furnace progress(int lane, int ticks) {
        unplaced();
        // The value is clamped below ticksPerItem because a full lane would already have finished.
        progress[lane] = Math.clamp(ticks, 0, ticksPerItem - 1);
        return this;
    }

    /** Set the on/off switch once before placing. */
    public Furnace enabled(boolean on) {
        unplaced();
        enabled = on;
        return this;
    }

    /** Start mid-rebuild with {@code ticks} left to wait out. */
    public Furnace rebuilding(int ticks) {
        unplaced();
        rebuild = Math.max(0, ticks);
        return this;
    }

    /** Connect to a synthetic circuit with the given last demand and cable terms, once before placing. */
    public Furnace cable(long demand, boolean paid, int millivolts, int milliamps, int window, int live) {
        unplaced();
        lastDemand = Math.max(0, demand);
        lastPaid = paid && demand > 0;
        in.millivolts = millivolts;
        in.milliamps = milliamps;
        // Milliwatts come from millivolts times milliamps over 1000; the long cast keeps the
        // product from overflowing int.
        in.milliwatts = (long) millivolts * milliamps / 1_000;
        in.window = Math.clamp(window, 0, 5);
        in.live = Math.clamp(live, 0, LIVE_TICKS);
        return this;
    }

    private void unplaced() {
        if (site != null) {
            throw new IllegalStateException("use an action once the furnace is in a site");
        }
    }

    public int lanes() {
        return lanes;
    }

    public int ticksPerItem() {
        return ticksPerItem;
    }

    public long milliwattsPerLane() {
        return milliwattsPerLane;
    }

    public int progress(int lane) {
        return progress[lane];
    }

    public boolean enabled() {
        return enabled;
    }

    public int rebuildTicks() {
        return rebuild;
    }

    /** Stored charge in wt. */
    public long storedWt() {
        return store.storedWt();
    }

    public long storedMillijoules() {
        return store.storedMillijoules();
    }

    public long capacityMillijoules() {
        return store.capacityWt() / 20L;
    }

    /** Last pass's demand. */
    public long lastDemand() {
        return lastDemand;
    }

    public int cableMillivolts() {
        return in.millivolts;
    }

    public int cableMilliamps() {
        return in.milliamps;
    }

    public int cableWindow() {
        return in.window;
    }

    public int cableLive() {
        return in.live;
    }

    private Catalog.@Nullable Smelt result(int lane) {
        var input = slots.item(lane * 2);
        return input == null ? null : catalog().smelt(input);
    }

    private boolean fits(int lane, Catalog.Smelt result) {
        var out = slots.item(lane * 2 + 1);
        return out == null
                || out.equals(result.result())
                        && slots.count(lane * 2 + 1) + result.count() <= catalog().maxStack(out);
    }

    /** How many more finished batches a lane's output can collect. */
    private long batchesLeft(int lane, Catalog.Smelt result) {
        // Room is counted in whole result batches, then capped by the input items, since each
        // batch uses one input.
        var room = (catalog().maxStack(result.result()) - slots.count(lane * 2 + 1)) / result.count();
        return Math.min(slots.count(lane * 2), room);
    }

    /**
     * The per-tick classification pass: ready lanes are set in the mask, lanes without a smelt result
     * drop their progress, lanes whose result cannot fit hold their progress but contribute nothing.
     */
    private long classify() {
        long ready = 0;
        for (int lane = 0; lane < lanes; lane++) {
            var r = result(lane);
            if (r == null) {
                // A lane whose input has no smelt result, or is empty, loses its progress. A
                // blocked lane keeps its progress.
                progress[lane] = 0;
            } else if (fits(lane, r)) {
                // The mask is a long, so at most 64 lanes can be tracked.
                ready |= 1L << lane;
            }
        }
        return ready;
    }

    /** The ready mask without mutating anything — the predicate {@link #classify} applies, read-only. */
    private long readyLanes() {
        long ready = 0;
        for (int lane = 0; lane < lanes; lane++) {
            var r = result(lane);
            if (r != null && fits(lane, r)) {
                ready |= 1L << lane;
            }
        }
        return ready;
    }

    @Override
    void referenceTick(long tick) {
        var supply = in.supply(site, key, tick);
        if (rebuild > 0) {
            rebuild--;
            // While rebuilding, the store still charges from supply but draws nothing, and the
            // lanes do not advance.
            store.tick(supply, 0, ledger());
            lastDemand = 0;
            lastPaid = false;
        } else {
            long ready = classify();
            boolean working = enabled && ready != 0;
            int f = pace(tick);
            // Demand grows with both the number of ready lanes and the overdrive factor, so
            // overdrive costs power in proportion.
            long demand = working ? milliwattsPerLane * Long.bitCount(ready) * f : 0;
            boolean paid = store.tick(supply, demand, ledger());
            lastDemand = demand;
            lastPaid = working && paid;
            if (working && paid) {
                for (int lane = 0; lane < lanes; lane++) {
                    // A lane advances only when the whole demand was paid. Because pace caps f at
                    // ticksPerItem, a lane finishes at most one item per tick.
                    if ((ready & 1L << lane) != 0 && (progress[lane] += f) >= ticksPerItem) {
                        progress[lane] -= ticksPerItem;
                        finish(lane, result(lane), 1);
                    }
                }
            }
        }
        in.pass(1);
        synced = tick + 1;
    }

    void overdrive(int factor, long until) {
        overdrive = Math.max(1, factor);
        overdriveUntil = until;
    }

    /** The overdrive factor while the window lasts, capped at {@code ticksPerItem}; otherwise 1. */
    private int pace(long tick) {
        return tick < overdriveUntil ? Math.min(overdrive, ticksPerItem) : 1;
    }

    private void finish(int lane, Catalog.Smelt r, long items) {
        var input = slots.item(lane * 2);
        slots.shrink(lane * 2, (int) items);
        ledger().item(input, 3, items);
        slots.grow(lane * 2 + 1, r.result(), (int) (items * r.count()));
        ledger().item(r.result(), 2, items * r.count());
    }

    /**
     * Materializes the forward loop as explicit segments, each re-deriving the ready mask and ending at
     * the first thing that could change the mask, the charge posture, or a timer: a lane's batches
     * running out, charge running out against the demand, the end of the steady supply, or the end of
     * the overdrive window.
     */
    @Override
    void syncTo(long target) {
        while (synced < target) {
            // A segment never spans a change in steady supply or the end of overdrive, so the
            // supply and pace stay constant inside it.
            long n = Math.min(target - synced, in.steady(site));
            if (synced < overdriveUntil) {
                n = Math.min(n, overdriveUntil - synced);
            }
            var supply = in.supply(site, key, synced);
            if (rebuild > 0) {
                // Rebuild time uses the same zero-demand charging as referenceTick, ended early by
                // n.
                long r = Math.min(n, rebuild);
                store.run(r, supply, 0, ledger());
                rebuild -= (int) r;
                lastDemand = 0;
                lastPaid = false;
                in.pass(r);
                synced += r;
                continue;
            }
            long ready = classify();
            if (!enabled || ready == 0) {
                store.run(n, supply, 0, ledger());
                lastDemand = 0;
                lastPaid = false;
                in.pass(n);
                synced += n;
                continue;
            }
            int f = pace(synced);
            long demand = milliwattsPerLane * Long.bitCount(ready) * f;
            long untilChange = Long.MAX_VALUE;
            for (int lane = 0; lane < lanes; lane++) {
                if ((ready & 1L << lane) != 0) {
                    long left = batchesLeft(lane, result(lane));
                    untilChange = Math.min(
                            untilChange,
                            Math.ceilDiv(ticksPerItem - progress[lane] + (left - 1) * ticksPerItem, f));
                }
            }
            // The run also stops where the charge can no longer pay the demand, so every tick
            // before the last is paid.
            long run = Math.min(n, store.ticksForPaid(untilChange, supply, demand));
            // The last tick is run on its own so that lastPaid reflects that final tick, as in
            // referenceTick.
            long paid = store.run(run - 1, supply, demand, ledger());
            lastPaid = store.tick(supply, demand, ledger());
            if (lastPaid) {
                paid++;
            }
            for (int lane = 0; lane < lanes; lane++) {
                if ((ready & 1L << lane) != 0) {
                    // Progress is added only for paid ticks, matching the per-tick rule of
                    // advancing only on full payment.
                    long done = (progress[lane] + paid * f) / ticksPerItem;
                    progress[lane] = (int) ((progress[lane] + paid * f) % ticksPerItem);
                    if (done > 0) {
                        finish(lane, result(lane), done);
                    }
                }
            }
            lastDemand = demand;
            in.pass(run);
            synced += run;
        }
    }

    @Override
    long nextVisibleChange() {
        if (rebuild > 0) {
            // Rebuilding ends on a known tick, whatever the lanes are doing.
            return synced + rebuild;
        }
        long ready = readyLanes();
        if (!enabled || ready == 0) {
            return Long.MAX_VALUE;
        }
        int f = pace(synced);
        long first = Long.MAX_VALUE;
        for (int lane = 0; lane < lanes; lane++) {
            if ((ready & 1L << lane) != 0) {
                first = Math.min(first, Math.ceilDiv(ticksPerItem - progress[lane], f));
            }
        }
        var supply = in.supply(site, key, synced);
        var steady = in.steady(site);
        var ticks = store.ticksForPaid(first, supply, milliwattsPerLane * Long.bitCount(ready) * f);
        if (synced < overdriveUntil) {
            ticks = Math.min(ticks, overdriveUntil - synced);
        }
        // Beyond the steady supply span the forecast cannot be trusted, so the last steady tick is
        // returned instead.
        if (ticks > steady) {
            return synced + steady - 1;
        }
        return ticks == Long.MAX_VALUE ? Long.MAX_VALUE : synced + ticks - 1;
    }

    @Override
    public int baseMilliamps() {
        return CircuitSolver.baseMilliamps(lastDemand, 24000);
    }

    @Override
    public int requestedMilliamps() {
        return CircuitSolver.request(baseMilliamps(), store.isFull(), CHARGE_MILLIAMPS);
    }

    @Override
    public int resistanceMilliohms() {
        int ma = requestedMilliamps();
        // Resistance is derived as 24 V over the requested current. For example, 1000 mA gives
        // 24000 milliohms, capped at Integer.MAX_VALUE.
        return ma <= 0 ? 0 : (int) Math.min((long) Integer.MAX_VALUE, 24000000L / ma);
    }

    @Override
    public PowerIn powerIn() {
        return in;
    }

    public int status() {
        if (rebuild > 0) {
            return REBUILDING;
        }
        long ready = 0;
        boolean anyInput = false;
        boolean blocked = false;
        for (int lane = 0; lane < lanes; lane++) {
            if (slots.item(lane * 2) != null) {
                anyInput = true;
            } else {
                continue;
            }
            var r = result(lane);
            if (r == null) {
                continue;
            }
            if (!fits(lane, r)) {
                blocked = true;
            } else {
                ready |= 1L << lane;
            }
        }
        // The status order is SMELTING first, then PAUSED, then NO_POWER; OUTPUT_FULL is reported
        // only when no lane is ready.
        boolean working = enabled && ready != 0;
        if (working && lastPaid) {
            return SMELTING;
        }
        if (!enabled && anyInput) {
            return PAUSED;
        }
        if (working) {
            return NO_POWER;
        }
        return blocked ? OUTPUT_FULL : IDLE;
    }

    /** Whether the last pass drew in full and at least one lane worked. */
    public boolean lastPaid() {
        return lastPaid;
    }

    /** The draw of the last pass if it was paid, otherwise zero. */
    public long drawnMilliwatts() {
        return lastPaid ? lastDemand : 0;
    }

    /** Whether the cable currently supplies power: the live window when windowed, the supply otherwise. */
    public boolean supplied() {
        // site must be set before this is called.
        return site.power.windowed() ? in.live > 0 : in.supply(site, key, synced) > 0;
    }

    @Override
    public int size() {
        return slots.size();
    }

    @Override
    public @Nullable String item(int slot) {
        return slots.item(slot);
    }

    @Override
    public int count(int slot) {
        return slots.count(slot);
    }

    @Override
    public int capacity(int slot, String item) {
        return catalog().slotCapacity(item);
    }

    @Override
    public boolean canInsert(int slot, String item) {
        return slot % 2 == 0 && catalog().smelt(item) != null;
    }

    @Override
    public boolean canExtract(int slot) {
        return slot % 2 == 1;
    }

    @Override
    public boolean fillable(int slot) {
        return slot % 2 == 0;
    }

    @Override
    public void set(int slot, @Nullable String item, int count) {
        slots.set(slot, item, count);
    }

    @Override
    SlotArray slots() {
        return slots;
    }

    @Override
    @Nullable PoweredStore store() {
        return store;
    }

    /** Arm a rebuild of at least {@code ticks}. */
    void startRebuild(int ticks) {
        rebuild = Math.max(rebuild, ticks);
    }

    @Override
    byte type() {
        return TYPE;
    }

    @Override
    void writeState(DataOutput out) throws IOException {
        // The lane count, ticks per item and wattage are written but not read back by readState;
        // the reader relies on the constructor and skips nothing, so these two methods must be
        // paired with care to the surrounding format.
        out.writeInt(lanes);
        out.writeInt(ticksPerItem);
        out.writeLong(milliwattsPerLane);
        out.writeBoolean(enabled);
        out.writeLong(store.storedWt());
        for (int p : progress) {
            out.writeInt(p);
        }
        slots.write(out);
        out.writeLong(lastDemand);
        out.writeBoolean(lastPaid);
        out.writeInt(rebuild);
        in.write(out);
        // The v6 overdrive window goes last so that older streams, which end before it, can still be read.
        out.writeInt(overdrive);
        out.writeLong(overdriveUntil);
    }

    @Override
    void readState(DataInput in) throws IOException {
        // With no version given, the current layout with the overdrive window is assumed.
        readState(in, 6);
    }

    @Override
    void readState(DataInput in, int version) throws IOException {
        enabled = in.readBoolean();
        store.setStoredWt(in.readLong());
        for (int i = 0; i < lanes; i++) {
            // Restored progress is clamped in the same way as progress().
            progress[i] = Math.clamp(in.readInt(), 0, ticksPerItem - 1);
        }
        slots.read(in);
        lastDemand = in.readLong();
        lastPaid = in.readBoolean();
        rebuild = in.readInt();
        this.in.read(in);
        if (version >= 6) {
            overdrive = in.readInt();
            overdriveUntil = in.readLong();
        }
    }
}
