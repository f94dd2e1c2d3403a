// Stand-in for Minecraft's net.minecraft.util.valueproviders.UniformInt
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** Uniform ints from min to max, both included. */
public record UniformInt(int min, int max) implements IntProvider {
    public static UniformInt of(int min, int max) {
        return new UniformInt(min, max);
    }

    @Override
    public int sample(RandomSource random) {
        return min + random.nextInt(max - min + 1);
    }

    @Override
    public int maxInclusive() {
        return max;
    }
}
