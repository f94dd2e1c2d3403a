package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.DefaultPlanetFacts;
import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Underground;
import com.melnevex.core.space.Atmosphere;
import com.melnevex.core.space.celestial.BodySurface;
import com.melnevex.core.space.celestial.SurfaceProfile;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.motion.SpaceMotion;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * Answers {@link PlanetFacts} from the world's {@link PlanetWorlds generator} on the server, and from the
 * {@link PlanetTime registered planet} on the client, where there is no generator to ask.
 */
public final class PlanetFactsImpl implements PlanetFacts, Underground {

    /** Width in blocks of the area sampled around a column when reading its windward slope. */
    static final int TEXEL = 256;

    /** Samples per side of the square read from the climate's windward field. */
    private static final int ACROSS = 4;

    /** Parallel runs along the wind averaged when the slope is read from the terrain. */
    private static final int LINES = 2;

    @Override
    public @Nullable EnvironmentProfile environment(Level level) {
        // Free space is vacuum whatever the level type, so it answers before the server or client
        // split and needs no generator.
        if (FreeSpace.is(level)) return EnvironmentProfile.VACUUM;
        if (level instanceof ServerLevel server) {
            // A server level with no planet generator has no environment to report and yields null
            // rather than a default.
            return PlanetWorlds.generator(server).map(g -> g.settings().environment()).orElse(null);
        }
        // The client has no generator, so it reads whatever was registered for this dimension.
        return PlanetTime.environment(level.dimension());
    }

    @Override
    public @Nullable SurfaceProfile profile(Level level) {
        if (level instanceof ServerLevel server) {
            return PlanetWorlds.generator(server).map(g -> g.settings().profile()).orElse(null);
        }
        return PlanetTime.profile(level.dimension());
    }

    @Override
    public @Nullable BodySurface surface(Level level) {
        PlanetFrame frame = SpaceMotion.frame(level);
        return frame == null ? null : frame.surface();
    }

    @Override
    public @Nullable Atmosphere upperAtmosphere(Level level) {
        PlanetFrame frame = SpaceMotion.frame(level);
        // Without physical data there is no space line to bound the band, so no upper atmosphere
        // is reported.
        if (frame == null || frame.physical() == null) return null;
        // The band runs from the world top up to the space line.
        return new Atmosphere(frame.worldTop(), new SpaceBands(frame).spaceLine(), 1.0);
    }

    @Override
    public PlanetFacts.@Nullable Column column(Level level, int x, int z) {
        if (level instanceof ServerLevel server) {
            return PlanetWorlds.generator(server)
                    .map(g -> PlanetFactsImpl.of(g.model(), x, z))
                    .orElse(null);
        }
        // On the client only a star can answer.
        if (PlanetTime.profile(level.dimension()) != SurfaceProfile.STELLAR_PHOTOSPHERE) return null;
        PlanetFrame frame = SpaceMotion.frame(level);
        // Without a planet frame the level's own sea level stands in as the reference height.
        int reference = frame == null ? level.getSeaLevel() : frame.seaLevel();
        // The heightmap is only read for a loaded chunk; otherwise the ground is taken to be at
        // the reference height.
        int ground = level.hasChunkAt(new net.minecraft.core.BlockPos(x, reference, z))
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1
                : reference;
        // Converts the environment's Kelvin temperature to Celsius, e.g. 5800 K gives 5526.85 °C.
        return new Stellar(ground, reference,
                PlanetTime.environment(level.dimension()).temperatureK() - 273.15);
    }

    @Override
    public PlanetFacts.@Nullable Planet planet(Level level) {
        if (level instanceof ServerLevel server) {
            return PlanetWorlds.generator(server)
                    .filter(g -> !g.settings().stellar())
                    .map(g -> {
                        PlanetSettings s = g.settings();
                        return new PlanetFacts.Planet(s.blocksX(), s.blocksZ(), s.climate().bands());
                    })
                    .orElse(null);
        }
        // Planet dimensions are only known from the server's generator; the client always gets
        // null.
        return null;
    }

    /** The geology of the planet in {@code level}, or {@code null} when it has none or this is not the server. */
    private static @Nullable TallGeology geology(Level level) {
        if (level instanceof ServerLevel server) {
            return PlanetWorlds.generator(server)
                    .filter(g -> !g.settings().stellar())
                    .map(g -> g.model().relief())
                    .map(TallRelief::geology)
                    .orElse(null);
        }
        return null;
    }

