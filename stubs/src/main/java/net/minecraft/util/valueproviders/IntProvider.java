// Stand-in for Minecraft's net.minecraft.util.valueproviders.IntProvider
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** A source of ints drawn with a random. */
public interface IntProvider {
    int sample(RandomSource random);

    /** The largest value it can give. */
    int maxInclusive();
}
