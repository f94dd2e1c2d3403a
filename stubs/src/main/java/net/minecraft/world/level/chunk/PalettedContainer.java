// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

/** A 16x16x16 cube of values, all one value until something is set. */
public final class PalettedContainer<T> {
    private final Strategy<T> strategy;
    private final Object[] values;

    public PalettedContainer(T value, Strategy<T> strategy) {
        this.strategy = strategy;
        this.values = new Object[strategy.size()];
        Arrays.fill(values, value);
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[index(x & 15, y & 15, z & 15)];
    }

    /** Stores a value and gives back the one it replaced. */
    public T getAndSet(int x, int y, int z, T value) {
        T old = get(x, y, z);
        values[index(x & 15, y & 15, z & 15)] = value;
        strategy.ids().getId(value);
        return old;
    }

    /** Whether any value of the cube matches. */
    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> test) {
        for (Object value : values) {
            if (test.test((T) value)) return true;
        }
        return false;
    }

    /** Receives each distinct value with how many cells hold it. */
    @FunctionalInterface
    public interface CountConsumer<T> {
        void accept(T value, int count);
    }

    /** Counts the cells of each distinct value. */
    @SuppressWarnings("unchecked")
    public void count(CountConsumer<T> consumer) {
        java.util.Map<Object, Integer> counts = new java.util.LinkedHashMap<>();
        for (Object value : values) counts.merge(value, 1, Integer::sum);
        counts.forEach((value, count) -> consumer.accept((T) value, count));
    }

    /** Bits one cell's palette index takes: 0 while the cube holds a single value. */
    public int bitsPerEntry() {
        long distinct = java.util.Arrays.stream(values).distinct().count();
        // This is the smallest bit count for the distinct values: 3 values give 2 bits. Once there
        // are two values, Minecraft's block-state containers never use fewer than 4 bits.
        return distinct <= 1 ? 0 : 64 - Long.numberOfLeadingZeros(distinct - 1);
    }

    /** Bytes the container takes when written to a packet: a count, the palette, and the index data. */
    public int getSerializedSize() {
        int bits = bitsPerEntry();
        long distinct = java.util.Arrays.stream(values).distinct().count();
        // Counts each palette id as 2 bytes, where Minecraft writes VarInts whose length varies
        // with the id.
        int palette = 1 + (int) distinct * 2;
        int data = bits == 0 ? 0 : (int) Math.ceil(values.length * bits / 64.0) * 8;
        return palette + data;
    }
}
