/*
 * Checks Sight's number rules: the reach and the ore count by level, both clamped at the ends, and
 * the drain reduced by level, goggles and discount.
 */
package com.melnevex.core.sight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Sight's numbers: reach and watched ores by level, and the drain practice, goggles and discounts lower. */
class SightRulesTest {
    @Test
    void reachAndOresGrowWithLevelUpToTheCap() {
        assertEquals(8, SightRules.reach(0, false));
        assertEquals(33, SightRules.reach(SightRules.MAX_LEVEL, false));
        // A level past MAX_LEVEL reads the same as MAX_LEVEL, so reach stops growing at the cap.
        assertEquals(33, SightRules.reach(500, false));
        // At level 0 the flag triples reach, from 8 to 24.
        assertEquals(24, SightRules.reach(0, true));
        assertEquals(8, SightRules.outline(0, true));
        // A negative level is clamped, giving the level-0 count of 3 ores.
        assertEquals(3, SightRules.maxOres(-4));
        assertEquals(Math.min(SightOre.MOST_LISTED, 8), SightRules.maxOres(SightRules.MAX_LEVEL));
    }

    @Test
    void theDrainHalvesWithPracticeAndGogglesAndDiscountTakeTheirShare() {
        double raw = SightRules.drain(10, 2, 0, false, 0.0);
        assertEquals(0.4, raw, 1e-9);
        assertEquals(raw / 2, SightRules.drain(10, 2, SightRules.MAX_LEVEL, false, 0.0), 1e-9);
        // Goggles take a quarter off and a 0.5 discount halves what is left: 0.4 × 0.75 × 0.5 =
        // 0.15.
        assertEquals(raw * 0.75 * 0.5, SightRules.drain(10, 2, 0, true, 0.5), 1e-9);
        // A discount above 1 gives zero drain, never a negative one.
        assertEquals(0.0, SightRules.drain(10, 2, 0, false, 3.0), 1e-9);
        // The look cost is twice the raw drain: 0.4 gives 0.8.
        assertEquals(0.8F, SightRules.lookCost(raw), 1e-6F);
        assertEquals(1, SightRules.sightXp(0));
        assertEquals(1, SightRules.arcanaXp(2));
        assertEquals(4, SightRules.arcanaXp(12));
    }
}
