/*
 * Checks the dive computer's stop depths and no-stop times, and the gas mixes' depth windows and
 * consumption, using fresh tissues at one atmosphere of surface pressure in sea water.
 */
package com.melnevex.environment.dive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.environment.body.Mode;
import com.melnevex.environment.body.Physiology;
import com.melnevex.environment.body.Tissues;

import org.junit.jupiter.api.Test;

/** The dive computer's plan and the breathing gases' usable depths. */
class DivePlanTest {
    @Test
    void stopsAreServedOnThreeMetreRungs() {
        // Stops round up to the next multiple of three metres: 0.4 becomes 3, 6.0 stays 6, and 6.1
        // goes to 9.
        assertEquals(0.0, DiveComputer.stopM(0.0));
        assertEquals(3.0, DiveComputer.stopM(0.4));
        assertEquals(6.0, DiveComputer.stopM(6.0));
        assertEquals(9.0, DiveComputer.stopM(6.1));
    }

    @Test
    void deeperMeansLessNoStopTimeAndAFreshDiverOwesNoStop() {
        Tissues fresh = new Tissues();
        double surface = 1.0;
        int shallow = DiveComputer.noStopSeconds(fresh, Mode.REALISTIC, 18, surface, GasMix.SEA_M_PER_ATM, Tissues.AIR_N2, 0);
        int deep = DiveComputer.noStopSeconds(fresh, Mode.REALISTIC, 40, surface, GasMix.SEA_M_PER_ATM, Tissues.AIR_N2, 0);
        // No-stop time must be positive at 40 m and shorter there than at 18 m.
        assertTrue(deep > 0 && deep < shallow, deep + " vs " + shallow);
        DiveComputer.Plan plan = DiveComputer.plan(fresh, Mode.REALISTIC, 18, surface, GasMix.SEA_M_PER_ATM, Tissues.AIR_N2, 0);
        // A fresh diver at 18 m owes no stop, and the plan reports the same no-stop time as
        // noStopSeconds.
        assertEquals(0.0, plan.stopM());
        assertEquals(shallow, plan.noStopS());
        assertTrue(plan.toSurfaceS() > 0);
    }

    @Test
    void eachMixIsBoundByOxygenNarcosisOrAHypoxicFloor() {
        assertEquals(GasMix.Limit.NARCOSIS, GasMix.AIR.seaWindow().limit());
        GasMix.Window nitrox = GasMix.EAN50.window(1.0, GasMix.SEA_M_PER_ATM);
        assertEquals(GasMix.Limit.OXYGEN, nitrox.limit());
        // The expected limit is the depth where oxygen reaches 1.4 atm in a 50 percent mix: 1.4 /
        // 0.5 = 2.8 atm absolute, minus the one atmosphere at the surface, times metres per
        // atmosphere.
        assertEquals((1.4 / 0.5 - 1.0) * GasMix.SEA_M_PER_ATM, nitrox.maxM(), 1e-9);
        GasMix.Window heliox = GasMix.HELIOX_10_90.window(1.0, GasMix.SEA_M_PER_ATM);
        // Heliox 10/90 has a hypoxic floor, so its window starts below 0 m and leaves out the
        // surface.
        assertTrue(heliox.minM() > 0);
        assertFalse(heliox.contains(0));
        assertTrue(heliox.contains(heliox.minM() + 1));
    }

    @Test
    void aTankEmptiesFasterWithWorkAndDepth() {
        // Expected litres over 60 seconds: walking at 3.0 gives 60, and resting at 0.5 gives 15.
        assertEquals(60.0, GasMix.litresUsed(Physiology.Activity.WALK, 3.0, 60), 1e-9);
        assertEquals(15.0, GasMix.litresUsed(Physiology.Activity.REST, 0.5, 60), 1e-9);
        // Trimix 18/45 leaves 1 − 0.18 − 0.45 = 0.37 of nitrogen.
        assertEquals(0.37, GasMix.TRIMIX_18_45.nitrogen(), 1e-9);
    }
}
