/*
 * Supplies PlanetFacts for a single test level: that level reports the given body surface, a
 * vacuum environment and the same flat column at every x and z. Every query for any other level
 * goes to the prior facts, or returns null when there are none.
 */
package com.melnevex.tech.pressure;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.space.celestial.BodySurface;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Ad-hoc {@link PlanetFacts} for the test world: its level reads the given body, vacuum, and a
 * flat column with the given sea level and water line, falling through to the facts it replaced
 * for every other level.
 */
class PressureGameTestsClosure2
implements PlanetFacts {
    final ServerLevel level;
    final BodySurface body;
    final PlanetFacts prior;
    final int sea;
    final int waterLine;

    PressureGameTestsClosure2(ServerLevel level, BodySurface body, PlanetFacts prior, int sea, int waterLine) {
        this.level = level;
        this.body = body;
        this.prior = prior;
        this.sea = sea;
        this.waterLine = waterLine;
    }

    @Override
    public BodySurface surface(Level world) {
        // Levels are compared by reference, so only this exact ServerLevel instance gets the test
        // values.
        if (world != this.level) return this.prior == null ? null : this.prior.surface(world);
        return this.body;
    }

    @Override
    public EnvironmentProfile environment(Level world) {
        if (world != this.level) return this.prior == null ? null : this.prior.environment(world);
        return EnvironmentProfile.VACUUM;
    }

    @Override
    public PlanetFacts.Column column(Level world, int x, int z) {
        if (world != this.level) return this.prior == null ? null : this.prior.column(world, x, z);
        return new PlanetFacts.Column() {
            @Override
            public int seaLevel() {
                return sea;
            }

            @Override
            public int groundY() {
                // One below the level's minimum Y puts the ground under every buildable block, so
                // nothing counts as underground.
                return level.getMinY() - 1;
            }

            @Override
            public int waterLevel() {
                return waterLine;
            }

            public double airTemperatureC(int y) {
                // Air and water read a constant 15.0 °C at every height, and rock reads 25.0.
                return 15.0;
            }

            public double waterTemperatureC(int y, int surface, boolean salt) {
                return 15.0;
            }

            @Override
            public double rockTemperatureC(int y) {
                return 25.0;
            }

            @Override
            public boolean salt(int surface) {
                // Water is never salt, whatever surface value is passed.
                return false;
            }
        };
    }
}
