package com.melnevex.tech.travel.rope;

import java.util.function.IntFunction;
import java.util.function.IntPredicate;

/** The rope rules that do not need a block registry to test. */
public final class RopeRules {

    /** How a segment is attached to the one above it. */
    public enum Link { NONE, HANGS, TIED }

    /** How many segments one coil item carries. */
    public static final int COIL_LENGTH = 32;

    private RopeRules() {}

    /**
     * The first distance below with no link, or limit + 1 if every one up to the
     * limit is linked.
     */
    public static int pullLength(final IntFunction<Link> below, final int limit) {
        // Distance 1 is the block right under the segment, so n counts from 1.
        int n = 1;
        while (n <= limit && below.apply(n) != Link.NONE) n++;
        return n;
    }

    /**
     * The first distance below that does not just hang, or limit + 1. A tied
     * segment stops the count.
     */
    public static int fallLength(final IntFunction<Link> below, final int limit) {
        // A TIED link stops the count, so a tied segment and everything below it stay in place.
        int n = 1;
        while (n <= limit && below.apply(n) == Link.HANGS) n++;
        return n;
    }

    /**
     * How many segments of a coil unroll: free spaces in a row, up to max. Returns 0
     * when the very first space is taken.
     */
    public static int unrollLength(final IntPredicate free, final int max) {
        // Here n counts from 0, so the result is both the count and the offset of the first space
        // that is not free.
        int n = 0;
        while (n < max && free.test(n)) n++;
        return n;
    }

    /**
     * Splits a length of rope into item stacks of at most maxStack, the last one short.
     */
    public static int[] stacks(final int count, final int maxStack) {
        if (count <= 0) return new int[0];

        // This divides and rounds up. For example, 70 with a stack size of 64 gives 2 stacks, 64
        // and 6.
        int[] out = new int[(count + maxStack - 1) / maxStack];

        for (var i = 0; i < out.length; i++) {
            out[i] = Math.min(maxStack, count - i * maxStack);
        }

        return out;
    }
}
