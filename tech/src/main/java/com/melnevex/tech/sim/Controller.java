/*
 * Keeps a list of item routes and runs them all once per CYCLE ticks, on the tick whose remainder
 * matches this node's phase, which spreads different controllers over the cycle. For each route it
 * brings both ends up to date with syncBefore, moves items slot by slot with carry, and marks both
 * ends touched when anything moved. Items leaving a Port are booked as imported and items entering
 * one as exported. Route ids come from a counter saved with the routes, so a removed id is not
 * handed out again.
 */
package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves items along routes between nodes of its site: once a second (at its own phase), each
 * route carries up to its per-second count of items passing its filter from the source's
 * extractable slots into the target's fillable slots.
 */
public final class Controller extends Node {
    static final byte TYPE = 5;

    /** Ticks between moves. */
    public static final int CYCLE = 20;

    /** One route: an id, source and target node keys, an item filter and a rate. */
    public record Route(int id, long from, long to, String filter, int perSecond) {}

    final List<Route> routes = new ArrayList<>();
    int nextRoute = 1;

    public Controller(long key) {
        super(key);
    }

    public List<Route> routes() {
        return List.copyOf(routes);
    }

    int phase() {
        // floorMod keeps the phase in 0..19 for negative keys too: key -3 gives phase 17.
        return Math.floorMod(key, CYCLE);
    }

    int addRoute(long from, long to, String filter, int perSecond) {
        // A null filter becomes an empty string, so writeUTF always has a string to write. A rate
        // below 1 becomes 1, so every route can move something.
        Route r = new Route(nextRoute++, from, to, filter == null ? "" : filter, Math.max(1, perSecond));
        routes.add(r);
        return r.id();
    }

    boolean removeRoute(int id) {
        return routes.removeIf(r -> r.id() == id);
    }

    @Override
    void referenceTick(long tick) {
        if (Math.floorMod(tick, CYCLE) == phase()) {
            move(tick);
        }
        // The controller counts as caught up through this tick whether or not it moved anything.
        synced = tick + 1;
    }

    /** Runs every route once. */
    void move(long tick) {
        for (Route r : routes) {
            Node from = site.node(r.from());
            Node to = site.node(r.to());
            // A route whose end is gone or holds no slots is skipped, not removed, and can work
            // again later.
            if (from == null || to == null || from.inventory() == null || to.inventory() == null) {
                continue;
            }
            // Both ends are first caught up to just before this tick, so the move sees their
            // current slots.
            from.syncBefore(tick, key);
            to.syncBefore(tick, key);
            int moved = carry(from, to, r);
            if (moved > 0) {
                site.touched(from);
                site.touched(to);
            }
        }
    }

    private int carry(Node fromNode, Node toNode, Route r) {
        Inventory from = fromNode.inventory();
        Inventory to = toNode.inventory();
        int left = r.perSecond();
        for (int s = 0; s < from.size() && left > 0; s++) {
            String item = from.item(s);
            if (item == null || !from.canExtract(s) || !catalog().passes(r.filter(), item)) {
                continue;
            }
            for (int d = 0; d < to.size() && left > 0 && from.count(s) > 0; d++) {
                String there = to.item(d);
                // A target slot is used only if it is an input, accepts the item, and is empty or
                // already holds the same item.
                if (!to.fillable(d) || !to.canInsert(d, item) || (there != null && !there.equals(item))) {
                    continue;
                }
                // Example: with 10 left, 7 in the source slot and a target holding 60 of a 64
                // limit, n is min(10, min(7, 4)) = 4. The loop then goes on to the next target
                // slot with 6 left.
                int n = Math.min(left, Math.min(from.count(s), to.capacity(d, item) - to.count(d)));
                if (n <= 0) {
                    continue;
                }
                from.set(s, item, from.count(s) - n);
                to.set(d, item, to.count(d) + n);
                left -= n;
                // A move between two non-port nodes stays inside the site and books nothing.
                if (fromNode instanceof Port) {
                    ledger().item(item, Ledger.IMPORTED, n);
                }
                if (toNode instanceof Port) {
                    ledger().item(item, Ledger.EXPORTED, n);
                }
            }
        }
        return r.perSecond() - left;
    }

    @Override
    byte type() {
        return TYPE;
    }

    @Override
    void writeState(DataOutput out) throws IOException {
        out.writeInt(nextRoute);
        out.writeInt(routes.size());
        for (Route r : routes) {
            out.writeInt(r.id());
            out.writeLong(r.from());
            out.writeLong(r.to());
            out.writeUTF(r.filter());
            out.writeInt(r.perSecond());
        }
    }

    @Override
    void readState(DataInput in) throws IOException {
        nextRoute = in.readInt();
        routes.clear();
        for (int n = in.readInt(); n > 0; n--) {
            routes.add(new Route(in.readInt(), in.readLong(), in.readLong(), in.readUTF(), in.readInt()));
        }
    }
}
