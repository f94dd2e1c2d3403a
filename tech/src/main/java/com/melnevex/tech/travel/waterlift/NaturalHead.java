/*
 * Decides whether a water-balance head's water stands high enough. judge() scans the sources found
 * on its pipes and keeps the lowest one under the needed height. It reports natural only when
 * there was at least one source and none sat below that height.
 */
package com.melnevex.tech.travel.waterlift;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * The stranding rule of the water-balance lift: the head may only take water
 * that stands naturally at least as high as it needs (one below the head).
 * Water fed from any source lower than that was pushed uphill, and a head on
 * such a network refuses all of it.
 */
public final class NaturalHead {

    /** What a water source on the head's pipes is. */
    public enum Kind {
        /** A water pump, drawing from the block below it. */
        PUMP,
        /** A fluid tank group, counted from its lowest member. */
        TANK
    }

    /** One source found on the head's pipes and the height its water stands at. */
    public record Source(Kind kind, BlockPos pos, int y) {
    }

    /**
     * The judgement: whether the water is natural, the lowest source that
     * stands below the need (null when none does), and how many sources were
     * found.
     */
    public record Verdict(boolean natural, @Nullable Source low, int sources) {
    }

    private NaturalHead() {
    }

    /** Judges the sources against the height the water must reach. */
    public static Verdict judge(int needY, List<Source> sources) {
        Source low = null;
        for (Source s : sources) {
            // The test is strictly below, so a source exactly at needY passes; among equal lows
            // the first one in the list is kept.
            if (s.y() < needY && (low == null || s.y() < low.y())) {
                low = s;
            }
        }
        // An empty list is never natural. For example, needY 64 with sources at 70 and 60 gives
        // low at 60 and natural false.
        return new Verdict(!sources.isEmpty() && low == null, low, sources.size());
    }
}
