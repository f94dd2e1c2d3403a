// Stand-in for Minecraft's net.minecraft.util.random.Weighted
package net.minecraft.util.random;

/** A value with a weight for random picks. */
public record Weighted<T>(T value, int weight) {
    public Weighted {
        if (weight < 0) throw new IllegalArgumentException("Weight should be >= 0");
    }
}
