// Stand-in for Minecraft's net.minecraft.util.TimeUtil
package net.minecraft.util;

import net.minecraft.util.valueproviders.UniformInt;

/** Time spans in ticks. */
public final class TimeUtil {
    private TimeUtil() {
    }

    /** A span between {@code min} and {@code max} seconds, in ticks. */
    public static UniformInt rangeOfSeconds(int min, int max) {
        return UniformInt.of(min * 20, max * 20);
    }
}
