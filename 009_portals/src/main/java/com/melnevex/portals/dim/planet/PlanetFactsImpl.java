package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.DefaultPlanetFacts;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.PlanetFacts;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** The environmental reader for generated planets: column facts taken from the planet generator's own model, in
 *  either generation mode. */
public final class PlanetFactsImpl implements PlanetFacts {

    @Override
    public @Nullable Column column(Level level, int x, int z) {
        // Only a server level can carry a planet generator; anything else, and a level with no
        // planet generator, reads as no column.
        if (!(level instanceof ServerLevel server)) return null;
        return PlanetWorlds.generator(server).map(g -> of(g.model(), x, z)).orElse(null);
    }

    /** The facts for one column position, from either generator mode: the tall column when the model is tall,
     *  otherwise the legacy column. */
    public static Column of(PlanetModel model, int x, int z) {
        return model.isTall() ? new Tall(model.tallColumn(x, z)) : new Classic(model.column(x, z));
    }

    /** A legacy column read in tall columns' terms: air cools with height above the surface, sea water cools with
     *  depth below the surface, and rock temperature runs down from the ground or the seabed. */
    record Classic(PlanetModel.Column c) implements Column {

        private int surfaceTop() {
            // The top of the column is the ground plus one, raised to the water surface when water
            // covers it, so air cooling starts at whichever is higher.
            return Math.max(c.height() + 1, waterLevel());
        }

        private double surfaceC() {
            return TallRelief.celsius(c.temperature());
        }

        private double seaC() {
            // Sea water is held between -1.9 and 31.0 degrees whatever the land climate says.
            return Math.clamp(surfaceC(), -1.9, 31.0);
        }

        @Override public int seaLevel() {
            return 63;
        }

        @Override public int groundY() {
            return c.height();
        }

        @Override public int waterLevel() {
            // A dry column has its water level just above the ground, so it has no water depth.
            if (!c.water()) return c.height() + 1;
            return 63;
        }

        @Override public double airTemperatureC(int y) {
            return Physics.airTemperatureC(surfaceC(), y - surfaceTop());
        }

        @Override public double waterTemperatureC(int y, int surfaceY, boolean salt) {
            // Depth counts from the block below the surface, so the top water block is depth 0,
            // and a y above the surface also reads 0.
            if (salt) return Physics.seaTemperatureC(seaC(), Math.max(0, surfaceY - 1 - y));
            return DefaultPlanetFacts.freshWaterC(airTemperatureC(surfaceY), Math.max(0, surfaceY - 1 - y));
        }

        @Override public double rockTemperatureC(int y) {
            if (y > c.height()) return airTemperatureC(y);
            // Under water the rock starts from the sea temperature at the seabed: ground at 40
            // gives a depth of 63 - 1 - 40 = 22.
            double top = c.water() ? Physics.seaTemperatureC(seaC(), 63 - 1 - c.height()) : surfaceC();
            // Rock depth counts the ground block itself as 1.
            return Physics.rockTemperatureC(top, c.height() + 1 - y, 100.0);
        }

        @Override public boolean salt(int surfaceY) {
            // Rivers and water standing above sea level stay fresh even when the column is marked
            // as water.
            return c.water() && surfaceY <= 63 && !river(c.biome());
        }
    }

    /** A tall column read in place. */
    record Tall(TallColumn c) implements Column {

        @Override public int seaLevel() {
            return 63;
        }

        @Override public int groundY() {
            return c.ground();
        }

        @Override public int waterLevel() {
            return c.waterLevel();
        }

        @Override public double airTemperatureC(int y) {
            // Only ground above sea level lifts the surface, so air over the sea cools from y 63.
            int surfaceAltitude = Math.max(0, c.ground() - 63);
            return Physics.airTemperatureC(c.airC(), y - 63 - surfaceAltitude);
        }

        @Override public double waterTemperatureC(int y, int surfaceY, boolean salt) {
            if (salt) {
                // The column's own profile is used only when the asked surface is its own water
                // level; any other surface falls back to the sea formula.
                return surfaceY == c.waterLevel() ? c.waterTemperatureC(y)
                        : Physics.seaTemperatureC(c.seaC(), Math.max(0, surfaceY - 1 - y));
            }
            return DefaultPlanetFacts.freshWaterC(airTemperatureC(surfaceY), Math.max(0, surfaceY - 1 - y));
        }

        @Override public double rockTemperatureC(int y) {
            return c.rockTemperatureC(y);
        }

        @Override public boolean salt(int surfaceY) {
            return c.water() && surfaceY <= 63 && !river(c.biome());
        }
    }

    private static boolean river(PlanetBiome biome) {
        return biome == PlanetBiome.RIVER || biome == PlanetBiome.FROZEN_RIVER;
    }
}