    @Override
    public Underground.@Nullable Pocket pocket(Level level, int x, int y, int z) {
        TallGeology g = geology(level);
        TallGeology.PocketSite p = g == null ? null : g.pocketAt(x, y, z);
        // The site lookup is skipped when there is no geology, so describe is only ever called on
        // a found site.
        return p == null ? null : g.describe(p);
    }

    @Override
    public List<Underground.Pocket> pockets(Level level, int chunkX, int chunkZ) {
        TallGeology g = geology(level);
        List<TallGeology.PocketSite> sites = g == null ? List.of() : g.pockets(chunkX, chunkZ);
        // The empty case returns at once, so the method reference on a null geology is never
        // evaluated.
        return sites.isEmpty() ? List.of() : sites.stream().map(g::describe).toList();
    }

    @Override
    public double coalGas(Level level, int x, int y, int z) {
        TallGeology g = geology(level);
        // Without geology the reading is zero, not null, so callers always get a number.
        return g == null ? 0.0 : g.coalGas(x, y, z);
    }

    @Override
    public Underground.@Nullable Aquifer aquifer(Level level, int x, int z) {
        if (level instanceof ServerLevel server) {
            // Only tall, non-stellar surfaces have aquifers.
            return PlanetWorlds.generator(server)
                    .filter(g -> !g.settings().stellar() && g.model().isTall())
                    .map(g -> g.model().relief().geology().aquifer(x, z, g.model().tallColumn(x, z)))
                    .orElse(null);
        }
        return null;
    }

    /** Readings for one column of {@code model}, dispatching on which shape of relief it has. */
    public static PlanetFacts.Column of(PlanetModel model, int x, int z) {
        // Stellar settings are checked first, because a star's column carries one temperature
        // however its relief is shaped.
        if (model.settings().stellar()) {
            return new Stellar(model.column(x, z).height(), model.settings().seaLevel(),
                    model.settings().environment().temperatureK() - 273.15);
        }
        return model.isTall()
                ? new Tall(model, x, z, model.tallColumn(x, z))
                : new Classic(model, x, z, model.column(x, z));
    }

    /**
     * The star: one temperature everywhere, no sea, no moisture and no wind.
     */
    record Stellar(int groundY, int seaLevel, double temperatureC) implements PlanetFacts.Column {

        @Override
        public int waterLevel() {
            // The water level sits one above the ground, so no column on a star is ever flooded.
            return groundY + 1;
        }

        @Override
        public double airTemperatureC(int y) {
            return temperatureC;
        }

        @Override
        public double waterTemperatureC(int y, int surfaceY, boolean salt) {
            return temperatureC;
        }

        @Override
        public double rockTemperatureC(int y) {
            return temperatureC;
        }

        @Override
        public boolean salt(int surfaceY) {
            return false; // There is no sea to taste.
        }

        @Override
        public double humidity() {
            return 0.0;
        }

        @Override
        public double surfaceAirC() {
            return temperatureC;
        }

        @Override
        public double seaSurfaceC() {
            return temperatureC;
        }

        @Override
        public double windEast() {
            return 0.0;
        }

        @Override
        public double windSouth() {
            return 0.0;
        }

        @Override
        public double windward() {
            return 0.0; // The whole surface is one temperature, so the wind has nothing different to carry.
        }
    }

    /**
     * The east and south wind components of {@code z}'s belt, chosen by the distance from the equator and by which half
     * of the planet's depth {@code z} lies in.
     */
    static double[] beltWind(double z, int depth) {
        // The second argument is true for the first half of the depth; floorMod keeps it in range
        // for negative z, so z = -10 with depth 1000 counts as 990, in the second half.
        double[] d = TallClimate.wind(TallClimate.fromEquator(z, depth),
                Math.floorMod((long) Math.floor(z), depth) < depth / 2.0);
        return d;
    }

