/*
 * Simulates a lab machine that etches circuit boards from a blank board, etchant and parts, makes
 * etchant from salt, iron and a water bucket, and salvages etched boards back into parts, all paid
 * for from an energy store charged by its cable. The setter methods shape the state before
 * placement. Once the lab is in a site, referenceTick advances one tick at a time, while syncTo
 * jumps many ticks at once through the closed forms in runWorking and ticksForPaid. syncTo stops
 * wherever a board, batch or slot change would become visible. Etching takes precedence over
 * chemistry, each worked tick costs WORK from the store, and writeState and readState share one
 * field order.
 */
package com.melnevex.tech.sim;

import com.melnevex.tech.electricity.CircuitSolver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import static java.lang.Math.ceilDiv;
import static java.lang.Math.clamp;
import static java.lang.Math.min;

/**
 * An electronics lab: circuit etching, wire loading, energy storage and chemistry.
 */
public final class Lab extends Machine implements WireLoad {

    static final byte TYPE = 8;

    /** Slot ids. */
    public static final int BLANK = 0;
    public static final int ETCHANT = 1;
    public static final int BOARD_OUTPUT = 2;
    public static final int SALT = 3;
    public static final int IRON = 4;
    public static final int WATER = 5;
    public static final int ETCHANT_OUTPUT = 6;
    public static final int PARTS = 7;
    public static final int PART_SLOTS = 6;
    /**
     * Part slots run from PARTS to SALVAGE - 1, that is 7 to 12, so SALVAGE is 13 and SIZE is 14.
     */
    public static final int SALVAGE = PARTS + PART_SLOTS;
    public static final int SIZE = SALVAGE + 1;

    public static final int ETCH_TICKS = 100;
    public static final int CHEMISTRY_TICKS = 80;

    /**
     * Codes returned by status().
     */
    public static final int NO_BLUEPRINT = 0, MISSING = 1, OUTPUT_FULL = 2, NO_POWER = 3, ETCHING = 4;
    public static final long OPERATING_MILLIWATTS = 6_000L;
    public static final long CAPACITY_MILLIJOULES = 30_000L;
    public static final int RESISTANCE_MILLIOHMS = 96_000;

    private static final int IDLE = 0, ETCH = 1, CHEMISTRY = 2;
    /**
     * Store cost of one worked tick, in the same units as stored.
     */
    private static final long WORK = 6_000L;
    /**
     * Store units are twentieths of a millijoule, since storedMillijoules divides by 20, so the
     * capacity is 600,000 units, enough for 100 worked ticks from full.
     */
    private static final long CAPACITY = CAPACITY_MILLIJOULES * 20L;

    final SlotArray slots = new SlotArray(SIZE);
    String blueprint = "";
    /**
     * Paid ticks toward the current board and the current etchant batch; between ticks each stays
     * below its tick count.
     */
    int progress, chemistry;
    long stored;
    final PowerIn in = new PowerIn();
    /**
     * Whether the last simulated tick paid for work; status() and operating() read it.
     */
    boolean worked;

    public Lab(long key) {
        super(key);
    }

    /**
     * Each setter of this kind calls unplaced first, so it can only shape a lab before the lab
     * joins a site.
     */
    public Lab worked(boolean operating) { unplaced(); worked = operating; return this; }
    public Lab with(int slot, String item, int count) { unplaced(); slots.set(slot, item, count); return this; }

    public Lab selected(String id, int etchProgress, int chemistryProgress) {
        unplaced();
        // A null id becomes the empty string, which selected() reads as no blueprint; both
        // progress values are clamped below their tick counts, so a lab never starts with a board
        // or batch already due.
        blueprint = id == null ? "" : id;
        progress = clamp(etchProgress, 0, ETCH_TICKS - 1);
        chemistry = clamp(chemistryProgress, 0, CHEMISTRY_TICKS - 1);
        return this;
    }

    public Lab chargedWt(long wt) { unplaced(); stored = clamp(wt, 0L, CAPACITY); return this; }

    public Lab cable(int millivolts, int milliamps, int window) {
        unplaced();
        in.millivolts = millivolts;
        in.milliamps = milliamps;
        // Example: 24,000 mV at 250 mA gives 6,000 mW; the product is taken in long so that large
        // readings do not overflow int.
        in.milliwatts = (long) millivolts * (long) milliamps / 1_000L;
        in.window = in.live = clamp(window, 0, 5);
        return this;
    }

