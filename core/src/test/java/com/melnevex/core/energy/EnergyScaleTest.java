/*
 * Pins the energy scale against hand-worked physics: heating and boiling water, the game and real
 * round trip, Carnot work with the Kelvin offset, average power per tick span, and lifting work.
 */
package com.melnevex.core.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The game's energy scale: real joules scaled down, boiling water, Carnot work and average power. */
class EnergyScaleTest {
    @Test
    void boilingAKilogramFromTwentyTakesWarmingPlusLatentHeat() {
        // Warming 1 kg by 80 degrees adds 334.88 to the latent 2257. From 120 degrees only the
        // latent part remains.
        assertEquals(2591.88, EnergyScale.boilJ(1.0, 20.0), 1e-6);
        assertEquals(2257.0, EnergyScale.boilJ(1.0, 120.0), 1e-9);
        assertEquals(EnergyScale.boilJ(EnergyScale.STEAM_KG_PER_MB, 20), EnergyScale.steamJPerMb(20), 1e-12);
        // game and real must be exact inverses.
        assertEquals(1.0, EnergyScale.real(EnergyScale.game(1.0)), 1e-12);
    }

    @Test
    void aCarnotEngineNeedsAHotterSideAndPowerIsPerTick() {
        // Equal temperatures give no work. The second case expects the Carnot share 1 -
        // 273.15/373.15 of 1000.
        assertEquals(0.0, EnergyScale.carnotEngineJ(1000, 20, 20));
        assertEquals(1000 * (1 - 273.15 / 373.15), EnergyScale.carnotEngineJ(1000, 100, 0), 1e-9);
        assertEquals(40.0, EnergyScale.watts(40, 20));
        // Zero ticks give 0 rather than dividing by zero.
        assertEquals(0.0, EnergyScale.watts(40, 0));
        // liftJ is the game-scaled value of m·g·h with standard gravity, here 10 kg raised 2 m.
        assertEquals(EnergyScale.game(9.80665 * 10 * 2), EnergyScale.liftJ(10, 2), 1e-6);
    }
}
