/*
 * Checks how Flame.of grades a gas mix from steady through dim, cap and flare to out, how
 * Flame.capMm sizes the blue cap from the methane share, and how Canary settles on a mood from
 * carbon monoxide and oxygen.
 */
package com.melnevex.environment.hazard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevex.core.environment.GasMix;
import com.melnevex.environment.hazard.canary.Canary;
import com.melnevex.environment.hazard.lamp.Flame;

import org.junit.jupiter.api.Test;

/** What the Davy lamp's flame and the canary show for the air they are in. */
class MineAirRulesTest {
    @Test
    void theFlameCapsFlaresAndGoesOutWithTheGas() {
        assertEquals(Flame.STEADY, Flame.of(GasMix.AIR));
        // At 17 % oxygen with no methane the flame only dims; the third component stays zero in
        // every case here.
        assertEquals(Flame.DIM, Flame.of(GasMix.of(0.17, 0.0, 0.0)));
        // Methane beats thin oxygen: 2 % methane in 17 % oxygen caps.
        assertEquals(Flame.CAP, Flame.of(GasMix.of(0.17, 0.02, 0.0)));
        assertEquals(Flame.FLARE, Flame.of(GasMix.of(0.19, 0.08, 0.0)));
        // This has the same 8 % methane as the flare above, but with oxygen down from 19 % to 16 %
        // the flame goes out instead.
        assertEquals(Flame.OUT, Flame.of(GasMix.of(0.16, 0.08, 0.0)));
        assertEquals(Flame.OUT, Flame.of(GasMix.of(0.18, 0.20, 0.0)));
    }

    @Test
    void theBlueCapGrowsBetweenOneAndFivePercentMethane() {
        assertEquals(0.0, Flame.capMm(0.005));
        assertEquals(17.5, Flame.capMm(0.0225), 1e-9);
        assertEquals(60.0, Flame.capMm(0.09));
    }

    @Test
    void theCanaryShowsTheWorseOfCarbonMonoxideAndThinAir() {
        assertEquals(Canary.Mood.SINGING, Canary.mood(0, 0.21));
        assertEquals(Canary.Mood.SWAYING, Canary.mood(15.0, 0.21));
        // Thin air alone can faint the bird: the same 6.0 that only quiets it at 20 % oxygen
        // faints it at 13 %.
        assertEquals(Canary.Mood.FAINTED, Canary.mood(6.0, 0.13));
        assertEquals(Canary.Mood.QUIET, Canary.mood(6.0, 0.20));
        assertEquals(Canary.Mood.SINGING, Canary.Mood.of("nonsense"));
        assertEquals(Canary.Mood.SINGING, Canary.settledMood(GasMix.AIR, 1.0));
    }
}
