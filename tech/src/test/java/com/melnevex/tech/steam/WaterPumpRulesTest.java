/*
 * Tests the pump's pure rules: how much a cycle lifts from its water sources, which status it
 * reports, and how finite intake is split into 125 mB units.
 */
package com.melnevex.tech.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The water pump's rules with the world's endless water: what a cycle lifts and what it reports. */
class WaterPumpRulesTest {
    @Test
    void aCycleLiftsUpTo400mBFromTwoSources() {
        // One source lifts nothing, two lift the full 400 mB, and with nine sources the second
        // argument of 150 caps the lift.
        assertEquals(0, WaterPumpBlockEntity.lifted(1, 4_000));
        assertEquals(400, WaterPumpBlockEntity.lifted(2, 4_000));
        assertEquals(150, WaterPumpBlockEntity.lifted(9, 150));
    }

    @Test
    void theStatusTellsMissingWaterFromABackedUpTank() {
        // With one source the pump reports no water; with two sources but nothing lifted it
        // reports a backed-up tank.
        assertEquals(WaterPumpBlockEntity.Status.NO_WATER, WaterPumpBlockEntity.status(1, 0, 4_000));
        assertEquals(WaterPumpBlockEntity.Status.BACKED_UP, WaterPumpBlockEntity.status(2, 0, 0));
        assertEquals(WaterPumpBlockEntity.Status.PUMPING, WaterPumpBlockEntity.status(2, 200, 0));
    }

    @Test
    void finiteIntakeComesInWhole125mBUnitsAndCarriesTheRest() {
        assertEquals(new WaterPumpBlockEntity.IntakeBudget(500, 0), WaterPumpBlockEntity.intakeBudget(4_000, 100));
        // 300 mB holds two whole 125 mB units, so 250 is budgeted and the 50 left over is carried.
        assertEquals(new WaterPumpBlockEntity.IntakeBudget(250, 50), WaterPumpBlockEntity.intakeBudget(300, 0));
        // A negative amount gives no budget and does not keep the 60 that was carried in.
        assertEquals(new WaterPumpBlockEntity.IntakeBudget(0, 0), WaterPumpBlockEntity.intakeBudget(-5, 60));
    }
}
