package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * The Coal Generator: one fuel slot, a capacitor, and a burn gauge.
 * Slot 0 accepts only items with coal-generator burn time
 * ({@link Catalog#generatorFuelTicks} > 0) and cannot be extracted from.
 */
public final class Generator extends Node implements Inventory {
    static final byte TYPE = 6;

    final SlotArray slots = new SlotArray(1);
    /**
     * Twenty of these units make one millijoule; storedMillijoules truncates, so a stored value of
     * 39 reports 1.
     */
    long stored; // milliwatt ticks; capacity fixed
    int burn; // remaining burn ticks
    int fuelTotal; // total burn ticks of the lit item

    public Generator(long key) {
        super(key);
    }

    public Generator with(String item, int count) {
        unplaced();
        slots.set(0, item, count);
        return this;
    }

    public Generator chargedWt(long wt) {
        unplaced();
        // Clamp keeps the scripted charge within 0 and 1,920,000 so it never exceeds what the net
        // would accept.
        stored = Math.clamp(wt, 0L, capacityWt());
        return this;
    }

    /** Sets a mid-burn state (fuel needn't be in the slot). */
    public Generator burning(int remaining, int total) {
        unplaced();
        // total is capped at 16000 and remaining at total, so a scripted gauge never reads above
        // full.
        fuelTotal = Math.clamp(total, 0, 16000);
        burn = Math.clamp(remaining, 0, fuelTotal);
        return this;
    }

    private void unplaced() {
        // Builders only work on a detached generator; once placed, state changes must go through
        // actions so the ledger sees them.
        if (site != null) {
            throw new IllegalStateException("use an action once the generator is in a site");
        }
    }

    public static long capacityWt() {
        return 1920000L;
    }

    public long storedWt() {
        return stored;
    }

    public long storedMillijoules() {
        return stored / 20L;
    }

    public int fuelRemaining() {
        return burn;
    }

    public int fuelTotal() {
        return fuelTotal;
    }

    /** Burn ticks of the item in the slot (0 = not fuel). */
    int itemTicks() {
        String item = slots.item(0);
        return item == null ? 0 : catalog().generatorFuelTicks(item);
    }

    public boolean enabled() {
        return com.melnevex.tech.electricity.PowerNet.enabled(source());
    }

    com.melnevex.tech.electricity.PowerNet.Source source() {
        return com.melnevex.tech.electricity.PowerNet.coalGenerator(
                key, stored, burn, itemTicks(), slots.count(0));
    }

    /**
     * Merges what the power net decided back into this node and books every change in the ledger.
     */
    void absorb(com.melnevex.tech.electricity.PowerNet.Source after) {
        long before = stored;
        stored = after.store().milliwattTicks();
        ledger().energyStored(stored - before);
        var fuel = (com.melnevex.tech.electricity.PowerNet.Burner) after.fuel();
        // Items that left the slot turned into burn ticks this advance;
        // the refill stamps the lit item's total for the gauge.
        int lit = slots.count(0) - fuel.items();
        // Read before the slot shrinks, so it still reflects the item just lit even if the slot
        // empties.
        int perItem = itemTicks();
        if (lit > 0) {
            String item = slots.item(0);
            slots.shrink(0, lit);
            ledger().item(item, 3, lit);
            ledger().heatLit((long) lit * perItem);
            // Only a fresh light resets the gauge total; a burn carried on from before keeps its
            // old total.
            fuelTotal = perItem;
        }
        // Burned heat is old burn plus newly lit ticks minus what remains. Burn 10, one 1600-tick
        // item lit, 1605 left: 5 burned.
        ledger().heatBurned(burn + (long) Math.max(0, lit) * perItem - fuel.burnTicks());
        burn = fuel.burnTicks();
    }

    @Override
    long energyWt() {
        return stored;
    }

    @Override
    long energyCapacityWt() {
        return capacityWt();
    }

    @Override
    long heat() {
        return burn; // the "heat" gauge is the burn gauge
    }

    @Override
    public int size() {
        return 1;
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
        // Insertion is gated on fuel value alone; capacity is left to the catalog's slot cap.
        return catalog().generatorFuelTicks(item) > 0;
    }

    @Override
    public boolean canExtract(int slot) {
        return false;
    }

    @Override
    public void set(int slot, @Nullable String item, int count) {
        slots.set(slot, item, count);
    }

    @Override
    @Nullable Inventory inventory() {
        return this;
    }

    @Override
    SlotArray slots() {
        return slots;
    }

    @Override
    byte type() {
        return TYPE;
    }

    @Override
    void writeState(DataOutput out) throws IOException {
        out.writeLong(stored);
        out.writeInt(burn);
        out.writeInt(fuelTotal);
        slots.write(out);
    }

    @Override
    void readState(DataInput in) throws IOException {
        stored = in.readLong();
        burn = in.readInt();
        fuelTotal = in.readInt();
        slots.read(in);
    }
}
