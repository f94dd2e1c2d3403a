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

    /** The entries as weighed. */
    public static <E> WeightedList<E> of(List<Weighted<E>> entries) {
        return new WeightedList<>(entries);
    }

    /** An entry picked at random by weight; empty when there is none (or no weight). */
    public java.util.Optional<E> getRandom(net.minecraft.util.RandomSource random) {
        int total = entries.stream().mapToInt(Weighted::weight).sum();
        if (total <= 0) return java.util.Optional.empty();
        int pick = random.nextInt(total);
        for (Weighted<E> entry : entries) {
            pick -= entry.weight();
            if (pick < 0) return java.util.Optional.of(entry.value());
        }
        return java.util.Optional.empty();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** The entries with their weights. */
    public List<Weighted<E>> unwrap() {
        return entries;
    }
}
