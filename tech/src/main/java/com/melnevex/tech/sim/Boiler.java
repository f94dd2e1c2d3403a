package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * A boiler node: every five ticks, on its phase, it burns fuel from its slot,
 * takes in outside heat, boils water into steam and pushes steam into the
 * pipes. Heat and boil decisions are BoilerBlockEntity's.
 */
public final class Boiler extends Node implements Inventory {

    /**
     * Type byte used by the site's node serialization; it must stay unique among node types.
     */
    static final byte TYPE = 9;

    /** The boiler runs a cycle every five ticks. */
    public static final int CYCLE = 5;

    final SlotArray slots = new SlotArray(1);
    int water;
    int steam;
    int drum;
    int heat;
    int fuel;
    int fuelTotal;
    long heatIn;
    int heated;
    int made;          // steam boiled per second in the last cycle
    /**
     * Stored as an ordinal and written as one byte, so BoilerBlockEntity.Status must keep its
     * order and stay under 128 values.
     */
    int status = com.melnevex.tech.steam.BoilerBlockEntity.Status.NO_FUEL.ordinal();
    boolean burning;

    public Boiler(long key) {
        super(key);
    }

    public Boiler with(@Nullable String item, int count) {
        unplaced();
        slots.set(0, item, count);
        return this;
    }

    public Boiler tanks(int water, int steam) {
        unplaced();
        // Water is capped at 1000 mB and steam at 8000 mB, the same caps fillWater and changeTank
        // use.
        this.water = Math.clamp(water, 0, 1000);
        this.steam = Math.clamp(steam, 0, 8000);
        return this;
    }

    public Boiler drum(int drum) {
        unplaced();
        this.drum = Math.clamp(drum, 0, 1672);
        return this;
    }

    /** Heat taken in from outside, and the heated counter. */
    public Boiler outsideHeat(long heatIn, int heated) {
        unplaced();
        this.heatIn = Math.clamp(heatIn, 0L, 1_500_000L);
        this.heated = Math.clamp(heated, 0, 250);
        return this;
    }

    /** Display state: status ordinal, steam made, and whether it burns. */
    public Boiler shown(int status, int made, boolean burning) {
        unplaced();
        this.status = Math.clamp(status, 0, com.melnevex.tech.steam.BoilerBlockEntity.Status.values().length - 1);
        // made is stored as given, without clamping, unlike the other fields.
        this.made = made;
        this.burning = burning;
        return this;
    }

    /** A lit fire: current heat, burn remaining, and the item's burn total. */
    public Boiler fire(int heat, int remaining, int total) {
        unplaced();
        this.heat = Math.clamp(heat, 0, 1000);
        this.fuelTotal = Math.clamp(total, 0, 16000);
        // remaining is clamped after total, so the burn left can never exceed the burn total.
        this.fuel = Math.clamp(remaining, 0, fuelTotal);
        return this;
    }

    /**
     * The builder setters only work before placement; once the boiler is in a site, state changes
     * go through actions.
     */
    private void unplaced() {
        if (site != null) {
            throw new IllegalStateException("use an action once the boiler is in a site");
        }
    }

    public int water() { return water; }
    public int steam() { return steam; }
    public int drum() { return drum; }
    public int heatLevel() { return heat; }
    public int fuelRemaining() { return fuel; }
    public int fuelTotal() { return fuelTotal; }
    public long heatIn() { return heatIn; }
    public int heated() { return heated; }

    /** Steam made per second in the last cycle. */
    public int made() { return made; }
    public int status() { return status; }
    public boolean burning() { return burning; }

    /** Whether the fire is live: burning fuel, or heated from outside. */
    public boolean lit() { return burning || heated > 0; }

    /** Boilers tick when tick % CYCLE == phase. */
    public int phase() {
        // floorMod keeps the phase in 0..4 even for a negative key, so boilers spread across the
        // five ticks of a cycle by key.
        return Math.floorMod(key, CYCLE);
    }

    /** The outside heat this boiler can take, now. */
    public long heatRoomMilliwatts() {
        return com.melnevex.tech.steam.BoilerBlockEntity
            .heatRoomMilliwatts(water, steam, drum, heat, burning, heatIn);
    }

    /** Burn ticks the current fuel-slot item buys. */
    int itemTicks() {
        String item = slots.item(0);
        return item == null ? 0 : catalog().boilerFuelTicks(item);
    }

    /** Take up to the offered heat, as much as the boiler can use; returns what it took. */
    long acceptHeat(long millijoules) {
        long used = com.melnevex.tech.steam.BoilerBlockEntity
            .heatTaken(water, steam, drum, heatIn, millijoules);
        heatIn += used;
        return used;
    }

