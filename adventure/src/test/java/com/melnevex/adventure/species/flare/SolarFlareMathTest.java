/*
 * Checks SolarFlareMath's forecast phases across a natural window and a forced one, plus its
 * tick-to-second rounding and the glitch pulse's share of each period. DAY is the day length in
 * ticks, and the fixed SEED makes every run see the same natural window.
 */
package com.melnevex.adventure.species.flare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The flare forecast: forced windows, the warning before a natural one, and suppression. */
class SolarFlareMathTest {
    private static final int DAY = 24000;
    private static final long SEED = 42L;
    private static final long NONE = SolarFlareMath.NONE;

    @Test
    void aForcedWindowIsActiveEvenWhileSuppressed() {
        // Tick 100 falls between the forced bounds 50 and 700, and the phase must be ACTIVE and
        // forced even with the last argument at Long.MAX_VALUE.
        var f = SolarFlareMath.forecast(100, SEED, DAY, 50, 700, Long.MAX_VALUE);
        assertEquals(SolarFlareMath.Phase.ACTIVE, f.phase());
        assertTrue(f.forced());
    }

    @Test
    void aNaturalWindowWarnsThirtySecondsAheadThenBurnsAndSuppressionQuietsIt() {
        var w = SolarFlareMath.window(SEED, 0, DAY);
        assertTrue(w.end() - w.start() >= SolarFlareMath.MIN_DURATION_TICKS && w.end() - w.start() <= SolarFlareMath.MAX_DURATION_TICKS);
        // Names the tick just before the warning span opens; the check is skipped when the window
        // starts too early in the day for that tick to exist.
        long before = w.start() - SolarFlareMath.WARNING_TICKS - 1;
        if (before >= 0) {
            assertEquals(SolarFlareMath.Phase.QUIET, SolarFlareMath.forecast(before, SEED, DAY, NONE, NONE, 0).phase());
        }
        // The tick just before the window must already fall within the warning span.
        assertEquals(SolarFlareMath.Phase.WARNING, SolarFlareMath.forecast(w.start() - 1, SEED, DAY, NONE, NONE, 0).phase());
        assertEquals(SolarFlareMath.Phase.ACTIVE, SolarFlareMath.forecast(w.start(), SEED, DAY, NONE, NONE, 0).phase());
        // Passing the window's end as the last argument quiets a tick that reads ACTIVE when that
        // argument is 0.
        assertEquals(SolarFlareMath.Phase.QUIET, SolarFlareMath.forecast(w.start(), SEED, DAY, NONE, NONE, w.end()).phase());
    }

    @Test
    void secondsRoundUpAndGlitchPulsesLastTwoSeconds() {
        assertEquals(0, SolarFlareMath.seconds(0));
        assertEquals(1, SolarFlareMath.seconds(20));
        // Twenty ticks count as one second and twenty-one as two, so partial seconds round up.
        assertEquals(2, SolarFlareMath.seconds(21));
        int on = 0;
        // Counts the ticks of one pulse period in which glitch time remains for the fixed second
        // argument 9; exactly PULSE_TICKS of them must be on.
        for (long t = 0; t < SolarFlareMath.PULSE_PERIOD_TICKS; t++) {
            if (SolarFlareMath.glitchTicksRemaining(t, 9L) > 0) on++;
        }
        assertEquals(SolarFlareMath.PULSE_TICKS, on);
    }
}
