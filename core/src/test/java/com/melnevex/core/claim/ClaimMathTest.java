/*
 * Checks the claim arithmetic on its edges. It covers the rounding and floor of a round's length,
 * pool saturation, the cap on shares, the four-fifths contest threshold, chunk keys with negative
 * coordinates and the inclusive idle limit.
 */
package com.melnevex.core.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The arithmetic presence claims rest on: rounds, pools, shares, contests and chunk keys. */
class ClaimMathTest {
    @Test
    void aRoundIsWholeSecondsAndAPoolIsCapped() {
        // 72,000 ticks give 3600 seconds. 30 ticks round up to 2, and 0 still yields 1.
        assertEquals(3600, ClaimMath.fullSeconds(72_000));
        assertEquals(2, ClaimMath.fullSeconds(30));
        assertEquals(1, ClaimMath.fullSeconds(0));
        assertEquals(3600 * ClaimMath.POOL_FULLS, ClaimMath.pool(3600));
        // The pool saturates at Integer.MAX_VALUE instead of overflowing.
        assertEquals(Integer.MAX_VALUE, ClaimMath.pool(Integer.MAX_VALUE));
    }

    @Test
    void aShareIsCappedAtOneAndAContestNeedsFourFifths() {
        assertEquals(0.5, ClaimMath.percent(1800, 3600));
        assertEquals(1.0, ClaimMath.percent(9000, 3600));
        assertEquals(0.0, ClaimMath.percent(-5, 3600));
        // 80 of 100 is exactly four fifths and counts as contested, while 79 does not. A zero
        // total is never contested.
        assertTrue(ClaimMath.contested(100, 80));
        assertFalse(ClaimMath.contested(100, 79));
        assertFalse(ClaimMath.contested(0, 0));
    }

    @Test
    void chunkKeysKeepNegativeCoordinatesApartAndIdleEndsActivity() {
        long key = ClaimMath.chunk(-3, 7);
        assertEquals(-3, ClaimMath.chunkX(key));
        assertEquals(7, ClaimMath.chunkZ(key));
        // A gap of exactly ACTIVE_MILLIS still counts as active; one millisecond more does not.
        assertTrue(ClaimMath.active(0, ClaimMath.ACTIVE_MILLIS));
        assertFalse(ClaimMath.active(0, ClaimMath.ACTIVE_MILLIS + 1));
    }
}