    /**
     * The mean of the climate's windward value over a {@link #TEXEL}-wide square of {@link #ACROSS} by {@link #ACROSS}
     * samples centred on the column.
     */
    static double windward(TallClimate climate, double x, double z) {
        // 64 is TEXEL / ACROSS, so four samples tile the 256-block width; each sample sits at a
        // cell centre, offset by half the width (128) so the square is centred on the column.
        double step = 64.0;
        double sum = 0.0;
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 4; i++) {
                sum += climate.windward(x + (i + 0.5) * step - 128.0,
                        z + (j + 0.5) * step - 128.0);
            }
        }
        // 16 is ACROSS squared, the number of samples taken.
        return sum / 16.0;
    }

    /**
     * The windward slope read from the terrain itself: the rise along the wind over {@link #TEXEL} blocks, averaged over
     * {@link #LINES} parallel runs across the wind, with ground below {@code sea} counted as sea.
     */
    static double windward(java.util.function.DoubleBinaryOperator ground,
                           double x, double z, double east, double south, double sea) {
        double speed = Math.hypot(east, south);
        // The negated comparison also returns 0 for a NaN speed, so a missing wind never divides
        // by zero.
        if (!(speed > 1.0e-9)) return 0.0;
        double dx = east / speed, dz = south / speed;
        double half = 128.0;
        double sum = 0.0;
        for (int line = 0; line < LINES; line++) {
            // With LINES = 2 the runs sit at -64 and +64 blocks across the wind.
            double side = ((line + 0.5) / LINES - 0.5) * TEXEL;
            // (-dz, dx) is the unit vector across the wind, so the runs are offset sideways from
            // the column.
            double cx = x - dz * side, cz = z + dx * side;
            // Ground below sea is raised to sea, so open water reads as flat rather than as a
            // slope into the seabed.
            double up = Math.max(sea, ground.applyAsDouble(cx - dx * half, cz - dz * half));
            double down = Math.max(sea, ground.applyAsDouble(cx + dx * half, cz + dz * half));
            // Rise over 256 blocks, e.g. 63 upwind and 95 downwind gives 0.125; positive means the
            // ground climbs downwind.
            sum += (down - up) / (2.0 * half);
        }
        return sum / LINES;
    }

    /**
     * Whether a biome is a river, whose water is fresh rather than salt.
     */
    private static boolean river(PlanetBiome biome) {
        return biome == PlanetBiome.RIVER || biome == PlanetBiome.FROZEN_RIVER;
    }

    /** Readings for a column of the classic relief. */
    record Classic(PlanetModel model, int x, int z, PlanetModel.Column c) implements PlanetFacts.Column {

        @Override
        public int seaLevel() {
            return 63;
        }

        @Override
        public int groundY() {
            return c.height();
        }

        @Override
        public int waterLevel() {
            // A flooded classic column fills to the fixed sea level 63; dry ground reports one
            // above its top block.
            return c.water() ? 63 : c.height() + 1;
        }

        /** The ground, or the surface a flooded cell stands in: the reference every reading measures up from. */
        private int surfaceTop() {
            return Math.max(c.height() + 1, waterLevel());
        }

        /** The air at the column's surface, in Celsius. */
        private double surfaceC() {
            return TallRelief.celsius(c.temperature());
        }

        /** The sea surface: the surface air, clamped to the range sea water keeps. */
        private double seaC() {
            // Sea water is held between -1.9 °C and 31 °C whatever the air above it.
            return Math.clamp(surfaceC(), -1.9, 31.0);
        }

        @Override
        public double airTemperatureC(int y) {
            return Physics.airTemperatureC(surfaceC(), y - surfaceTop());
        }

        @Override
        public double waterTemperatureC(int y, int surfaceY, boolean salt) {
            if (salt) {
                // Depth counts from the block just below the surface, clamped at zero, so a y at
                // or above the surface reads as the surface temperature.
                return Physics.seaTemperatureC(seaC(), Math.max(0, surfaceY - 1 - y));
            }
            return DefaultPlanetFacts.freshWaterC(airTemperatureC(surfaceY), Math.max(0, surfaceY - 1 - y));
        }

        @Override
        public double rockTemperatureC(int y) {
            if (y > c.height()) {
                return airTemperatureC(y); // Above the ground the column is air.
            }
            // Under water the rock starts from the sea temperature at the bed.
            double top = c.water()
                    ? Physics.seaTemperatureC(seaC(), 62 - c.height())
                    : surfaceC();
            // Depth is counted from one above the top block, so the top block itself is at depth
            // 1.
            return Physics.rockTemperatureC(top, c.height() + 1 - y, 100.0);
        }

        @Override
        public boolean salt(int surfaceY) {
            // Only water at or below sea level and outside rivers is salt, so raised lakes stay
            // fresh.
            return c.water() && surfaceY <= 63 && !river(c.biome());
        }

        @Override
        public double humidity() {
            return c.humidity();
        }

        @Override
        public double surfaceAirC() {
            return surfaceC();
        }

        @Override
        public double seaSurfaceC() {
            return seaC();
        }

        /** Whether the planet's climate has wind belts; without them the wind components are NaN. */
        private boolean belts() {
            return model.settings().climate().bands();
        }

        @Override
        public double windEast() {
            return belts() ? PlanetFactsImpl.beltWind(z, model.settings().blocksZ())[0] : Double.NaN;
        }

        @Override
        public double windSouth() {
            return belts() ? PlanetFactsImpl.beltWind(z, model.settings().blocksZ())[1] : Double.NaN;
        }

        @Override
        public double windward() {
            // Without belts the wind is NaN; returning 0 avoids feeding NaN into the slope.
            if (!belts()) return 0.0;
            double[] wind = PlanetFactsImpl.beltWind(z, model.settings().blocksZ());
            return PlanetFactsImpl.windward(
                    (gx, gz) -> model.column((int) Math.floor(gx), (int) Math.floor(gz)).height(),
                    x, z, wind[0], wind[1], 63.0);
        }
    }

    /**
     * Readings for a column of the tall relief: the air falls off the column's own surface elevation, and the sea and
     * rock temperatures are the column's own.
     */
    record Tall(PlanetModel model, int x, int z, TallColumn c) implements PlanetFacts.Column {

        @Override
        public int seaLevel() {
            return 63;
        }

        @Override
        public int groundY() {
            return c.ground();
        }

        @Override
        public int waterLevel() {
            return c.waterLevel();
        }

        @Override
        public double airTemperatureC(int y) {
            // In vacuum there is no lapse with height; every y reads the environment temperature.
            if (model.settings().environment().vacuum()) {
                return model.settings().environment().temperatureK() - 273.15;
            }
            // Altitude above sea is clamped at 0, so a seabed column still measures the air from
            // sea level.
            int surfaceAltitude = Math.max(0, c.ground() - 63);
            return Physics.airTemperatureC(c.airC(), y - 63 - surfaceAltitude);
        }

        @Override
        public double waterTemperatureC(int y, int surfaceY, boolean salt) {
            if (salt) {
                // Only at the column's own water surface is its own profile used; any other
                // surface falls back to the generic sea curve.
                double t = surfaceY == c.waterLevel()
                        ? c.waterTemperatureC(y) // At the column's own water surface.
                        : Physics.seaTemperatureC(c.seaC(), Math.max(0, surfaceY - 1 - y));
                // Vents on the sea floor may warm the water.
                TallRelief relief = model.relief();
                // Without relief the vent step is skipped and the unwarmed temperature is
                // returned.
                return relief == null ? t : relief.seaFloor().ventWaterC(x, y, z, c, t);
            }
            return DefaultPlanetFacts.freshWaterC(airTemperatureC(surfaceY), Math.max(0, surfaceY - 1 - y));
        }

        @Override
        public double rockTemperatureC(int y) {
            return c.rockTemperatureC(y);
        }

        @Override
        public boolean salt(int surfaceY) {
            return c.water() && surfaceY <= 63 && !river(c.biome());
        }

        @Override
        public double humidity() {
            return c.humidity();
        }

        @Override
        public double surfaceAirC() {
            return c.airC();
        }

        @Override
        public double seaSurfaceC() {
            return c.seaC();
        }

        @Override
        public double windEast() {
            return model.settings().environment().vacuum()
                    ? 0.0
                    : PlanetFactsImpl.beltWind(z, model.settings().blocksZ())[0];
        }

        @Override
        public double windSouth() {
            return model.settings().environment().vacuum()
                    ? 0.0
                    : PlanetFactsImpl.beltWind(z, model.settings().blocksZ())[1];
        }

        @Override
        public double windward() {
            TallRelief relief = model.relief();
            // In vacuum, or with no relief to read a climate from, there is no windward value.
            return model.settings().environment().vacuum() || relief == null
                    ? 0.0
                    : PlanetFactsImpl.windward(relief.climate(), x, z);
        }
    }
}
