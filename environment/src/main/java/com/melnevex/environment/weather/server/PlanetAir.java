package com.melnevex.environment.weather.server;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.planet.PlanetChannel;
import com.melnevex.core.planet.PlanetGrid;
import com.melnevex.core.planet.PlanetState;
import com.melnevex.core.space.celestial.BodySurface;
import com.melnevex.environment.weather.model.AirChannels;
import com.melnevex.environment.weather.model.AirClimate;
import com.melnevex.environment.weather.model.AirModel;
import com.melnevex.environment.weather.model.AirPoint;
import com.melnevex.environment.weather.model.Sample;
import com.melnevex.environment.weather.model.WeatherState;
import com.melnevex.environment.weather.model.WeatherView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * The live {@link PlanetState} for a planet with weather, assembled from the weather field's state.
 *
 * <p>Vacuum bodies get a lapse-rate vacuum profile. Otherwise air and channels are only available where the
 * weather columns are on their owner; elsewhere there is no reading.
 *
 * <p>Air results are memoized per thread in a small hashed cache keyed by position, tick, clock and the
 * level's environment. {@link WeakReference} keeps the cache from pinning a discarded Level.
 */
public final class PlanetAir implements PlanetState {
    public static final PlanetAir INSTANCE = new PlanetAir();

    /** Size of the per-thread air cache; a power of two, so {@code SLOTS - 1} is the slot mask. */
    private static final int SLOTS = 64;
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private PlanetAir() {}

    @Override
    public @Nullable Air air(Level level, double x, double y, double z) {
        EnvironmentProfile environment = PlanetFacts.environmentOf(level);
        // Vacuum needs no weather state: temperature falls linearly with height above sea level.
        // With 288 K and 0.0065 K/m, 100 m up gives 14.85 - 0.65 = 14.2 °C.
        if (environment.vacuum()) return PlanetState.vacuumAir(
                environment.temperatureK() - 273.15 - environment.lapseKPerM() * (y - level.getSeaLevel()));
        WeatherView view = LocalWeathers.view(level);
        // Air is read only where this side owns the columns; elsewhere null stands for no reading.
        if (view == null || !view.columns().onOwner()) return null;
        WeatherState state = view.state();
        AirClimate climate = state.air;
        if (climate == null) return null;

        Scratch scratch = SCRATCH.get();
        long now = level.getGameTime();
        BodySurface surface = PlanetFacts.surfaceOf(level);
        double basePressureAtm = PlanetFacts.pressureAtm(level, y - level.getSeaLevel());
        int slot = Scratch.slot(x, y, z);
        Entry e = scratch.entries[slot];
        // A hit needs every input to match exactly, down to the same tick and weather clock, so a
        // cached air is never served after time or environment moves on. Comparing the level by
        // identity through the weak reference means a collected level always misses.
        if (e != null && e.x == x && e.y == y && e.z == z && e.tick == now && e.clock == state.clock
                && e.level.get() == level && e.environment.equals(environment) && Objects.equals(e.surface, surface)
                && e.basePressureAtm == basePressureAtm)
            return e.air;

        // A false result from the climate leaves no reading here and nothing is cached.
        if (!climate.at(x, z, scratch.point)) return null;
        Sample sample = view.sample(x, z);
        double ground = ground(level, x, z, scratch.point.surfaceY);
        Air air = AirModel.air(sample, scratch.point, climate.hour(x), state.winds, state.clock,
                x, y, z, ground, scratch.column, environment, level.getSeaLevel(), basePressureAtm);
        // Each slot holds one entry, so a colliding position overwrites the previous one.
        scratch.entries[slot] = new Entry(new WeakReference<>(level), x, y, z, now, state.clock,
                environment, surface, basePressureAtm, air);
        return air;
    }

    @Override
    public double channel(Level level, PlanetChannel channel, double x, double z) {
        WeatherView view = LocalWeathers.view(level);
        // NaN stands for no reading, matching the null from air.
        if (view == null || !view.columns().onOwner()) return Double.NaN;
        AirChannels channels = view.channels();
        return channels == null ? Double.NaN : channels.value(channel, x, z);
    }

    @Override
    public @Nullable PlanetGrid grid(Level level) {
        WeatherView view = LocalWeathers.view(level);
        AirChannels channels = view == null ? null : view.channels();
        return channels == null ? null : channels.grid();
    }

    @Override
    public List<PlanetChannel> channels() {
        // Climate channels followed by weather channels.
        List<PlanetChannel> out = new ArrayList<>(AirChannels.CLIMATE);
        out.addAll(AirChannels.WEATHER);
        return out;
    }

    /**
     * The motion-blocking (no leaves) height of the column, or {@code reference} when its chunk isn't loaded,
     * so a probe never loads a chunk.
     */
    static double ground(Level level, double x, double z, double reference) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        if (!level.hasChunk(SectionPos.blockToSectionCoord(bx), SectionPos.blockToSectionCoord(bz)))
            return reference;
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
    }

    private record Entry(WeakReference<Level> level, double x, double y, double z, long tick, long clock,
                         EnvironmentProfile environment, @Nullable BodySurface surface, double basePressureAtm,
                         Air air) {
    }

    /** Per-thread reusable interpolation buffers and cache — keeps the per-query path allocation-free. */
    private static final class Scratch {
        final AirPoint point = new AirPoint();
        final AirModel.Column column = new AirModel.Column();
        /**
         * Holds at most SLOTS entries per thread, one position per slot.
         */
        final Entry[] entries = new Entry[SLOTS];

        /** Hashes a position to a cache slot. */
        static int slot(double x, double y, double z) {
            // Raw double bits are hashed, so 0.0 and -0.0 can land in different slots; lookup
            // still compares the coordinates by value.
            long h = Double.doubleToLongBits(x) * 0x9E3779B97F4A7C15L
                    ^ Double.doubleToLongBits(y) * 0xC2B2AE3D27D4EB4FL
                    ^ Double.doubleToLongBits(z) * 0x165667B19E3779F9L;
            // Folding the high bits down lets the low mask see them: with SLOTS 64 the mask is 63,
            // giving slots 0 to 63.
            return (int) (h ^ (h >>> 29)) & (SLOTS - 1);
        }
    }
}