    /**
     * One burn cycle: the shared engine decides fuel, heat and boiling; this
     * books the result, stores the new state and pushes steam into the pipes.
     */
    void cycle(long tick) {
        String item = slots.item(0);
        com.melnevex.tech.steam.BoilerBlockEntity.Cycle c =
            com.melnevex.tech.steam.BoilerBlockEntity.cycle(water, steam, heat, fuel, fuelTotal,
                itemTicks(), drum, heatIn);
        Ledger books = ledger();
        // Burn is measured from the old fuel, or from the new total when a fresh item was lit. For
        // example, lighting a 1600-tick item that ends the cycle at 1595 books 5.
        int alight = fuel;
        if (c.litOne()) {
            slots.shrink(0, 1);
            // The consumed fuel item is booked before the state is replaced by the cycle result.
            books.item(item, 3, 1L);
            books.heatLit(c.fuelTotal());
            alight = c.fuelTotal();
        }
        books.heatBurned(alight - c.fuel());
        books.boiled(c.drawn(), c.boiled());
        water = c.water();
        steam = c.steam();
        drum = c.drum();
        heat = c.heat();
        fuel = c.fuel();
        fuelTotal = c.fuelTotal();
        heatIn = c.heatIn();
        heated = c.heated();
        // Boiled per cycle scaled to per second at 20 ticks a second: 10 mB in a 5-tick cycle
        // gives 40.
        made = c.boiled() * 20 / CYCLE;
        status = c.status().ordinal();
        burning = c.burning();

        // push up to 500 mB of steam into the pipes
        steam -= site.pipes
                .push(site, this, 1, Math.min(steam, 500), tick);
    }

    @Override
    void referenceTick(long tick) {
        if (Math.floorMod(tick, CYCLE) == phase()) {
            cycle(tick);
        }
        // The boiler counts as synced through this tick even on ticks off its phase.
        synced = tick + 1;
    }

    /** Add up to amount mB of water, within the 1000 mB tank; returns what went in. */
    int fillWater(int amount) {
        // n goes negative if water is somehow above 1000; the guard and the max keep that from
        // draining water or being reported.
        int n = Math.min(amount, 1000 - water);
        if (n > 0) water += n;
        return Math.max(0, n);
    }

    @Override int waterMb() { return water; }
    @Override int steamMb() { return steam; }
    @Override int drumMb() { return drum; }
    /**
     * For a boiler, heat() reports the burn remaining, not the heat level.
     */
    @Override long heat() { return fuel; }

    /**
     * Change tank 0 (water) or else the steam tank by delta, clamped to the
     * tank; returns the actual change.
     */
    int changeTank(int tank, int delta) {
        // Any tank index other than 0 means the steam tank.
        if (tank == 0) {
            // Widening to long keeps water + delta from overflowing int before the clamp.
            int after = Math.clamp((long) water + delta, 0, 1000);
            int d = after - water;
            water = after;
            return d;
        }
        int after = Math.clamp((long) steam + delta, 0, 8000);
        int d = after - steam;
        steam = after;
        return d;
    }

    // ---- inventory -------------------------------------------------------

    @Override public int size() { return 1; }
    @Override public @Nullable String item(int slot) { return slots.item(slot); }
    @Override public int count(int slot) { return slots.count(slot); }

    /** A fuel slot holds one stack's worth of fuel items. */
    @Override public int capacity(int slot, String item) { return catalog().slotCapacity(item); }

    /** Automation inserts what carries a boiler burn time. */
    @Override public boolean canInsert(int slot, String item) { return catalog().boilerFuelTicks(item) > 0; }

    /**
     * The fuel slot is never extracted by automation.
     */
    @Override public boolean canExtract(int slot) { return false; }

    @Override
    public void set(int slot, @Nullable String item, int count) {
        slots.set(slot, item, count);
    }

    @Override @Nullable Inventory inventory() { return this; }
    @Override SlotArray slots() { return slots; }

    @Override byte type() { return TYPE; }

    @Override
    void writeState(DataOutput out) throws IOException {
        out.writeInt(water);
        out.writeInt(steam);
        out.writeInt(heat);
        out.writeInt(fuel);
        out.writeInt(fuelTotal);
        out.writeInt(made);
        out.writeByte(status);
        out.writeBoolean(burning);
        slots.write(out);
        // The v4 fields go last so that older streams, which end before them, can still be read.
        out.writeInt(drum);          // v4: drum, outside heat, heated
        out.writeLong(heatIn);
        out.writeInt(heated);
    }

    @Override
    void readState(DataInput in) throws IOException {
        // With no version given, the stream is read as the current layout, which includes the v4
        // fields.
        readState(in, 5);
    }

    @Override
    void readState(DataInput in, int version) throws IOException {
        water = in.readInt();
        steam = in.readInt();
        heat = in.readInt();
        fuel = in.readInt();
        fuelTotal = in.readInt();
        made = in.readInt();
        status = in.readByte();
        burning = in.readBoolean();
        slots.read(in);
        if (version >= 4) {
            drum = in.readInt();
            heatIn = in.readLong();
            heated = in.readInt();
        } else {
            // Streams before v4 lack these fields, so they start at zero.
            heated = 0;
            drum = 0;
            heatIn = 0L;
        }
    }
}