    private void unplaced() {
        if (site != null) throw new IllegalStateException("use an action once the lab is in a site");
    }

    public String blueprint() { return blueprint; }
    public int progress() { return progress; }
    public int chemistry() { return chemistry; }
    public long storedWt() { return stored; }
    public long storedMillijoules() { return stored / 20L; }
    public int cableMillivolts() { return in.millivolts; }
    public int cableMilliamps() { return in.milliamps; }
    public int cableWindow() { return in.window; }

    private Catalog.LabItems items() {
        Catalog.LabItems items = catalog().labItems();
        if (items == null) throw new IllegalStateException("the catalog knows no electronics lab");
        return items;
    }

    private Catalog.@Nullable LabBlueprint selected() {
        // The catalog lookup may also yield null, and callers treat that like having no blueprint.
        return blueprint.isEmpty() ? null : catalog().blueprint(blueprint);
    }

    private boolean is(int slot, String item) { return item.equals(slots.item(slot)); }

    private int count(String item) {
        int n = 0;
        for (int i = PARTS; i < SALVAGE; i++) if (item.equals(slots.item(i))) n += slots.count(i);
        return n;
    }

    private boolean outputFits(String made) {
        String out = slots.item(BOARD_OUTPUT);
        // Reads as: an empty slot, or the same item with room for one more; a different item in
        // the slot never fits.
        return out == null || out.equals(made)
                && slots.count(BOARD_OUTPUT) + 1 <= catalog().maxStack(out);
    }

    private boolean ready(Catalog.LabBlueprint b) {
        Catalog.LabItems items = items();
        // Ready needs the right blank and etchant items, every part counted across all six part
        // slots at or above the blueprint's need, and room for one more output board.
        if (!is(BLANK, items.blankBoard()) || !is(ETCHANT, items.etchant())) return false;
        for (var need : b.parts().entrySet())
            if (count(need.getKey()) < need.getValue()) return false;
        return outputFits(b.output());
    }

    private boolean chemistryInputs() {
        Catalog.LabItems items = items();
        String out = slots.item(ETCHANT_OUTPUT);
        // Needs salt, iron and a water bucket, plus an etchant output slot that is empty or holds
        // etchant below its max stack.
        return is(SALT, items.salt()) && is(IRON, items.ironIngot())
                && is(WATER, items.waterBucket())
                && (out == null || out.equals(items.etchant())
                    && slots.count(ETCHANT_OUTPUT) < catalog().maxStack(out));
    }

    private int work() {
        Catalog.LabBlueprint b = selected();
        // Etching wins whenever it can run, so chemistry only proceeds while etching is blocked.
        if (b != null && ready(b)) return ETCH;
        return chemistryInputs() ? CHEMISTRY : IDLE;
    }

    private long boardsLeft(Catalog.LabBlueprint b) {
        // Example: 5 blanks, 3 etchant, a part needing 2 with 7 present gives 3; an output max
        // stack of 64 already holding 62 leaves room for 2, so the result is 2.
        long n = min(slots.count(BLANK), slots.count(ETCHANT));
        for (var need : b.parts().entrySet())
            n = min(n, count(need.getKey()) / need.getValue());
        String out = slots.item(BOARD_OUTPUT);
        long room = catalog().maxStack(b.output())
                - (out == null ? 0 : slots.count(BOARD_OUTPUT));
        return min(n, room);
    }

    private void etch(Catalog.LabBlueprint b, long boards) {
        take(BLANK, boards);
        take(ETCHANT, boards);
        for (var need : b.parts().entrySet()) {
            long left = boards * need.getValue();
            // Parts come from the lowest-numbered matching slots first until boards times the need
            // is taken; callers only etch boards that ready or boardsLeft have already counted.
            for (int i = PARTS; i < SALVAGE && left > 0; i++)
                if (need.getKey().equals(slots.item(i))) {
                    long n = min(left, slots.count(i));
                    take(i, n);
                    left -= n;
                }
        }
        // Added items go to the ledger with code 2; removals made through take use code 3.
        slots.grow(BOARD_OUTPUT, b.output(), (int) boards);
        ledger().item(b.output(), 2, boards);
    }

