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
}
