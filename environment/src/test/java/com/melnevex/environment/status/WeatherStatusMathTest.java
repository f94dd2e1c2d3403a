/*
 * Checks the arithmetic behind three weather statuses: the wet-feet clock and its trench-foot
 * stages, the strong-sun test with its sun accrual, and the cabin-fever stage from days indoors
 * scaled by a sky-hunger factor.
 */
package com.melnevex.environment.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The clocks behind Trench Foot, Sunburn and Cabin Fever. */
class WeatherStatusMathTest {
    @Test
    void wetColdFeetAccrueTwiceAsFastWhenBitterAndDryByAFireFaster() {
        // From zero, wet feet gain 2 per call at 8.0 and 4 per call at 2.0, so the colder reading
        // counts double. Starting at 899 and adding 4 stops at 900, the cap.
        assertEquals(2.0, WeatherStatusMath.wetFeet(0, true, 8.0, false));
        assertEquals(4.0, WeatherStatusMath.wetFeet(0, true, 2.0, false));
        assertEquals(900.0, WeatherStatusMath.wetFeet(899, true, 2.0, false));
        // Wet but warm sheds like dry feet; a fire sheds twice as fast; never below zero.
        assertEquals(94.0, WeatherStatusMath.wetFeet(100, true, 12.0, false));
        // Dry feet by a fire fall from 100 to 88, which is twice the drop of 6 seen in the
        // wet-but-warm case just above.
        assertEquals(88.0, WeatherStatusMath.wetFeet(100, false, 5.0, true));
        assertEquals(0.0, WeatherStatusMath.wetFeet(3, false, 5.0, false));
    }

    @Test
    void trenchFootHoldsStageOneUntilTheClockFallsToAMinute() {
        assertEquals(2, WeatherStatusMath.trenchStage(600, false));
        assertEquals(1, WeatherStatusMath.trenchStage(300, false));
        assertEquals(0, WeatherStatusMath.trenchStage(200, false));
        // With the second flag set, a clock of 200 stays at stage one where it would otherwise
        // read zero, and it drops to zero only at 60.
        assertEquals(1, WeatherStatusMath.trenchStage(200, true));
        assertEquals(0, WeatherStatusMath.trenchStage(60, true));
    }

    @Test
    void strongSunIsDaytimeAndHighOrAHotMidday() {
        assertTrue(WeatherStatusMath.strongSun(1000, 900, 0.2F));
        assertTrue(WeatherStatusMath.strongSun(6000, 64, 2.0F));
        assertFalse(WeatherStatusMath.strongSun(2000, 64, 2.0F));
        assertFalse(WeatherStatusMath.strongSun(13000, 2000, 2.0F));
        assertEquals(12.0, WeatherStatusMath.sun(10, true));
        assertEquals(4.0, WeatherStatusMath.sun(10, false));
    }

    @Test
    void cabinFeverWeighsDaysIndoorsBySkyHunger() {
        assertEquals(1, WeatherStatusMath.cabinStage(3, 1.0));
        assertEquals(2, WeatherStatusMath.cabinStage(3, 1.5));
        assertEquals(0, WeatherStatusMath.cabinStage(1, 1.0));
        // A zero factor keeps the stage at zero however many days pass.
        assertEquals(0, WeatherStatusMath.cabinStage(100, 0.0));
    }
}