    private void take(int slot, long n) {
        // The item is read before shrinking, so the ledger entry names it even if the slot ends up
        // empty.
        String item = slots.item(slot);
        slots.shrink(slot, (int) n);
        ledger().item(item, 3, n);
    }

    private void completeChemistry() {
        Catalog.LabItems items = items();
        take(SALT, 1);
        take(IRON, 1);
        take(WATER, 1);
        // The used water bucket is replaced by one empty bucket in the same slot, and that bucket
        // is recorded as an addition.
        slots.set(WATER, items.bucket(), 1);
        ledger().item(items.bucket(), 2, 1);
        slots.grow(ETCHANT_OUTPUT, items.etchant(), 1);
        ledger().item(items.etchant(), 2, 1);
        chemistry = 0;
    }

    private void salvage() {
        String board = slots.item(SALVAGE);
        if (board == null) return;
        var bill = catalog().salvage(board);
        if (bill == null) return;
        // Works on copies of the part slots, so a bill that does not fit in full leaves every slot
        // untouched and the board keeps waiting.
        String[] ids = new String[PART_SLOTS];
        int[] counts = new int[PART_SLOTS];
        for (int i = 0; i < PART_SLOTS; i++) {
            ids[i] = slots.item(PARTS + i);
            counts[i] = slots.count(PARTS + i);
        }
        for (var e : bill.entrySet())
            if (!insert(ids, counts, e.getKey(), e.getValue())) return;
        for (int i = 0; i < PART_SLOTS; i++) {
            int before = slots.count(PARTS + i);
            // Only the increase of each slot goes to the ledger.
            if (counts[i] > before)
                ledger().item(ids[i], 2, counts[i] - before);
            slots.set(PARTS + i, ids[i], counts[i]);
        }
        take(SALVAGE, 1);
    }

    private boolean insert(String[] ids, int[] counts, String item, int n) {
        // First tops up nonempty stacks of the same item to the max stack, then puts all that
        // remains into the first empty slot. It returns false only when leftovers find no empty
        // slot. Example: with a max stack of 64, a stack of 60 and a bill of 10, 4 join the stack
        // and 6 go to an empty slot.
        for (int i = 0; i < ids.length && n > 0; i++)
            if (item.equals(ids[i]) && counts[i] != 0) {
                int add = min(n, catalog().maxStack(item) - counts[i]);
                if (add > 0) {
                    counts[i] += add;
                    n -= add;
                }
            }
        for (int i = 0; i < ids.length && n > 0; i++)
            if (counts[i] == 0) {
                ids[i] = item;
                counts[i] = n;
                n = 0;
            }
        return n == 0;
    }

    private boolean salvageWaiting() {
        String board = slots.item(SALVAGE);
        return board != null && catalog().salvage(board) != null;
    }

    /** Stores one tick of cable supply, capped at capacity, and records it in the ledger. */
    private void receive(long supply) {
        long before = stored;
        if (supply > 0 && stored < CAPACITY)
            stored = min(CAPACITY, stored + supply);
        ledger().energy(stored - before, 0, supply);
    }

    private boolean spend() {
        // With less than WORK stored nothing is taken and the tick goes unpaid.
        if (stored < WORK) return false;
        stored -= WORK;
        ledger().energy(0, WORK, 0);
        return true;
    }

    private long runWorking(long n, long supply) {
        if (n <= 0) return 0;
        // When supply covers WORK every tick pays and the store grows by g each tick. uncapped
        // counts the ticks before the cap would cut in; after that the store sits at CAPACITY -
        // WORK. Example: stored 0 and supply 8,000 give g = 2,000 and uncapped = 296, so 300 ticks
        // end at 594,000.
        if (supply >= WORK) {
            long before = stored;
            long g = supply - WORK;
            long uncapped = stored + supply >= CAPACITY ? 0
                    : g == 0 ? Long.MAX_VALUE : ceilDiv(CAPACITY - supply - stored, g);
            stored = n <= uncapped ? stored + n * g : CAPACITY - WORK;
            // The first figure is the gain before spending: the net change plus everything spent.
            ledger().energy(stored - before + n * WORK, n * WORK, supply * n);
            return n;
        }
        long paid = 0;
        // Only a store near the cap can be cut on this tick, so that tick is run directly;
        // afterwards the store holds CAPACITY - WORK and, with supply below WORK, never reaches
        // the cap again, which leaves the rest to PoweredStore.
        if (stored + supply > CAPACITY) {
            receive(supply); spend();
            paid = 1;
            if (--n <= 0) return paid;
        }
        PoweredStore below = new PoweredStore(CAPACITY_MILLIJOULES);
        below.setStoredWt(stored);
        paid += below.run(n, supply, OPERATING_MILLIWATTS, ledger());
        stored = below.storedWt();
        return paid;
    }

