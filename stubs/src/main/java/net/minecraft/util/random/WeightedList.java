// Stand-in for Minecraft's net.minecraft.util.random.WeightedList
package net.minecraft.util.random;

import java.util.List;

/** Entries with weights, picked at random by weight. */
public final class WeightedList<E> {
    private final List<Weighted<E>> entries;

    private WeightedList(List<Weighted<E>> entries) {
        this.entries = List.copyOf(entries);
    }

    @SafeVarargs
    public static <E> WeightedList<E> of(E... entries) {
        java.util.ArrayList<Weighted<E>> weighted = new java.util.ArrayList<>();
        for (E e : entries) weighted.add(new Weighted<>(e, 1));
        return new WeightedList<>(weighted);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** The entries with their weights. */
    public List<Weighted<E>> unwrap() {
        return entries;
    }
}
