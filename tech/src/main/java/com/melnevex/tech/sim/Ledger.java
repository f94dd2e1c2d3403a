package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Conservation bookkeeping.
 *
 * <p>Every mutation the simulation makes to a store is also recorded here.
 * {@link #verify(Site)} recomputes what the nodes hold and throws the moment
 * ledger and nodes disagree.
 *
 * <p>Each {@link Node} books what it already holds when it joins a site
 * ({@code PLACED}) and takes it back out when it leaves ({@code TAKEN}).
 */
public final class Ledger {
    /**
     * Reason codes index a row at 1 + reason, so a new reason must stay below REASONS and also be
     * placed in item's in/out switch.
     */
    public static final int PLACED = 0, TAKEN = 1, PRODUCED = 2, CONSUMED = 3,
        IMPORTED = 4, EXPORTED = 5;
    private static final int REASONS = 6;

    /**
     * Row layout: slot 0 is the running expected count, and slots 1..REASONS hold the gross total
     * booked under each reason.
     */
    private final Map<String, long[]> items = new HashMap<>();   // [expected, then per-reason]
    private long heat, heatLit, heatBurned, heatPlaced;   // burn ticks: plus lit and placed, minus burned
    private long energy, energyPlaced;    // plus delivered and placed, minus drawn
    private long delivered, drawn, offered;   // mWt delivered, drawn, offered
    // The wire's own books: what enters (generated, unpaid) must equal what
    // leaves (delivered, stored, lost, overflow).
    private long generated;
    private long wireDelivered, wireStored;
    private long wireLoss, overflow;
    private long unpaid;
    // Fluid, the same as items: what the nodes already hold when they join a
    // site, plus every pump pull and boiled mB, minus what they spend.
    private final long[] fluid = new long[2];        // water, steam
    private final long[] fluidPlaced = new long[2];  // what the nodes already hold
    private long pumped, boiled, steamUsed;          // mB drawn, boiled, spent
    // Water the boilers took, mB, and the drum's books.
    private long waterBoiled, drum, drumPlaced;

    /**
     * A zero count returns before the row is created, so an item first booked with 0 gets no row
     * and verify does not list it as booked.
     */
    void item(String item, int reason, long n) {
        if (n == 0) return;
        long[] row = items.computeIfAbsent(item, k -> new long[REASONS + 1]);
        row[1 + reason] += n;
        // PLACED, PRODUCED and IMPORTED raise the expected count; every other reason, including
        // any code with no case of its own, lowers it.
        row[0] += switch (reason) {
            case PLACED, PRODUCED, IMPORTED -> n;   // in
            default -> -n;   // out
        };
    }

    /**
     * Each heat method moves the running total and one gross counter together, so heat always
     * equals placed plus lit minus burned.
     */
    void heatPlaced(long ticks) { heat += ticks; heatPlaced += ticks; }
    void heatLit(long ticks) { heat += ticks; heatLit += ticks; }
    void heatBurned(long ticks) { heat -= ticks; heatBurned += ticks; }

    void energyPlaced(long wt) { energy += wt; energyPlaced += wt; }

    /** One consumer's delivered, drawn and offered energy, booked */
    void energy(long deliveredWt, long drawnWt, long offeredWt) {
        // The store's balance moves by the net amount only; offered feeds curtailedWt and the
        // delivered-not-above-offered check in verify.
        energy += deliveredWt - drawnWt;
        delivered += deliveredWt; drawn += drawnWt; offered += offeredWt;
    }

    /** Energy put straight into a store, outside the wire's books */
    void energyStored(long wt) {
        // This raises energy without touching the wire counters, so such energy is never part of
        // the wire-balance check in verify.
        energy += wt;
    }

    /** What a node already holds, booked when it joins a site */
    void fluidPlaced(int kind, long mb) { fluid[kind] += mb; fluidPlaced[kind] += mb; }
    void drumPlaced(long held) { drum += held; drumPlaced += held; }
    /** Water a pump pulled in, straight into the site's books */
    void pumped(long mb) { fluid[0] += mb; pumped += mb; }
    /** A boil: water in, steam out, the difference booked to the drum */
    void boiled(long waterMb, long steamMb) {
        // The water and steam totals move by their own amounts. The mismatch is not lost; it is
        // carried in drum.
        fluid[0] -= waterMb; fluid[1] += steamMb; boiled += steamMb;
        // The water is scaled by 1672 before the steam is taken off. For example, 1 mB of water
        // boiled into 1000 mB of steam adds 1*1672 - 1000 = 672 to drum.
        waterBoiled += waterMb; drum += waterMb * 1672L - steamMb;
    }
    /** Steam a turbine spent */
    void steamUsed(long mb) { fluid[1] -= mb; steamUsed += mb; }
    /** What a wire booked this cycle, and where each milliwatt ended up */
    void wire(long generated, long delivered, long stored, long wireLoss,
              long overflow, long unpaid) {
        // Every argument is added to a running sum, so this may be called once per wire per cycle;
        // verify checks only the summed balance.
        this.generated += generated;
        wireDelivered += delivered; wireStored += stored;
        this.wireLoss += wireLoss; this.overflow += overflow; this.unpaid += unpaid;
    }

    /** A copy of the books as they stand */
    Ledger copy() {
        var c = new Ledger();
        // Each row is cloned so that later bookings on this ledger do not move the copy's rows.
        for (var e : items.entrySet()) c.items.put(e.getKey(), e.getValue().clone());
        c.heat = heat; c.heatLit = heatLit; c.heatBurned = heatBurned; c.heatPlaced = heatPlaced;
        c.energy = energy; c.energyPlaced = energyPlaced;
        c.delivered = delivered; c.drawn = drawn; c.offered = offered;
        c.generated = generated; c.wireDelivered = wireDelivered; c.wireStored = wireStored;
        c.wireLoss = wireLoss; c.overflow = overflow; c.unpaid = unpaid;
        System.arraycopy(fluid, 0, c.fluid, 0, 2);
        System.arraycopy(fluidPlaced, 0, c.fluidPlaced, 0, 2);
        c.pumped = pumped; c.boiled = boiled; c.steamUsed = steamUsed;
        c.waterBoiled = waterBoiled; c.drum = drum; c.drumPlaced = drumPlaced;
        return c;
    }

    /** Add (after - before) x q to these books: q repeats of the change one
     *  period made. Items missing from {@code before} count as zero there. */
    void addPeriods(Ledger before, Ledger after, long q) {
        for (var e : after.items.entrySet()) {
            var a = e.getValue();
            var b = before.items.get(e.getKey());
            var dst = items.computeIfAbsent(e.getKey(), k -> new long[REASONS + 1]);
            // The loop runs to dst.length, which equals a.length only while every row is REASONS +
            // 1 long.
            for (int i = 0; i < dst.length; i++) dst[i] += q * (a[i] - (b == null ? 0 : b[i]));
        }
        heat += q * (after.heat - before.heat); heatLit += q * (after.heatLit - before.heatLit);
        heatBurned += q * (after.heatBurned - before.heatBurned);
        heatPlaced += q * (after.heatPlaced - before.heatPlaced);
        energy += q * (after.energy - before.energy);
        energyPlaced += q * (after.energyPlaced - before.energyPlaced);
        delivered += q * (after.delivered - before.delivered);
        drawn += q * (after.drawn - before.drawn); offered += q * (after.offered - before.offered);
        generated += q * (after.generated - before.generated);
        wireDelivered += q * (after.wireDelivered - before.wireDelivered);
        wireStored += q * (after.wireStored - before.wireStored);
        wireLoss += q * (after.wireLoss - before.wireLoss);
        overflow += q * (after.overflow - before.overflow); unpaid += q * (after.unpaid - before.unpaid);
        for (int k = 0; k < 2; k++) {
            fluid[k] += q * (after.fluid[k] - before.fluid[k]);
            fluidPlaced[k] += q * (after.fluidPlaced[k] - before.fluidPlaced[k]);
        }
        pumped += q * (after.pumped - before.pumped);
        boiled += q * (after.boiled - before.boiled);
        steamUsed += q * (after.steamUsed - before.steamUsed);
        waterBoiled += q * (after.waterBoiled - before.waterBoiled);
        drum += q * (after.drum - before.drum);
        drumPlaced += q * (after.drumPlaced - before.drumPlaced);
    }

    public long expected(String item) {
        long[] row = items.get(item); return row == null ? 0 : row[0];
    }

    public long total(String item, int reason) {
        long[] row = items.get(item); return row == null ? 0 : row[1 + reason];
    }

    public long deliveredWt() { return delivered; }
    public long drawnWt() { return drawn; }
    /**
     * Curtailment is derived rather than stored, as offered minus delivered. verify keeps this
     * from going negative.
     */
    public long curtailedWt() { return offered - delivered; }

    /** Burn ticks burned. */
    public long heatBurned() { return heatBurned; }

    /** mWt generated on the wire. */
    public long generatedWt() { return generated; }

    /** mWt the wire lost. */
    public long wireLossWt() { return wireLoss; }

    public long pumpedMb() { return pumped; }
    public long boiledMb() { return boiled; }

    /** Water the boilers took, mB. */
    public long waterBoiledMb() { return waterBoiled; }

    public long steamUsedMb() { return steamUsed; }

    /** Recompute what the nodes hold and check it against the books. */
    public void verify(Site site) {
        var held = new HashMap<String, Long>();
        long burn = 0;
        long powered = 0;
        long tank = 0;
        long steam = 0;
        long drum = 0;
        for (Node node : site.nodes()) {
            // Port contents are excluded here, matching bookHoldings and unbookHoldings. Both
            // sides must skip ports or the totals diverge.
            if (node instanceof Port) continue;   // ports are not counted as holdings
            var slots = node.slots();
            if (slots != null) {
                for (int i = 0; i < slots.size(); i++) {
                    String item = slots.item(i);
                    int n = slots.count(i);
                    // A slot is consistent only if it is either empty with a null item, or holds a
                    // positive count with an item. Any other pairing, or a negative count, is
                    // corrupt.
                    if ((item == null) != (n == 0) || n < 0) {
                        throw new IllegalStateException("node " + node.key()
                            + " slot " + i + " holds " + n + " of " + item);
                    }
                    // The count is widened to long before summing, so many full slots cannot
                    // overflow an int total.
                    if (item != null) held.merge(item, (long) n, Long::sum);
                }
            }
            burn += node.heat();
            // Negative fluid is an error
            int lifoid = node.waterMb(), vaporous = node.steamMb();
            if (lifoid < 0 || vaporous < 0) {
                throw new IllegalStateException("node " + node.key() + " holds "
                    + lifoid + " mB of water, " + vaporous + " of steam");
            }
            tank += lifoid;
            steam += vaporous;
            int dmb = node.drumMb();
            if (dmb < 0) throw new IllegalStateException("node " + node.key()
                + " holds " + dmb + " mB in its drum");
            drum += dmb;
            long wt = node.energyWt();
            // A store must lie in the range 0..capacity. A node with no store reports 0 for both
            // and passes.
            if (wt < 0 || wt > node.energyCapacityWt()) {
                throw new IllegalStateException("node " + node.key() + " store out of range: " + wt);
            }
            powered += wt;
        }

        // Books are compared against holdings in both directions. This loop catches a booked item
        // the site lacks, including a row that nets to nonzero with nothing held.
        for (var e : items.entrySet()) {
            long have = held.getOrDefault(e.getKey(), 0L);
            if (have != e.getValue()[0]) {
                throw new IllegalStateException("ledger: " + e.getKey()
                    + " booked " + e.getValue()[0] + ", site holds " + have
                    + " at tick " + site.now());
            }
        }
        // This loop catches an item the site holds that was never booked at all. A held count of 0
        // never reaches the map, so that case cannot trigger here.
        for (var e : held.entrySet()) {
            if (!items.containsKey(e.getKey())) {
                throw new IllegalStateException("ledger: " + e.getKey()
                    + " never booked, site holds " + e.getValue());
            }
        }
        if (burn != heat) {
            throw new IllegalStateException("ledger: burn ticks booked " + heat + ", held " + burn);
        }
        if (powered != energy) {
            throw new IllegalStateException("ledger: energy booked " + energy + " mWt, stored " + powered);
        }
        if (tank != fluid[0]) {
            throw new IllegalStateException("ledger: water booked " + fluid[0] + " mB, held " + tank);
        }
        if (steam != fluid[1]) {
            throw new IllegalStateException("ledger: steam booked " + fluid[1] + " mB, held " + steam);
        }
        if (drum != this.drum) {
            throw new IllegalStateException("ledger: drums booked " + this.drum + " mB, held " + drum);
        }
        if (delivered > offered) {
            throw new IllegalStateException("ledger: delivered " + delivered + " mWt of " + offered + " offered");
        }
        // The wire's books must balance: everything that entered it left it
        long onTheWire = generated + unpaid - wireDelivered - wireStored - wireLoss - overflow;
        if (onTheWire != 0) {
            throw new IllegalStateException("ledger: the wire's books are off by " + onTheWire + " mWt");
        }
    }

    void write(DataOutput out) throws IOException {
        // Rows are written in key order, so equal books always produce identical bytes.
        var sorted = new TreeMap<>(items);
        out.writeInt(sorted.size());
        for (var e : sorted.entrySet()) {
            out.writeUTF(e.getKey());
            for (long v : e.getValue()) out.writeLong(v);
        }
        // This field order is the save format. read must take the fields in the same order, with
        // the fluid group after unpaid and the drum group last.
        for (long v : new long[] {heat, heatLit, heatBurned, heatPlaced, energy,
            energyPlaced, delivered, drawn, offered, generated, wireDelivered,
            wireStored, wireLoss, overflow, unpaid, fluid[0], fluid[1],
            fluidPlaced[0], fluidPlaced[1], pumped, boiled, steamUsed,
            waterBoiled, drum, drumPlaced}) out.writeLong(v);
    }

    /**
     * The fluid and drum books are zeroed before the version gates, so an older save loads them as
     * empty rather than keeping stale values.
     */
    void read(DataInput in, int version) throws IOException {
        items.clear();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String item = in.readUTF();
            var row = new long[REASONS + 1];
            for (int j = 0; j < row.length; j++) row[j] = in.readLong();
            items.put(item, row);
        }
        heat = in.readLong(); heatLit = in.readLong();
        heatBurned = in.readLong(); heatPlaced = in.readLong();
        energy = in.readLong(); energyPlaced = in.readLong();
        delivered = in.readLong(); drawn = in.readLong(); offered = in.readLong();
        generated = in.readLong(); wireDelivered = in.readLong();
        wireStored = in.readLong(); wireLoss = in.readLong();
        overflow = in.readLong(); unpaid = in.readLong();
        Arrays.fill(fluid, 0L);
        Arrays.fill(fluidPlaced, 0L);
        drum = drumPlaced = 0;
        pumped = boiled = steamUsed = waterBoiled = 0;
        // A save before version 3 ends after unpaid, so reading further would consume the next
        // record.
        if (version < 3) return;   // versions before 3 carry no fluid books
        fluid[0] = in.readLong(); fluid[1] = in.readLong();
        fluidPlaced[0] = in.readLong(); fluidPlaced[1] = in.readLong();
        pumped = in.readLong(); boiled = in.readLong(); steamUsed = in.readLong();
        // A version 3 save has no drum books; every boiled mB is taken as
        // water boiled.
        if (version < 4) { waterBoiled = boiled; return; }   // no drum, no drummed liquid
        waterBoiled = in.readLong();
        drum = in.readLong(); drumPlaced = in.readLong();
    }
}
