/*
 * Pins the sievert meter: the thresholds between stages, the share of a stage as severity, and how
 * the dose falls over time. Below stage four the dose decays, and it holds still at stage four.
 */
package com.melnevex.core.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The sievert meter behind radiation sickness: stages, severity within a stage, and repair. */
class RadiationSicknessTest {
    @Test
    void theMeterPicksTheStageAndTheShareOfIt() {
        assertEquals(0, RadiationSickness.stageFor(0.29));
        // The stage threshold is inclusive: 0.29 is stage 0 and 0.3 is stage 1.
        assertEquals(1, RadiationSickness.stageFor(0.3));
        assertEquals(3, RadiationSickness.stageFor(4.0));
        assertEquals(4, RadiationSickness.stageFor(12.0));
        // 0.65 lies halfway through its stage, giving a severity of 0.5, and the top of the meter
        // gives 1.
        assertEquals(0.5F, RadiationSickness.severityFor(0.65), 1e-6F);
        assertEquals(1F, RadiationSickness.severityFor(12.0));
    }

    @Test
    void theBodyRepairsBelowStageFourAtTheRateOfTheWrittenStage() {
        assertEquals(1.0, RadiationSickness.repaired(2.0, 1200), 1e-9);
        assertEquals(2.5, RadiationSickness.repaired(5.0, 3600), 1e-9);
        // A dose at stage four is not repaired at all, however long the time.
        assertEquals(12.0, RadiationSickness.repaired(12.0, 1e6));
        // A negative dose clamps to 0, and zero time leaves the dose unchanged.
        assertEquals(0.0, RadiationSickness.repaired(-1.0, 10));
        assertEquals(2.0, RadiationSickness.repaired(2.0, 0));
    }
}