    private long ticksForPaid(long k, long supply) {
        if (k <= 0) return 0;
        // Every tick pays when supply covers WORK, so k paid ticks take k ticks.
        if (supply >= WORK) return k;
        long first = 0, x = stored;
        // Mirrors runWorking: a capped first tick pays and leaves CAPACITY - WORK for the
        // remaining count.
        if (x + supply > CAPACITY) {
            if (k == 1) return 1;
            first = 1;
            k--;
            x = CAPACITY - WORK;
        }
        PoweredStore below = new PoweredStore(CAPACITY_MILLIJOULES);
        below.setStoredWt(x);
        long t = below.ticksForPaid(k, supply, OPERATING_MILLIWATTS);
        // Long.MAX_VALUE means the paid count is never reached, and it is passed on unchanged
        // rather than added to.
        return t == Long.MAX_VALUE ? t : first + t;
    }

    @Override void referenceTick(long tick) {
        // Order per tick: charge, advance the cable, try salvage, then etch or make etchant.
        receive(in.supply(site, key, tick));
        in.pass(1);
        salvage();
        Catalog.LabBlueprint b = selected();
        worked = false;
        if (b != null && ready(b)) {
            if (spend()) {
                worked = true;
                if (++progress >= ETCH_TICKS) {
                    progress = 0;
                    etch(b, 1);
                }
            }
        } else {
            // Etch progress resets only when the blueprint is not ready; a ready lab without power
            // keeps its progress.
            progress = 0;
            if (chemistryInputs()) {
                if (spend()) {
                    worked = true;
                    if (++chemistry >= CHEMISTRY_TICKS) completeChemistry();
                }
            } else chemistry = 0;
        }
        // synced always names the next tick still to be simulated.
        synced = tick + 1;
    }

    @Override void syncTo(long target) {
        while (synced < target) {
            // Each pass covers at most the span in which the cable supply stays the same.
            long n = min(target - synced, in.steady(site));
            long supply = in.supply(site, key, synced);
            salvage();
            int work = work();
            if (work == IDLE) {
                progress = 0;
                chemistry = 0;
                long before = stored;
                if (supply > 0 && stored < CAPACITY)
                    stored = n >= ceilDiv(CAPACITY - stored, supply) ? CAPACITY : stored + n * supply;
                ledger().energy(stored - before, 0, supply * n);
                worked = false;
                in.pass(n);
                synced += n;
                continue;
            }
            Catalog.LabBlueprint b = null;
            long untilChange;
            if (work == ETCH) {
                b = selected();
                // A waiting salvage board limits the span to one board, so that salvage gets
                // another chance at the next pass.
                long boards = salvageWaiting() ? 1 : boardsLeft(b);
                untilChange = ETCH_TICKS - progress + (boards - 1) * ETCH_TICKS;
            } else {
                progress = 0;
                untilChange = CHEMISTRY_TICKS - chemistry;
            }
            // All but the last tick run in closed form; the last goes through receive and spend so
            // that worked reflects it.
            long run = min(n, ticksForPaid(untilChange, supply));
            long paid = runWorking(run - 1, supply);
            receive(supply);
            if (worked = spend()) ++paid;
            if (work == ETCH) {
                // Example: progress 40 plus 260 paid ticks finishes 3 boards and leaves progress
                // 0.
                long boards = (progress + paid) / ETCH_TICKS;
                progress = (int) ((progress + paid) % ETCH_TICKS);
                if (boards > 0) etch(b, boards);
            } else {
                chemistry += (int) paid;
                if (chemistry >= CHEMISTRY_TICKS) completeChemistry();
            }
            in.pass(run);
            synced += run;
        }
    }

