/*
 * Checks how quantities written in text are turned into the chosen unit set: absolute temperatures
 * and temperature differences, lengths and ranges in imperial, Gas Mark and goats in the absurd
 * set, while metric text is left as written.
 */
package com.melnevex.core.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Rewriting quantities in text into the chosen units: temperatures and differences, lengths, ranges, and metric left alone. */
class UnitTextTest {
    @Test
    void metricTextIsLeftAsWritten() {
        // With metric units no edit is produced at all.
        assertTrue(UnitText.edits("Falls 20 m at 5 °C", UnitSet.METRIC).isEmpty());
        assertEquals("No numbers here", UnitText.convert("No numbers here", UnitSet.IMPERIAL));
    }

    @Test
    void imperialTurnsTemperaturesAndLengthsAndADifferenceDropsTheOffset() {
        assertEquals("Boils at 212 °F", UnitText.convert("Boils at 100 °C", UnitSet.IMPERIAL));
        // A difference converts by scale alone, without the +32: 5 × 1.8 = 9.0.
        assertEquals("9.0 °F warmer", UnitText.convert("5 °C warmer", UnitSet.IMPERIAL));
        // 2 m is 6.56 ft, shown to one decimal as 6.6.
        assertEquals("A 6.6 ft drop", UnitText.convert("A 2 m drop", UnitSet.IMPERIAL));
        // 1.609344 km is one mile exactly, shown to three decimals.
        assertEquals("1.000 mi away", UnitText.convert("1.609344 km away", UnitSet.IMPERIAL));
        // Each end of the range converts on its own: 10 °C gives 50 °F and 20 °C gives 68 °F.
        assertEquals("Heat 50-68 °F", UnitText.convert("Heat 10-20 °C", UnitSet.IMPERIAL));
    }

    @Test
    void absurdUnitsPutGasMarkBeforeTheNumber() {
        assertEquals("Bake at Gas Mark 6", UnitText.convert("Bake at 200 °C", UnitSet.ABSURD));
        // 60 kg comes out as exactly one goat.
        assertEquals("1.0 goats", UnitText.convert("60 kg", UnitSet.ABSURD));
    }
}
