/*
 * Pins the stage clock of conditions: stages climb with elapsed periods up to a cap, never go back
 * down, and stop for a zero period. It also checks the next climb time and that -1 acts as an
 * endless expiry.
 */
package com.melnevex.core.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The stage clock and the expiry rule every condition kind runs on. */
class ConditionRulesTest {
    @Test
    void theStageClimbsOneRungAPeriodCappedAndNeverFalls() {
        // The test expects a start at stage 1 with 250 elapsed at a period of 100 to reach 3, one
        // rung per whole period. A huge elapsed time stops at the cap of 4.
        assertEquals(3, ConditionRules.stageAt(1, 0, 100, 4, 250));
        assertEquals(4, ConditionRules.stageAt(1, 0, 100, 4, 10_000));
        assertEquals(3, ConditionRules.stageAt(3, 0, 100, 4, 50));
        // A zero period freezes the stage rather than dividing by zero.
        assertEquals(2, ConditionRules.stageAt(2, 0, 0, 4, 10_000));
        assertEquals(200, ConditionRules.nextStageAt(0, 100, 4, 2));
        assertEquals(100, ConditionRules.nextStageAt(0, 100, 4, 0));
        // At the top stage there is no next climb, signalled by -1.
        assertEquals(-1, ConditionRules.nextStageAt(0, 100, 4, 4));
    }

    @Test
    void anEndlessExpiryOutlastsAnyEnd() {
        // -1 means no end, so it wins over any finite end.
        assertEquals(-1, ConditionRules.longer(-1, 500));
        assertEquals(500, ConditionRules.longer(200, 500));
    }
}
