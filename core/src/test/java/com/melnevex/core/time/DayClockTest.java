/*
 * Checks the day clock, where tick 0 is dawn at 06:00, negative ticks wrap back into the day
 * before, and the second half of each day counts as before dawn. Then it checks the orbit: the
 * year fraction wraps, seasons can be switched off, and the codec round-trips its JSON.
 */
package com.melnevex.core.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

/** The day clock (dawn at tick 0, nights before dawn) and the orbit that sets the year and its seasons. */
class DayClockTest {
    @Test
    void ticksReadAsAClockFromDawnAndNegativeTimesFoldBack() {
        assertEquals("06:00", DayClock.hhmm(0));
        // 6000 ticks are six hours, so one hour is 1000 ticks.
        assertEquals("12:00", DayClock.hhmm(6000));
        // Tick −1 wraps to 23999, a minute before the 06:00 of dawn.
        assertEquals("05:59", DayClock.hhmm(-1));
        assertEquals(23999, DayClock.timeOfDay(-1));
        // The day is floored, so tick −1 belongs to day −1, not day 0.
        assertEquals(-1, DayClock.day(-1));
        assertEquals(2, DayClock.day(48_000));
        assertEquals("2:05", DayClock.mmss(125));
        // Negative seconds show as 0:00.
        assertEquals("0:00", DayClock.mmss(-3));
    }

    @Test
    void theNightHalfIsBeforeDawnAndDawnIsZeroTicksAway() {
        assertFalse(DayClock.beforeDawn(11_999));
        // From tick 12000 on, the rest of the day counts as before dawn.
        assertTrue(DayClock.beforeDawn(12_000));
        assertEquals(1000, DayClock.ticksToDawn(23_000));
        // At dawn itself the count is 0, not a full day.
        assertEquals(0, DayClock.ticksToDawn(24_000));
        assertEquals(23_000, DayClock.ticksToDawn(1000));
    }

    @Test
    void anOrbitWithoutSeasonsHasNoTiltAndItsYearWraps() {
        Orbit short10 = Orbit.DEFAULT.withYearDays(10);
        assertEquals(0.5, short10.yearFraction(5 * DayClock.DAY_TICKS), 1e-12);
        // At ten days a 10-day year wraps back to a fraction of 0.
        assertEquals(0.0, short10.yearFraction(10L * DayClock.DAY_TICKS), 1e-12);
        assertEquals(Orbit.DEFAULT.tilt(), Orbit.DEFAULT.activeTilt());
        // With seasons off the active tilt is 0 whatever tilt is stored.
        assertEquals(0.0F, Orbit.DEFAULT.withSeasons(false).activeTilt());
        assertEquals(0.0, Orbit.NONE.seasonalAnomalyC(45, 100, 1), 1e-12);
        // The year length is written under the key "year_days", and parsing that JSON gives back
        // an equal orbit.
        JsonObject json = Orbit.CODEC.encodeStart(JsonOps.INSTANCE, short10).getOrThrow().getAsJsonObject();
        assertEquals(10, json.get("year_days").getAsInt());
        assertEquals(short10, Orbit.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow());
    }
}
