/*
 * Pins the weather instrument arithmetic. It covers barometric tendency classes with their trend
 * and words, atmospheres to hectopascals, wind strength to speed and back, Beaufort force and
 * names, bearings from movement vectors, compass points and where the low lies relative to the
 * wind.
 */
package com.melnevex.core.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.environment.WeatherInstruments.Tendency;
import com.melnevex.core.environment.WeatherInstruments.Wind;

import org.junit.jupiter.api.Test;

/** The barometer's tendency classes and the wind arithmetic: speed, Beaufort force, bearings and the low. */
class WeatherInstrumentsTest {
    @Test
    void aTendencyIsClassedByWholeTenthsWithInclusiveBounds() {
        // A change below a tenth is steady, and NaN is steady too.
        assertEquals(Tendency.STEADY, Tendency.of(0.04));
        assertEquals(Tendency.STEADY, Tendency.of(Double.NaN));
        // Bounds are judged in whole tenths and are inclusive. 1.5 is still rising slowly, while
        // 1.56 goes past it into rising. Likewise -6.0 is falling quickly and -6.06 is falling
        // very rapidly.
        assertEquals(Tendency.RISING_SLOWLY, Tendency.of(1.5));
        assertEquals(Tendency.RISING, Tendency.of(1.56));
        assertEquals(Tendency.FALLING_QUICKLY, Tendency.of(-6.0));
        assertEquals(Tendency.FALLING_VERY_RAPIDLY, Tendency.of(-6.06));
        // Falling slowly is shown as a steady trend, and only falling or faster reads as falling.
        assertEquals(Reading.Trend.STEADY, Tendency.FALLING_SLOWLY.trend());
        assertEquals(Reading.Trend.FALLING, Tendency.FALLING.trend());
        assertEquals("rising very rapidly", Tendency.RISING_VERY_RAPIDLY.words());
        // One atmosphere is 1013.25 hPa.
        assertEquals(1013.25, WeatherInstruments.hpa(1.0), 1e-9);
    }

    @Test
    void windStrengthMapsToSpeedBothWaysAndToBeaufortForce() {
        assertEquals(4.7, WeatherInstruments.windSpeed(0.15), 1e-9);
        assertEquals(14.2, WeatherInstruments.windSpeed(0.65), 1e-9);
        // windStrength inverts windSpeed, so 14.2 m/s maps back to 0.65.
        assertEquals(0.65, WeatherInstruments.windStrength(14.2), 1e-9);
        assertEquals(5, WeatherInstruments.beaufort(9.4));
        assertEquals(12, WeatherInstruments.beaufort(32.7));
        // Out-of-range forces clamp to the end names: 20 reads hurricane and -1 reads calm.
        assertEquals("hurricane", WeatherInstruments.beaufortId(20));
        assertEquals("calm", WeatherInstruments.beaufortId(-1));
    }

    @Test
    void bearingsReadClockwiseFromNorthAndTheLowLiesLeftOfDownwindInTheNorth() {
        // Negative z is north at 0 degrees and positive x is east at 90. A zero vector has no
        // bearing and gives NaN.
        assertEquals(0.0, WeatherInstruments.bearing(0, -1), 1e-9);
        assertEquals(90.0, WeatherInstruments.bearing(1, 0), 1e-9);
        assertTrue(Double.isNaN(WeatherInstruments.bearing(0, 0)));
        // The north sector ends at 22.5 degrees. Negative bearings wrap into it, and NaN prints as
        // "-".
        assertEquals("N", WeatherInstruments.compass(22.4));
        assertEquals("NE", WeatherInstruments.compass(22.6));
        assertEquals("N", WeatherInstruments.compass(-10));
        assertEquals("-", WeatherInstruments.compass(Double.NaN));
        // With wind going north, the low lies LOW_TURN degrees one side of south in the northern
        // hemisphere and the other side in the southern.
        assertEquals(180 - WeatherInstruments.LOW_TURN, WeatherInstruments.lowBearing(0, true), 1e-9);
        assertEquals(180 + WeatherInstruments.LOW_TURN, WeatherInstruments.lowBearing(0, false), 1e-9);
        // Air moving south comes from the north.
        Wind north = Wind.of(1.0, 0, 1, true);
        assertEquals(0.0, north.from(), 1e-9);
        // Strength 1.0 names a gale, and 0.01 counts as calm.
        assertEquals("gale", north.id());
        assertTrue(Wind.of(0.01, 0, 1, true).calm());
    }
}