    @Override long nextVisibleChange() {
        int work = work();
        if (work == IDLE) return Long.MAX_VALUE;
        // Counts paid ticks to the next finished board or batch, then converts them to ticks at
        // the current supply.
        long need = work == ETCH ? ETCH_TICKS - progress : CHEMISTRY_TICKS - chemistry;
        long supply = in.supply(site, key, synced), steady = in.steady(site);
        long ticks = ticksForPaid(need, supply);
        // A change past the steady span is reported at the span's last tick, where the supply may
        // change.
        if (ticks > steady) return synced + steady - 1;
        return ticks == Long.MAX_VALUE ? ticks : synced + ticks - 1;
    }

    @Override public int resistanceMilliohms() { return RESISTANCE_MILLIOHMS; }
    @Override public int baseMilliamps() {
        // An idle lab asks for no base current.
        return work() == IDLE ? 0 : CircuitSolver.baseMilliamps(OPERATING_MILLIWATTS, 24_000);
    }
    @Override public int requestedMilliamps() {
        return CircuitSolver.request(baseMilliamps(), stored >= CAPACITY, 250);
    }
    @Override public PowerIn powerIn() { return in; }
    public boolean operating() { return worked; }

    public int status() {
        Catalog.LabBlueprint b = selected();
        if (b == null) return NO_BLUEPRINT;
        // A full output is reported before missing inputs, even when both apply.
        if (!outputFits(b.output())) return OUTPUT_FULL;
        if (!ready(b)) return MISSING;
        return operating() ? ETCHING : NO_POWER;
    }

    /**
     * Windowed power checks the cable window; otherwise the current supply is checked.
     */
    public boolean supplied() { return site.power.windowed() ? in.window > 0 : in.supply(site, key, synced) > 0; }

    @Override public int size() { return SIZE; }
    @Override public @Nullable String item(int slot) { return slots.item(slot); }
    @Override public int count(int slot) { return slots.count(slot); }
    @Override public int capacity(int slot, String item) { return catalog().slotCapacity(item); }
    @Override public boolean canInsert(int slot, String item) {
        Catalog.LabItems items = items();
        // Output slots fall to the default, which only accepts listed parts in the part slots, so
        // nothing can be inserted into them.
        return switch (slot) {
            case BLANK -> item.equals(items.blankBoard());
            case ETCHANT -> item.equals(items.etchant());
            case SALT -> item.equals(items.salt());
            case IRON -> item.equals(items.ironIngot());
            case WATER -> item.equals(items.waterBucket());
            case SALVAGE -> ItemKeys.base(item).equals(items.etchedBoard());
            default -> slot >= PARTS && slot < SALVAGE && items.parts().contains(item);
        };
    }
    @Override public boolean canExtract(int slot) { return slot == BOARD_OUTPUT || slot == ETCHANT_OUTPUT; }
    @Override public boolean fillable(int slot) { return slot != BOARD_OUTPUT && slot != ETCHANT_OUTPUT; }
    @Override public void set(int slot, @Nullable String item, int count) { slots.set(slot, item, count); }
    @Override SlotArray slots() { return slots; }

    @Override long energyWt() { return stored; }
    @Override long energyCapacityWt() { return CAPACITY; }

    void select(String id) {
        // Reselecting the current blueprint keeps its progress; any other id restarts the board.
        if (!blueprint.equals(id)) {
            blueprint = id;
            progress = 0;
        }
    }

    @Override byte type() { return TYPE; }

    /**
     * readState must read fields in exactly this order.
     */
    @Override void writeState(DataOutput out) throws IOException {
        out.writeUTF(blueprint);
        out.writeInt(progress);
        out.writeInt(chemistry);
        out.writeLong(stored);
        out.writeBoolean(worked);
        in.write(out);
        slots.write(out);
    }

    @Override void readState(DataInput in) throws IOException {
        blueprint = in.readUTF();
        progress = in.readInt();
        chemistry = in.readInt();
        stored = in.readLong();
        worked = in.readBoolean();
        // The parameter shadows the field, so the cable state is reached through this.
        this.in.read(in);
        slots.read(in);
    }
}
