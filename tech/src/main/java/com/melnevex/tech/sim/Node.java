package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import org.jspecify.annotations.Nullable;

/**
 * The base of the node types: an object in a site's tick graph.
 *
 * <p>{@link #key} is the node's identity. References between nodes are
 * {@code long} keys resolved against the {@link Site}, never Java references.
 *
 * <p>Every subclass must keep {@code writeState/readState} symmetric.
 */
public abstract sealed class Node permits Buffer, Port, Machine, Controller,
        Generator, Bank, Boiler, Pump, Turbine {
    /** Packed identity of the node. */
    final long key;
    /** The first tick this node has not yet been advanced through. */
    long synced;
    /** Generation stamp. */
    int gen;
    /** Controllers watching this node. */
    final ArrayList<Controller> watchers = new ArrayList<>(2);

    /**
     * This is null until the node joins a site. catalog() and ledger() dereference it without a
     * null check, so they must not be called before then.
     */
    Site site;
    Node(long key) { this.key = key; }

    public final long key() { return key; }
    /** The site this node belongs to, {@code null} while unjoined. */
    public final @Nullable Site site() { return site; }

    /** Hook: the node just took its place in the site's graph. */
    void joined(long now) {}

    /** Moves the sync point forward, never back. */
    void syncTo(long tick) { if (tick > synced) synced = tick; }
    /** Syncs to the tick after {@code now} if this node's key sorts before
     *  {@code before}, else to {@code now}. */
    final void syncBefore(long now, long before) {
        // Key order breaks ties within a tick. A node whose key sorts below before counts as
        // already advanced through now; any other node does not.
        syncTo(key < before ? now + 1 : now);
    }
    /** Marks the node as advanced through {@code tick}, whatever it held before. */
    void referenceTick(long tick) { synced = tick + 1; }

    /** Catalog item store, or {@code null}. */
    @Nullable Inventory inventory() { return null; }

    /** Per-slot item array, or {@code null}. */
    @Nullable SlotArray slots() { return null; }

    /** Powered store, or {@code null}. */
    @Nullable PoweredStore store() { return null; }
    /** Stored energy, mWt. */
    long energyWt() {
        var s = store();
        return s == null ? 0 : s.storedWt();
    }
    /** Store capacity, mWt. */
    long energyCapacityWt() {
        var s = store();
        return s == null ? 0 : s.capacityWt();
    }
    /** Burn ticks held. */
    long heat() { return 0; }
    /** Liquid held, mB. */
    int waterMb() { return 0; }
    int steamMb() { return 0; }
    /** Liquid held in the drum, mB. */
    int drumMb() { return 0; }

    /** What this node holds, booked into the site's ledger (PLACED). */
    void bookHoldings(Ledger ledger) {
        var slots = slots();
        // A Port's slots are not booked as holdings
        if (slots != null && !(this instanceof Port)) {
            for (int i = 0; i < slots.size(); i++) {
                String id = slots.item(i);
                if (id != null) ledger.item(id, Ledger.PLACED, slots.count(i));
            }
        }
        ledger.energyPlaced(energyWt());
        ledger.heatPlaced(heat());
        ledger.fluidPlaced(0, waterMb());
        ledger.fluidPlaced(1, steamMb());
        ledger.drumPlaced(drumMb());
    }

    /** What this node holds, taken back out of the site's ledger (TAKEN). */
    void unbookHoldings(Ledger ledger) {
        var slots = slots();
        if (slots != null && !(this instanceof Port)) {
            for (int i = 0; i < slots.size(); i++) {
                String id = slots.item(i);
                if (id != null) ledger.item(id, Ledger.TAKEN, slots.count(i));
            }
        }
        // Energy, heat and fluid are removed by passing the negated amounts to the same placed
        // methods used when booking.
        ledger.energyPlaced(-energyWt());
        ledger.heatPlaced(-heat());
        ledger.fluidPlaced(0, -waterMb());
        ledger.fluidPlaced(1, -steamMb());
        ledger.drumPlaced(-drumMb());
    }

    /** Type tag. */
    abstract byte type();
    /** Persist the node's state — symmetric with {@link #readState}. */
    abstract void writeState(DataOutput out) throws IOException;
    /** Restore what {@link #writeState} wrote. */
    abstract void readState(DataInput in) throws IOException;
    /** Load at a save's {@code version}; by default the version is ignored. */
    void readState(DataInput in, int version) throws IOException {
        readState(in);
    }

    Catalog catalog() { return site.catalog; }
    Ledger ledger() { return site.ledger; }
}
