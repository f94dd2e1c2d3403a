/*
 * Checks the scurvy stage and meter read on a felt clock that a rate can slow, and the count of
 * sweets that fall inside a rush window.
 */
package com.melnevex.core.status;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The status arithmetic: the scurvy clock on the felt clock of appetite, and the sugar-rush window. */
class StatusMathTest {
    @Test
    void scurvyReadsDaysOnTheFeltClock() {
        assertEquals(0, StatusMath.scurvyStage(2 * StatusMath.DAY));
        assertEquals(1, StatusMath.scurvyStage(3 * StatusMath.DAY));
        assertEquals(2, StatusMath.scurvyStage(5 * StatusMath.DAY));
        // A rate of 0.5 makes 8 days feel like 4, which lands in stage 1 between the 3-day and
        // 5-day marks.
        assertEquals(1, StatusMath.scurvyStage(8 * StatusMath.DAY, 0.5));
        // At rate 0 the felt clock never moves, so even 100 days stay at stage 0.
        assertEquals(0, StatusMath.scurvyStage(100 * StatusMath.DAY, 0.0));
        // Half the meter at 1.5 days; by 9 days it is clamped at 1.
        assertEquals(0.5F, StatusMath.scurvyMeter((long) (1.5 * StatusMath.DAY)));
        assertEquals(1.0F, StatusMath.scurvyMeter(9 * StatusMath.DAY));
    }

    @Test
    void onlySweetsInsideTheWindowCountTowardARush() {
        // Of four sweet times, only the two at 2000 and 2001 count toward the rush.
        assertEquals(2, StatusMath.sweetsWithin(new long[] {200, 201, 2000, 2001}, 2000));
    }
}
