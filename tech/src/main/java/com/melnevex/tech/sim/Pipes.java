/*
 * Holds a site's pipe layout and, for each sending node, the array of node keys its pipes reach.
 * shape replaces both at once, and sameShape compares a candidate layout by content. push moves
 * one fluid from a sender: it catches every reached boiler (for water) or turbine (for steam) up
 * to just before the tick, then hands out the amount in even rounds until it is gone or every
 * taker is full. Arrays are cloned on the way in and out, so callers never share them with this
 * object.
 */
package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A site's fluid pipes: the pipe blocks (with their flanged faces) and, for each boiler and pump,
 * the nodes its pipes reach. Pushing shares what a node sends among the reached nodes that take
 * that fluid: water goes to boilers, steam to turbines.
 */
public final class Pipes {

    /** One pipe block: its position and a bit per flanged face (by 3D data value). */
    public record Pipe(long pos, int flanges) {}

    private List<Pipe> pipes = List.of();
    private final TreeMap<Long, long[]> targets = new TreeMap<>();

    public List<Pipe> pipes() {
        return pipes;
    }

    /** The nodes {@code key} pushes to, in key order; empty when none. */
    public long[] targets(long key) {
        long[] t = targets.get(key);
        // Returns a fresh empty array for an unknown key, so callers can loop without a null
        // check.
        return t == null ? new long[0] : t.clone();
    }

    public Map<Long, long[]> allTargets() {
        Map<Long, long[]> out = new TreeMap<>();
        targets.forEach((k, v) -> out.put(k, v.clone()));
        return Collections.unmodifiableMap(out);
    }

    public boolean sameShape(List<Pipe> pipes, Map<Long, long[]> targets) {
        // Order counts: the pipe lists are compared element by element, and each target array must
        // match in both order and content.
        if (!this.pipes.equals(pipes) || this.targets.size() != targets.size()) {
            return false;
        }
        for (Map.Entry<Long, long[]> e : targets.entrySet()) {
            // A key the current map lacks yields null here, which never equals an array, so the
            // shapes count as different.
            if (!Arrays.equals(this.targets.get(e.getKey()), e.getValue())) {
                return false;
            }
        }
        return true;
    }

    public void shape(List<Pipe> pipes, Map<Long, long[]> targets) {
        this.pipes = List.copyOf(pipes);
        this.targets.clear();
        targets.forEach((k, v) -> this.targets.put(k, v.clone()));
    }

    /**
     * Sends up to {@code amount} mB of fluid {@code fluid} (0 water, 1 steam) from {@code from} at
     * {@code tick}, shared evenly among the reached nodes that take it; returns how much went.
     */
    int push(Site site, Node from, int fluid, int amount, long tick) {
        long[] to = targets.get(from.key());
        if (to == null || amount <= 0) {
            return 0;
        }
        List<Node> takers = new ArrayList<>();
        for (long key : to) {
            Node n = site.node(key);
            // The sender is left out even if its own key is among its targets.
            if (n != null && n != from && takes(n, fluid)) {
                n.syncBefore(tick, from.key());
                takers.add(n);
            }
        }
        int left = amount;
        // Example: 100 mB among three boilers that each take all they are offered. Shares of 33
        // leave 1, and the next round's share of 1 goes to the first boiler.
        while (left > 0 && !takers.isEmpty()) {
            // The share is at least 1, so a remainder smaller than the number of takers still goes
            // out, to the first takers in array order.
            int share = Math.max(1, left / takers.size());
            List<Node> full = new ArrayList<>();
            for (Node n : takers) {
                if (left <= 0) {
                    break;
                }
                int offer = Math.min(share, left);
                int took = fill(n, fluid, offer);
                left -= took;
                // A taker that took less than it was offered is full and drops out of later
                // rounds.
                if (took < offer) {
                    full.add(n);
                }
            }
            takers.removeAll(full);
        }
        return amount - left;
    }

    private static boolean takes(Node n, int fluid) {
        // Fluid 0 goes only to boilers; any other value goes only to turbines.
        return fluid == 0 ? n instanceof Boiler : n instanceof Turbine;
    }

    private static int fill(Node n, int fluid, int amount) {
        if (fluid == 0 && n instanceof Boiler b) {
            return b.fillWater(amount);
        }
        if (fluid == 1 && n instanceof Turbine t) {
            return t.fillSteam(amount);
        }
        return 0;
    }

    void write(DataOutput out) throws IOException {
        // The layout is the pipe count, then each pipe's position and flange byte, then the target
        // count and each key's array with its length first.
        out.writeInt(pipes.size());
        for (Pipe p : pipes) {
            out.writeLong(p.pos());
            out.writeByte(p.flanges());
        }
        out.writeInt(targets.size());
        for (Map.Entry<Long, long[]> e : targets.entrySet()) {
            out.writeLong(e.getKey());
            out.writeInt(e.getValue().length);
            for (long k : e.getValue()) {
                out.writeLong(k);
            }
        }
    }

    void read(DataInput in) throws IOException {
        List<Pipe> read = new ArrayList<>();
        for (int n = in.readInt(); n > 0; n--) {
            read.add(new Pipe(in.readLong(), in.readByte()));
        }
        pipes = List.copyOf(read);
        targets.clear();
        for (int n = in.readInt(); n > 0; n--) {
            long key = in.readLong();
            long[] t = new long[in.readInt()];
            for (int i = 0; i < t.length; i++) {
                t[i] = in.readLong();
            }
            targets.put(key, t);
        }
    }
}
