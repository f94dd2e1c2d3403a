package com.melnevex.core.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Turns held chunks into a handful of numbered bases.

    Only chunks a party holds at {@value ClaimMath#KEEP} or more count, and they are grouped by edge
    contact (folded onto the wrap). A group becomes a new base once one of its chunks reaches
    {@value ClaimMath#FORM} and its seconds add up to a full round.

    Each base is anchored at its strongest chunk. Anchors from the last scan keep their slot while their
    chunk is still held; a lost anchor follows the nearest free group within {@value #FOLLOW} chunks.
*/
public final class ClaimGroups {
    /** The most bases a party is given slots for. */
    public static final int MAX_BASES = 4;

    /** How far, in chunks, a lost anchor may follow to another group. */
    private static final int FOLLOW = 4;

    /**
     * Only static helpers; never instantiated.
     */
    private ClaimGroups() {}

    /** A held chunk, its holder, the holder's seconds there and their fraction of a round. */
    public record Cell(long chunk, Party holder, int seconds, double percent) {}

    /** One chunk a base occupies - the stake that keeps it numbered. */
    public record Anchor(Party party, int slot, long chunk) {
        static final Codec<Anchor> CODEC = RecordCodecBuilder.create(i -> i.group(
            Party.CODEC.fieldOf("party").forGetter(Anchor::party),
            Codec.INT.fieldOf("slot").forGetter(Anchor::slot),
            Codec.LONG.fieldOf("chunk").forGetter(Anchor::chunk)).apply(i, Anchor::new));
    }

    /** One settlement: its slot, anchor chunk, label position in blocks, size and total seconds. */
    public record Base(int slot, long anchor, int x, int z, int chunks, int seconds) {
        /** The stake this base hangs on in the world. */
        public Anchor anchorOf(Party party) {
            return new Anchor(party, slot, anchor);
        }
    }

    /**
     * keys mirrors the chunks of cells for quick membership tests. round is the summed seconds of
     * the group, and formed is fixed when the group is built.
     */
    private record Group(List<Cell> cells, Set<Long> keys, Cell strongest, int round, boolean formed) {}

    /** Finds the settlements of every party in one dimension.

        @param previous the anchors carried over from the last scan - they decide which settlement keeps
            a slot
        @param width the wrapped dimension's width in chunks, or 0 if it does not wrap
        @param depth as {@code width}, depth
        @param full the seconds a round takes here (see {@link ClaimMath#fullSeconds})
    */
    public static Map<Party, List<Base>> scan(Collection<Cell> cells,
            Map<Party, List<Anchor>> previous, int width, int depth, int full) {
        // Chunks below KEEP belong to no group, so a party holding nothing at KEEP or above gets
        // no entry here and no bases.
        Map<Party, Map<Long, Cell>> held = new LinkedHashMap<>();
        for (Cell cell : cells) {
            if (cell.percent() >= ClaimMath.KEEP) {
                held.computeIfAbsent(cell.holder(), p -> new HashMap<>()).put(cell.chunk(), cell);
            }
        }

        Map<Party, List<Base>> out = new LinkedHashMap<>();
        for (var party : held.entrySet()) {
            var kept = previous.getOrDefault(party.getKey(), List.of());
            var groups = groups(party.getValue(), width, depth, full);
            List<Base> bases = bases(groups, kept, width, depth, full);
            // Parties left with no bases are left out of the result, so a caller sees "none" as a
            // missing key.
            if (!bases.isEmpty()) out.put(party.getKey(), bases);
        }
        return out;
    }

    /** Each connected run of the party's held chunks, started in key order. */
    private static List<Group> groups(Map<Long, Cell> held, int width, int depth, int full) {
        List<Group> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        // Starts are visited in sorted key order, so groups, and any ties between them later, come
        // out the same on every scan.
        List<Long> starts = new ArrayList<>(held.keySet());
        starts.sort(Comparator.naturalOrder());
        for (long start : starts) {
            // Each chunk is marked seen when it is queued, so a chunk is put into exactly one
            // group.
            if (!seen.add(start)) continue;
            List<Cell> cells = new ArrayList<>();
            Set<Long> keys = new HashSet<>();
            ArrayDeque<Long> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                long key = queue.poll();
                Cell cell = held.get(key);
                cells.add(cell);
                keys.add(key);
                int x = ClaimMath.chunkX(key);
                int z = ClaimMath.chunkZ(key);
                long[] next = {
                    neighbour(x + 1, z, width, depth), neighbour(x - 1, z, width, depth),
                    neighbour(x, z + 1, width, depth), neighbour(x, z - 1, width, depth)
                };
                // Only the four edge neighbours count. Chunks touching only at a corner form
                // separate groups.
                for (long n : next) if (held.containsKey(n) && seen.add(n)) queue.add(n);
            }
            // A group always has at least its start chunk, so getFirst never fails.
            Cell strongest = cells.getFirst();
            int round = 0;
            boolean kept = false;
            for (Cell cell : cells) {
                round += cell.seconds();
                kept |= cell.percent() >= ClaimMath.FORM;
                // On equal seconds the lower key wins. This keeps the anchor stable between scans.
                if (cell.seconds() > strongest.seconds()
                        || (cell.seconds() == strongest.seconds() && cell.chunk() < strongest.chunk())) {
                    strongest = cell;
                }
            }
            // It takes both one chunk at FORM and a full round in total. For example, with full =
            // 3600, two chunks of 1800 s each where one reaches 0.5 form a base.
            out.add(new Group(cells, keys, strongest, round,
                kept && round >= full));
        }
        return out;
    }

    private static List<Base> bases(List<Group> groups, List<Anchor> kept, int width, int depth, int full) {
        // group -> slot. Carried anchors take their slot first, in slot order, when their chunk is still in
        // a group; lost anchors then follow the nearest free group; formed groups left over take the lowest
        // free slots, largest first.
        Map<Group, Integer> slots = new LinkedHashMap<>();
        Set<Integer> taken = new HashSet<>();
        List<Anchor> carried = new ArrayList<>(kept);
        carried.sort(Comparator.comparingInt(Anchor::slot));
        List<Anchor> drifted = new ArrayList<>();
        for (Anchor anchor : carried) {
            Group home = groups.stream()
                .filter(g -> g.keys().contains(anchor.chunk()) && !slots.containsKey(g))
                .findFirst().orElse(null);
            // If two carried anchors share a slot, only the first keeps it. The second is dropped,
            // not treated as lost.
            if (home != null && taken.add(anchor.slot())) slots.put(home, anchor.slot());
            else if (home == null) drifted.add(anchor);
        }
        // An anchor whose chunk is no longer held moves to the nearest group still without a slot, if that
        // group comes within FOLLOW chunks of it.
        for (Anchor anchor : drifted) {
            Group near = null;
            int dist = Integer.MAX_VALUE;
            for (Group g : groups) {
                if (slots.containsKey(g)) continue;
                for (long key : g.keys()) {
                    // Each free group is measured by its nearest chunk, not its anchor. The first
                    // group to reach the smallest distance wins a tie.
                    int d = distance(anchor.chunk(), key, width, depth);
                    if (d < dist) {
                        dist = d;
                        near = g;
                    }
                }
            }
            // Once matched, the group gets a slot and cannot be picked by a later lost anchor.
            if (near != null && dist <= FOLLOW && taken.add(anchor.slot())) slots.put(near, anchor.slot());
        }
        // Groups that have not formed are given a slot only through a carried or following anchor.
        List<Group> fresh = groups.stream().filter(g -> g.formed() && !slots.containsKey(g)).toList();
        fresh = new ArrayList<>(fresh);
        // The largest round goes first, so when slots run out it is the smaller groups that get no
        // base.
        fresh.sort(Comparator.comparingInt(Group::round).reversed());
        for (Group group : fresh) {
            int slot = 1;
            while (taken.contains(slot)) slot++;
            // New slots stop at MAX_BASES. Every remaining fresh group is left unnumbered.
            if (slot > MAX_BASES) break;
            taken.add(slot);
            slots.put(group, slot);
        }

        List<Base> out = new ArrayList<>();
        slots.forEach((group, slot) -> out.add(base(group, slot, width, depth)));
        // Listeners and Claims.same rely on this slot order.
        out.sort(Comparator.comparingInt(Base::slot));
        return out;
    }

    private static Base base(Group group, int slot, int width, int depth) {
        long anchor = group.strongest().chunk();
        int ax = ClaimMath.chunkX(anchor);
        int az = ClaimMath.chunkZ(anchor);

        // The label floats at the seconds-weighted centre of the settlement, read as offsets from the
        // anchor chunk so that a settlement straddling the wrap does not drag the label around the world.
        double sx = 0, sz = 0, weight = 0;
        for (Cell cell : group.cells()) {
            // Each chunk weighs at least 1, so a group whose chunks all have 0 seconds still gives
            // a non-zero weight.
            double w = Math.max(1, cell.seconds());
            sx += w * offset(ClaimMath.chunkX(cell.chunk()) - ax, width);
            sz += w * offset(ClaimMath.chunkZ(cell.chunk()) - az, depth);
            weight += w;
        }
        // The result is the block at the centre of the weighted chunk. For example, anchor 3 with
        // a mean offset of 0.5 gives (3.5)*16+8 = 64.
        int x = (int) Math.round((ax + sx / weight) * 16 + 8);
        int z = (int) Math.round((az + sz / weight) * 16 + 8);
        return new Base(slot, anchor, x, z, group.cells().size(), group.round());
    }

    private static long neighbour(int x, int z, int width, int depth) {
        // This folds the step off the edge back onto the other side, so groups connect across the
        // wrap.
        if (width > 0) x = Math.floorMod(x, width);
        if (depth > 0) z = Math.floorMod(z, depth);
        return ClaimMath.chunk(x, z);
    }

    /** {@code d}, folded onto the wrap when the dimension has one. */
    private static int offset(int d, int wrap) {
        if (wrap <= 0) return d;
        int m = Math.floorMod(d, wrap);
        // This gives the shortest signed step across the wrap. With wrap 10, d = 9 becomes -1,
        // while d = 5 stays 5.
        return m > wrap / 2 ? m - wrap : m;
    }

    /** The king-move distance between two chunks, folded onto the wrap. */
    private static int distance(long a, long b, int width, int depth) {
        int dx = Math.abs(offset(ClaimMath.chunkX(b) - ClaimMath.chunkX(a), width));
        int dz = Math.abs(offset(ClaimMath.chunkZ(b) - ClaimMath.chunkZ(a), depth));
        // Diagonal steps count as one, so FOLLOW = 4 covers a 9x9 square around the lost anchor.
        return Math.max(dx, dz);
    }
}
