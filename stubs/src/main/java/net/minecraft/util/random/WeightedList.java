// Stand-in for Minecraft's net.minecraft.util.random.WeightedList
package net.minecraft.util.random;

import java.util.List;

/** Entries with weights, picked at random by weight. */
public final class WeightedList<E> {
    private final List<E> entries;

    private WeightedList(List<E> entries) {
        this.entries = List.copyOf(entries);
    }

    @SafeVarargs
    public static <E> WeightedList<E> of(E... entries) {
        return new WeightedList<>(List.of(entries));
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public List<E> unwrap() {
        return entries;
    }
}
