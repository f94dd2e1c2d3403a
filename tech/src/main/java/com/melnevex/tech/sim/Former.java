package com.melnevex.tech.sim;

import com.melnevex.tech.machine.FormingCycle;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * A fuel-burning former with three slots: input, fuel, output. One input stack feeds fabrication; fuel
 * burns per worked tick; finished batches collect in the output until removed.
 */
public final class Former extends Machine {

    /**
     * Type tag returned by type(); it must stay distinct from every other machine's tag.
     */
    static final byte TYPE = 3;

    /** The recipe input consumed per batch. */
    public static final int INPUT = 0;

    /** Fuel to feed combustion. */
    public static final int FUEL = 1;

    /** Finished batches collect here. */
    public static final int OUTPUT = 2;

    /**
     * Indexed by INPUT, FUEL and OUTPUT, so size() must stay 3.
     */
    final SlotArray slots = new SlotArray(3);
    FormerRecipe recipe;
    int progress;
    int fuelRemaining;
    int fuelTotal;
    /**
     * Ticks worked per reference tick while the window lasts; overdrive() keeps it at least 1.
     */
    int overdrive = 1;
    long overdriveUntil;

    public Former(long key, FormerRecipe recipe) {
        super(key);
        this.recipe = recipe;
    }

    /** Stock a slot once before placing. */
    public Former with(int slot, String item, int count) {
        if (site != null) {
            throw new IllegalStateException("use an action once the former is in a site");
        }
        slots.set(slot, item, count);
        return this;
    }

    /** Resume mid-burn. */
    public Former burning(int remaining, int total) {
        if (site != null) {
            throw new IllegalStateException("use an action once the former is in a site");
        }
        fuelRemaining = remaining;
        fuelTotal = total;
        return this;
    }

    /** Resume mid-fabrication. */
    public Former progress(int progress) {
        if (site != null) {
            throw new IllegalStateException("use an action once the former is in a site");
        }
        this.progress = progress;
        return this;
    }

    public FormerRecipe recipe() {
        return recipe;
    }

    public int progress() {
        return progress;
    }

    public int fuelRemaining() {
        return fuelRemaining;
    }

    public int fuelTotal() {
        return fuelTotal;
    }

    /** The block's status: 0 no input, 2 output full, 1 no fuel, 3 working. Fuel is checked after the output-room gate. */
    public int status() {
        if (!hasInput()) {
            return 0;
        } else if (!hasRoom()) {
            return 2;
        } else {
            // A burn in progress counts as fuel even with an empty fuel slot, so the last lit item
            // still reads as working.
            return fuelRemaining > 0 || fuelTicks(slots.item(FUEL)) != 0 ? 3 : 1;
        }
    }

    /** Input present and recipe-matched: would the former work if it had fuel. */
    private boolean hasInput() {
        return recipe.accepts(catalog(), slots.item(INPUT))
                && slots.count(INPUT) >= recipe.inputCount();
    }

    private boolean hasRoom() {
        var present = slots.item(OUTPUT);
        return FormingCycle.hasOutputRoom(
                slots.count(OUTPUT),
                recipe.outputCount(),
                catalog().slotCapacity(recipe.output()),
                recipe.output().equals(present));
    }

    private int fuelTicks(@Nullable String item) {
        return item == null ? 0 : catalog().formerFuelTicks(item);
    }

    /** How many more batches the output can collect. */
    private int roomFor() {
        int present = slots.count(OUTPUT);
        // An output slot holding a different item takes no batches at all.
        if (present > 0 && !recipe.output().equals(slots.item(OUTPUT))) {
            return 0;
        }
        // Integer division drops partial batches: capacity 64 holding 60 with 3 per batch leaves
        // room for 1.
        return (catalog().slotCapacity(recipe.output()) - present) / recipe.outputCount();
    }

    @Override
    void referenceTick(long tick) {
        // Pace gives the number of worked ticks to run for this one tick, so overdrive repeats
        // workTick rather than scaling it.
        var times = pace(tick);
        while (times-- > 0) {
            workTick();
        }
        synced = tick + 1;
    }

    void overdrive(int factor, long until) {
        overdrive = Math.max(1, factor);
        overdriveUntil = until;
    }

    private int pace(long tick) {
        return tick < overdriveUntil ? overdrive : 1;
    }

    /** One worked tick. */
    private void workTick() {
        boolean validInput = hasInput();
        boolean canProcess = validInput && hasRoom();

        // Losing valid input discards partial progress, while a full output keeps it.
        if (!validInput && progress != 0) {
            progress = 0;
        }

        // Consume one fuel only when the former can work this tick — idle draws no charge.
        if (canProcess && fuelRemaining == 0) {
            var fuel = slots.item(FUEL);
            int ticks = fuelTicks(fuel);
            if (ticks > 0) {
                slots.shrink(FUEL, 1);
                ledger().item(fuel, 3, 1);
                fuelTotal = ticks;
                fuelRemaining = ticks;
                ledger().heatLit(ticks);
            }
        }

        // The fuel already loaded is billed as burned heat by the drop in fuelRemaining, so a lit
        // item is logged once as lit and then tick by tick as burned.
        var step = FormingCycle.advance(progress, recipe.ticks(), fuelRemaining, canProcess);
        progress = step.progress();
        ledger().heatBurned(fuelRemaining - step.fuelRemaining());
        fuelRemaining = step.fuelRemaining();

        if (step.completed()) {
            // One completion can finish several batches at once, capped by both the input on hand
            // and the output room.
            finish(FormingCycle.batches(slots.count(INPUT) / recipe.inputCount(), roomFor()));
        }
    }

