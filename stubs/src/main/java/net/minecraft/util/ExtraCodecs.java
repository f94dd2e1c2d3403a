// Stand-in for Minecraft's net.minecraft.util.ExtraCodecs
package net.minecraft.util;

import com.mojang.serialization.Codec;

public final class ExtraCodecs {
    /**
     * Error message differs from the game's.
     */
    public static final Codec<Integer> POSITIVE_INT = Codec.intRange(1, Integer.MAX_VALUE);

    private ExtraCodecs() {
    }

    public static Codec<Integer> intRange(int min, int max) {
        return Codec.intRange(min, max);
    }
}
