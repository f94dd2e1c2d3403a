package com.melnevex.tech.computer.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Remembers which cards have reached each other, keyed by card id, so frames can still reach cards a walk cannot
 * currently see.
 */
public final class NetLinks {

    private final Map<Nic, TreeMap<String, Nic>> links = new IdentityHashMap<>();

    /**
     * Remembers two cards as neighbours.
     */
    public void link(Nic a, Nic b) {
        // Cards without an id are never linked, since links are keyed by id.
        if (a == b || a.id() == null || b.id() == null) return;
        // A new card with the same id replaces the old entry on that side.
        links.computeIfAbsent(a, k -> new TreeMap<>()).put(b.id(), b);
        links.computeIfAbsent(b, k -> new TreeMap<>()).put(a.id(), a);
    }

    /**
     * Forgets two cards as neighbours, on each side only where its id still maps to that very card.
     */
    public void unlink(Nic a, Nic b) {
        TreeMap<String, Nic> la = links.get(a);
        TreeMap<String, Nic> lb = links.get(b);
        // The identity check keeps a stale card from removing a newer card that took over its id.
        if (la != null && b.id() != null && la.get(b.id()) == b) la.remove(b.id());
        if (lb != null && a.id() != null && lb.get(a.id()) == a) lb.remove(a.id());
    }

    /**
     * A card is gone: out of the links and off every neighbour's links.
     */
    public void forget(Nic card) {
        var mine = links.remove(card);
        if (mine == null) return;
        // Removes this card from each neighbour's map, but only where the neighbour still maps its
        // id to this card.
        for (Nic other : mine.values()) unlink(other, card);
    }

    /**
     * The cards linked to a card, ordered by id.
     */
    public List<Nic> of(Nic card) {
        var mine = links.get(card);
        // Returns a copy, so callers may unlink while iterating.
        return mine == null ? List.of() : new ArrayList<>(mine.values());
    }

    /**
     * Every card that has links.
     */
    public List<Nic> cards() {
        return new ArrayList<>(links.keySet());
    }

    /**
     * Re-walks one card's segments, links it to every card found and, unless the walk is open, unlinks the ones no
     * longer found.
     */
    public void refresh(Nic card) {
        // An unattached card's walk is not trusted, so its links are left as they are.
        if (card.id() == null || !card.owner().attached()) return;
        NetFabric.Walk walk = NetFabric.walk(card);
        Set<Nic> found = Collections.newSetFromMap(new IdentityHashMap<Nic, Boolean>());
        for (Nic n : walk.cards()) {
            // A card's own segments include itself; linking it to itself would be ignored anyway.
            if (n == card) continue;
            found.add(n);
            link(card, n);
        }
        // An open walk may have missed cards, so a missing card is not proof it is gone.
        if (walk.open()) return;
        for (Nic other : of(card)) {
            if (!found.contains(other)) unlink(card, other);
        }
    }
}