    private void finish(long batches) {
        var input = slots.item(INPUT);
        // Casts to int assume batches times the per-batch count stays within slot sizes.
        int used = (int) (batches * recipe.inputCount());
        int made = (int) (batches * recipe.outputCount());
        slots.shrink(INPUT, used);
        ledger().item(input, 3, used);
        slots.grow(OUTPUT, recipe.output(), made);
        ledger().item(recipe.output(), 2, made);
    }

    /**
     * Catches the former up to {@code target} in bulk. While overdrive is active, the overdriven stretch
     * is replayed first by backdating the clock by the overdrive factor, then the rest runs at normal pace.
     */
    @Override
    void syncTo(long target) {
        // The clock is moved back so that the overdriven ticks in the window are each replayed as
        // a normal tick. For example, with synced 100, end 110 and factor 3, synced becomes 80 and
        // jump covers 30 worked ticks.
        if (target > synced && synced < overdriveUntil && overdrive > 1) {
            long end = Math.min(target, overdriveUntil);
            synced = end - (end - synced) * overdrive;
            jump(end);
        }
        jump(target);
    }

    /** Bulk forward replay up to {@code target}, one run per pass bounded by batches, fuel and the horizon. */
    private void jump(long target) {
        while (synced < target) {
            long n = target - synced;
            // Passes end the whole catch-up once nothing can change until an outside action, so
            // the remaining span is skipped in one step.
            if (!hasInput()) {
                progress = 0;
                synced = target;
                return;
            }
            if (!hasRoom()) {
                synced = target;
                return;
            }
            int perFuel = fuelTicks(slots.item(FUEL));
            int fuelItems = perFuel > 0 ? slots.count(FUEL) : 0;
            if (fuelRemaining == 0 && fuelItems == 0) {
                synced = target;
                return;
            }
            int ticks = recipe.ticks();
            // This total must match what workTick passes to FormingCycle.batches, which finishes
            // up to 8 batches per completed cycle.
            long total = Math.min(slots.count(INPUT) / recipe.inputCount(), roomFor());
            long cycles = Math.ceilDiv(total, 8);
            // These are the ticks until the last cycle completes. For example, ticks 200, progress
            // 50 and 20 batches give 3 cycles and 150 + 2*200 = 550.
            long toLastCycle = ticks - progress + (cycles - 1) * ticks;
            long fuelLeft = fuelRemaining + (long) fuelItems * perFuel;
            long run = Math.min(n, Math.min(toLastCycle, fuelLeft));
            // toLastCycle is positive and fuelLeft is positive on this branch, so run >= 1.
            long done = (progress + run) / ticks;
            // Fuel items are lit only for the ticks the loaded burn cannot cover. For example, run
            // 100, fuelRemaining 30 and perFuel 40 light 2 items.
            long lit = run <= fuelRemaining ? 0 : Math.ceilDiv(run - fuelRemaining, perFuel);
            if (lit > 0) {
                var fuel = slots.item(FUEL);
                slots.shrink(FUEL, (int) lit);
                ledger().item(fuel, 3, lit);
                ledger().heatLit(lit * perFuel);
                fuelTotal = perFuel;
            }
            fuelRemaining = (int) (fuelRemaining + lit * perFuel - run);
            ledger().heatBurned(run);
            progress = (int) ((progress + run) % ticks);
            if (done > 0) {
                // Each completed cycle finishes up to 8 batches, and never more than total.
                finish(Math.min(done * 8, total));
            }
            synced += run;
        }
    }

    @Override
    long nextVisibleChange() {
        if (!hasInput() || !hasRoom()) {
            return Long.MAX_VALUE;
        }
        boolean fuel = fuelTicks(slots.item(FUEL)) > 0;
        if (fuelRemaining == 0 && !fuel) {
            return Long.MAX_VALUE;
        }
        int f = pace(synced);
        // The batch completes on the tick before the one returned, because synced counts ticks
        // already applied.
        long batch = synced + Math.ceilDiv(recipe.ticks() - progress, f) - 1;
        // A new fuel item is lit when the current burn runs out; with no fuel item waiting,
        // burn-out alone changes nothing visible.
        long light = fuel ? synced + fuelRemaining / f : Long.MAX_VALUE;
        return Math.min(batch, light);
    }

    /** Recipe select; progress resets when the recipe changes. */
    void selectRecipe(FormerRecipe selected) {
        // Recipes are compared by key, so reselecting the same recipe keeps its progress.
        if (!recipe.key().equals(selected.key())) {
            recipe = selected;
            progress = 0;
        }
    }

    @Override
    public int size() {
        return 3;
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
        return slot == INPUT ? recipe.accepts(catalog(), item) : slot == FUEL && fuelTicks(item) > 0;
    }

    @Override
    public boolean canExtract(int slot) {
        return slot == OUTPUT;
    }

    @Override
    public boolean fillable(int slot) {
        return slot != OUTPUT;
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
    long heat() {
        return fuelRemaining;
    }

    @Override
    byte type() {
        return TYPE;
    }

    @Override
    void writeState(DataOutput out) throws IOException {
        // readState must read these fields in this same order. The recipe is written by key and
        // looked up in the catalog again when read.
        out.writeUTF(recipe.key());
        out.writeInt(progress);
        out.writeInt(fuelRemaining);
        out.writeInt(fuelTotal);
        slots.write(out);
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
        var key = in.readUTF();
        var found = catalog().formerRecipe(key);
        if (found == null) {
            throw new IOException("unknown former recipe " + key);
        }
        recipe = found;
        progress = in.readInt();
        fuelRemaining = in.readInt();
        fuelTotal = in.readInt();
        slots.read(in);
        if (version >= 6) {
            overdrive = in.readInt();
            overdriveUntil = in.readLong();
        }
    }
}
