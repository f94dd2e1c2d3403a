/*
 * Keeps two views of the same holdings in step. One records, per subscriber and dimension, the
 * labels it holds; the other lists, per canonical chunk, every subscriber and label pair holding
 * it. replace and dropAll update both and report, in a Changes, only the canonical chunks whose
 * holder list became non-empty or empty. A caller needs exactly those chunks to add or remove
 * tickets. Labels map to canonical chunks through the dimension's wrap tile, or stay unchanged
 * where there is none.
 */
package com.melnevex.portals.stream;

import com.melnevex.portals.wrap.WrapTile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Who holds which remote chunks. A subscriber holds chunks of a dimension under labels, the chunk
 * positions its client sees; on a wrapped planet several labels may alias one canonical chunk,
 * the one that really exists. Pure bookkeeping: tickets and streaming are done by the callers.
 */
public final class SubscriptionLedger {
    /** A viewer, or any other party that holds chunks. */
    public record SubscriberKey(String value) {
    }

    /** A dimension by the text of its id, so the ledger needs no level to be loaded. */
    public record ResourceKeyLike(String value) {
    }

    /** One holder of a canonical chunk, and the label it holds it under. */
    public record Holding(SubscriberKey subscriber, long label) {
    }

    /** The wrap tile of a dimension, or null where the plane does not wrap. */
    @FunctionalInterface
    public interface Tiles {
        @Nullable WrapTile of(ResourceKeyLike dimension);
    }

    /** A chunk that really exists in a dimension. */
    private record Canonical(ResourceKeyLike dimension, long chunk) {
    }

    private final Tiles tiles;
    /**
     * Maps each subscriber to its dimensions and labels. Empty label sets and subscribers with no
     * dimensions are removed, so an entry is present only while something is held.
     */
    private final Map<SubscriberKey, Map<ResourceKeyLike, Set<Long>>> labels = new LinkedHashMap<>();
    /**
     * An entry is present only while at least one Holding is listed, which isHeld relies on. One
     * subscriber may appear several times under different labels aliasing one chunk.
     */
    private final Map<Canonical, List<Holding>> holders = new HashMap<>();

    /** A ledger for planes that do not wrap. */
    public SubscriptionLedger() {
        this(dimension -> null);
    }

    public SubscriptionLedger(Tiles tiles) {
        this.tiles = tiles;
    }

    /** The canonical chunk of a label in a dimension. */
    long canonical(ResourceKeyLike dimension, long label) {
        WrapTile tile = tiles.of(dimension);
        // Without a tile, the label is its own canonical chunk.
        return tile == null ? label : tile.chunk(label);
    }

    /**
     * Replaces everything a subscriber holds in one dimension. Returns the canonical chunks that
     * gained their first holder and those that lost their last, as two lists.
     */
    Changes replace(SubscriberKey subscriber, ResourceKeyLike dimension, Set<Long> wanted) {
        Map<ResourceKeyLike, Set<Long>> mine = labels.computeIfAbsent(subscriber, key -> new LinkedHashMap<>());
        Set<Long> before = mine.getOrDefault(dimension, Set.of());
        Changes changes = new Changes();
        // With before {A, B} and wanted {B, C}, A is released, C is held and B is untouched.
        for (long label : before) {
            if (!wanted.contains(label)) release(subscriber, dimension, label, changes);
        }
        for (long label : wanted) {
            if (!before.contains(label)) hold(subscriber, dimension, label, changes);
        }
        if (wanted.isEmpty()) {
            mine.remove(dimension);
        } else {
            // Stores a copy, so later changes to the caller's set do not reach the ledger.
            mine.put(dimension, new LinkedHashSet<>(wanted));
        }
        if (mine.isEmpty()) labels.remove(subscriber);
        return changes;
    }

    /** Drops everything a subscriber holds; returns the canonical chunks no one holds any more. */
    Changes dropAll(SubscriberKey subscriber) {
        Changes changes = new Changes();
        // Removes the subscriber's label map first, then releases every label it held.
        Map<ResourceKeyLike, Set<Long>> mine = labels.remove(subscriber);
        if (mine != null) {
            mine.forEach((dimension, held) -> held.forEach(label -> release(subscriber, dimension, label, changes)));
        }
        return changes;
    }

    private void hold(SubscriberKey subscriber, ResourceKeyLike dimension, long label, Changes changes) {
        Canonical key = new Canonical(dimension, canonical(dimension, label));
        List<Holding> list = holders.computeIfAbsent(key, ignored -> new ArrayList<>());
        // Only the first holder of a canonical chunk is reported, so two labels aliasing one chunk
        // report it once, on the first.
        if (list.isEmpty()) {
            changes.gained.add(new long[] {key.chunk()});
            changes.gainedDimensions.add(dimension);
        }
        list.add(new Holding(subscriber, label));
    }

    private void release(SubscriberKey subscriber, ResourceKeyLike dimension, long label, Changes changes) {
        Canonical key = new Canonical(dimension, canonical(dimension, label));
        List<Holding> list = holders.get(key);
        // A label that was never held has no list and changes nothing.
        if (list == null) return;
        // Removes one matching Holding, so a subscriber holding the same chunk under two labels
        // keeps it until both are released.
        list.remove(new Holding(subscriber, label));
        if (list.isEmpty()) {
            // The key goes once its list is empty, keeping the rule that only held chunks have
            // entries.
            holders.remove(key);
            changes.lost.add(new long[] {key.chunk()});
            changes.lostDimensions.add(dimension);
        }
    }

    /** Canonical chunks that gained their first holder or lost their last, with their dimensions, in step. */
    static final class Changes {
        /**
         * Each array holds one chunk. gained grows together with gainedDimensions, and lost with
         * lostDimensions, so index i of one pairs with index i of the other.
         */
        final List<long[]> gained = new ArrayList<>();
        final List<ResourceKeyLike> gainedDimensions = new ArrayList<>();
        final List<long[]> lost = new ArrayList<>();
        final List<ResourceKeyLike> lostDimensions = new ArrayList<>();
    }

    /** Who holds a canonical chunk, under which labels. */
    public List<Holding> holdings(ResourceKeyLike dimension, long canonicalChunk) {
        List<Holding> list = holders.get(new Canonical(dimension, canonicalChunk));
        // An unheld chunk gives an empty list; otherwise the result is a copy.
        return list == null ? List.of() : List.copyOf(list);
    }

    /** Whether anyone holds the canonical chunk. */
    public boolean isHeld(ResourceKeyLike dimension, long canonicalChunk) {
        return holders.containsKey(new Canonical(dimension, canonicalChunk));
    }

    /** The labels a subscriber holds in a dimension. */
    public Set<Long> heldBy(SubscriberKey subscriber, ResourceKeyLike dimension) {
        Map<ResourceKeyLike, Set<Long>> mine = labels.get(subscriber);
        Set<Long> held = mine == null ? null : mine.get(dimension);
        return held == null ? Set.of() : Set.copyOf(held);
    }

    /** The dimensions a subscriber holds chunks in. */
    public Set<ResourceKeyLike> dimensionsOf(SubscriberKey subscriber) {
        Map<ResourceKeyLike, Set<Long>> mine = labels.get(subscriber);
        return mine == null ? Set.of() : Set.copyOf(mine.keySet());
    }

    /** Every subscriber's holdings are forgotten. */
    void clear() {
        labels.clear();
        // Clears both maps together so they stay in step; no Changes are reported for what was
        // held.
        holders.clear();
    }
}
