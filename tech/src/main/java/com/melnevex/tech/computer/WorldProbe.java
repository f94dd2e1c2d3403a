package com.melnevex.tech.computer;

import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.SolarLight;
import com.melnevex.tech.computer.kernel.Machine;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

import org.jspecify.annotations.Nullable;

/**
 * Reads the world for computers: everything a kernel sees is read here off the level and handed over as plain numbers and strings.
 */
public final class WorldProbe {
    /// Largest radius a survey covers.
    public static final int MAX_SURVEY_RADIUS = 24;

    /**
     * Radar radius bounds and default, in blocks.
     */
    public static final int RADAR_MIN = 16, RADAR_MAX = 1024, RADAR_DEFAULT = 256;
    /**
     * The radar image edge, in cells.
     */
    public static final int RADAR_SIZE = 21;
    /**
     * Ticks a radar sweep is reused before a fresh one is taken.
     */
    public static final int RADAR_EVERY = 20;
    /**
     * Lightning search range in blocks, memory in ticks, and the most strikes reported.
     */
    public static final int LIGHTNING_RANGE = 1024, LIGHTNING_MEMORY = 6000, LIGHTNING_MAX = 32;

    /**
     * Static helpers only; never instantiated.
     */
    private WorldProbe() {
    }

    /// Plays a note-block note at the position. False without a level or for an unknown or untunable instrument.
    public static boolean note(ServerLevel level, BlockPos pos, String instrument, int note, float volume) {
        if (level == null) return false;
        NoteBlockInstrument found = null;
        for (NoteBlockInstrument i : NoteBlockInstrument.values()) {
            // The lowercased name is compared against every tunable instrument; a later match
            // would replace an earlier one.
            if (i.isTunable() && i.getSerializedName().equals(instrument.toLowerCase(java.util.Locale.ROOT))) {
                found = i;
            }
        }
        if (found == null) {
            return false;
        }
        // Note 0 to 24 spans the note block's two octaves; out-of-range notes clamp to the nearest
        // end.
        float pitch = NoteBlock.getPitchFromNote(Math.clamp(note, 0, 24));
        Holder<SoundEvent> sound = found.getSoundEvent();
        // Volume 1 gives 3.0, the loudness used here for a full note; volume is clamped to 0 to 1
        // first.
        level.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, SoundSource.RECORDS, 3.0f * Math.clamp(volume, 0f, 1f), pitch);
        return true;
    }

    /// The sky reading at a position, or {@code null} without a level.
    public static com.melnevex.tech.computer.kernel.Machine.Sky sky(ServerLevel level, BlockPos pos, long dayTime) {
        if (level == null) {
            return null;
        }
        var biome = level.getBiome(pos);
        String biomeId = biome.unwrapKey().map(k -> k.identifier().toString()).orElse("unknown");
        // The moon phase is read at the position rather than taken from the day count.
        int moon = level.environmentAttributes().getValue(EnvironmentAttributes.MOON_PHASE, pos).index();
        // Day and night follow the local clock.
        long local = localTime(level, pos, dayTime);
        // Local weather where it is painted, else the level's own.
        com.melnevex.core.environment.LocalWeather.Conditions weather = com.melnevex.core.environment.LocalWeather.of(level, pos);
        boolean raining = weather != null ? weather.wet() : level.isRaining();
        // Local thunder counts only while the cell is also wet and its thunder reaches 0.5.
        boolean thundering = weather != null ? weather.wet() && weather.thunder() >= 0.5f : level.isThundering();
        // Solar data, if the level has any.
        var light = SolarLight.read(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        com.melnevex.tech.computer.kernel.Machine.Solar solar = light == null ? null
                : new com.melnevex.tech.computer.kernel.Machine.Solar(light.ready(), light.epochSeconds(), light.sequence(),
                light.towardStarLocal().x(), light.towardStarLocal().y(), light.towardStarLocal().z(),
                light.normalFluxWm2(), light.horizontalFluxWm2(),
                light.visibleFraction());
        return new com.melnevex.tech.computer.kernel.Machine.Sky(DayClock.timeOfDay(local), DayClock.day(local), moon, raining, thundering,
                level.dimension().identifier().toString(), biomeId, pos.getX(), pos.getY(), pos.getZ(),
                level.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos.above()), biome.value().getBaseTemperature(), solar);
    }

    /// The clock shifted by the position's local time offset; unchanged without a level.
    public static long localTime(@Nullable ServerLevel level, BlockPos pos, long clock) {
        // The offset is floored, so a fractional offset of -0.5 ticks shifts the clock back one
        // whole tick.
        return level == null ? clock : clock + (long) Math.floor(LocalTime.offsetTicks(level, pos.getX() + 0.5));
    }

    /// {@link #localTime} at the machine's place; machines with no place read their own clock.
    public static long localTime(Machine machine) {
        Machine.Place p = machine.place();
        long clock = machine.dayTime();
        return p == null ? clock : localTime(p.level(), p.pos(), clock);
    }

    /**
     * The date at a place.
     */
    public record Calendar(String season, int dayOfYear, int yearDays, double latitude, double dayLength) {
    }

    /// The date under the machine: season, day, year length, latitude and day length — null without a place, level, season, date or orbit.
    public static @Nullable Calendar calendar(Machine machine) {
        Machine.Place p = machine.place();
        if (p == null || p.level() == null) {
            return null;
        }
        double x = p.pos().getX() + 0.5, z = p.pos().getZ() + 0.5;
        var season = LocalTime.season(p.level(), x, z);
        var date = LocalTime.date(p.level(), x);
        var orbit = LocalTime.orbit(p.level());
        if (season == null || date == null || orbit == null) {
            return null;
        }
        return new Calendar(season.id(), date.dayOfYear(), orbit.yearDays(),
                LocalTime.latitude(p.level(), z), LocalTime.dayLengthHours(p.level(), z));
    }

    /// A top-down map around the centre: surface heights and map colours. Columns in unloaded chunks get height -32768.
    public static com.melnevex.tech.computer.kernel.Machine.Survey survey(ServerLevel level, BlockPos center, int radius) {
        if (level == null) {
            return null;
        }
        // Radius clamps to 1 to 24, so the grid is 3×3 up to 49×49; radius 24 gives 2401 cells.
        int r = Math.clamp(radius, 1, MAX_SURVEY_RADIUS);
        int size = 2 * r + 1;
        int[] rgb = new int[size * size];
        int[] heights = new int[size * size];
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dz = 0; dz < size; dz++) {
            int wz = center.getZ() - r + dz;
            for (int dx = 0; dx < size; dx++) {
                int wx = center.getX() - r + dx;
                int i = dz * size + dx;
                // Block to chunk coordinates by shifting 4 bits, so an unloaded column is skipped
                // without loading it.
                if (!level.hasChunk(wx >> 4, wz >> 4)) {
                    heights[i] = -32768;
                    continue;
                }
                // WORLD_SURFACE gives the first free height, so minus one is the top block.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1;
                MapColor mc = MapColor.NONE;
                // Descends at most 12 blocks past colourless blocks; if none is found, y ends 12
                // below the top, or at the level's minimum y, with MapColor.NONE.
                for (int drop = 0; drop < 12 && y > level.getMinY(); drop++, y--) {
                    at.set(wx, y, wz);
                    mc = level.getBlockState(at).getMapColor(level, at);
                    if (mc != MapColor.NONE) {
                        break;
                    }
                }
                heights[i] = y;
                // Shade by slope against the cell one row north (the first row against itself); water is drawn flat.
                int north = dz > 0 && heights[i - size] != -32768 ? heights[i - size] : y;
                MapColor.Brightness shade = mc == MapColor.WATER ? MapColor.Brightness.NORMAL
                        : y > north ? MapColor.Brightness.HIGH : y < north ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                // The alpha byte is dropped; only the 24-bit RGB is returned.
                rgb[i] = mc.calculateARGBColor(shade) & 0xffffff;
            }
        }
        // The centre's y is passed so readers can turn heights into relative elevations.
        return new com.melnevex.tech.computer.kernel.Machine.Survey(size, rgb, heights, center.getY());
    }

    // ---------- weather ----------
    //
    // A machine that is a WeatherSensor answers from itself; any other machine reads the level at its place.

    /// One weather reading: precipitation, thunder, wind, cloud cover, pressure (mbar) and its change, the trend in words, and the temperature.
    public record WeatherReading(boolean local, double rain, boolean wet, String falls, double thunder,
                                 boolean thundering, com.melnevex.core.environment.WeatherInstruments.Wind wind, double cloud,
                                 double pressure, double tendency, String trend, double temperature) {
    }

    /// A machine that measures the weather itself.
    public interface WeatherSensor {
        @Nullable
        WeatherReading weather();

        /**
         * The radar image at {@code radius}.
         */
        @Nullable
        Radar radar(int radius);

        /**
         * The recent lightning strikes, as {@link Strike#age() seconds ago} at {@link Strike#x()}/{@link Strike#z()} from the centre.
         */
        @Nullable
        List<Strike> lightning();
    }

    /// One storm: its offset from the centre (blocks), size, axis angle (degrees), rain and thunder, and velocity (blocks/second).
    public record Storm(int id, String kind, String stage, double x, double z, double radius, double length, double angle,
                        double rain, double thunder, double vx, double vz) {
    }

    /// A radar image: one rain digit per cell, the storms, and the steering drift (blocks/second; zero where there is none).
    public record Radar(int radius, int size, String rain, List<Storm> storms, double driftX, double driftZ) {
    }

    /// One strike: seconds since it struck, and its offset in blocks from the centre.
    public record Strike(double age, double x, double z) {
    }

    /// Words for the cloud cover.
    public static String sky(double cover) {
        // Bands: below 0.10 clear, below 0.35 fair, below 0.65 partly cloudy, below 0.90 cloudy,
        // otherwise overcast.
        return cover < 0.10 ? "clear" : cover < 0.35 ? "fair" : cover < 0.65 ? "partly cloudy"
                : cover < 0.90 ? "cloudy" : "overcast";
    }

    /// The weather at the machine, or {@code null} without a place.
    public static @Nullable WeatherReading weather(Machine machine) {
        if (machine instanceof WeatherSensor sensor) {
            return sensor.weather();
        }
        Machine.Place p = machine.place();
        return p == null ? null : weather(p.level(), p.pos());
    }

    /// The weather above a position, or {@code null} without a level.
    public static @Nullable WeatherReading weather(@Nullable ServerLevel level, BlockPos pos) {
        if (level == null) {
            return null;
        }
        BlockPos sample = pos.above();
        double x = pos.getX() + 0.5, z = pos.getZ() + 0.5;
        // Nothing falls in a vacuum.
        String kind = com.melnevex.core.environment.PlanetFacts.isVacuum(level) ? "none"
                : level.getBiome(sample).value().getPrecipitationAt(sample, level.getSeaLevel()).name().toLowerCase(java.util.Locale.ROOT);
        // Temperature and pressure from the environment; pressure converted from kPa to mbar.
        com.melnevex.core.environment.Reading reading = com.melnevex.core.environment.Environment.read(level, sample);
        double temperatureC = reading.temperatureC();
        // 1 kPa is 10 mbar, so 101.325 kPa reads 1013.25.
        double pressureMbar = reading.pressureKpa() * 10.0;
        com.melnevex.core.environment.LocalWeather.Conditions c = com.melnevex.core.environment.LocalWeather.of(level, x, z);
        if (c != null) {
            com.melnevex.core.environment.WeatherInstruments.Steering steer = com.melnevex.core.environment.WeatherInstruments.steering(level, x, z);
            com.melnevex.core.environment.WeatherInstruments.Wind wind =
                    com.melnevex.core.environment.WeatherInstruments.Wind.of(c, steer == null || steer.north());
            // The pressure change, scaled by the pressure at this height above sea level.
            double tendencyHpa = com.melnevex.core.environment.WeatherInstruments.hpaChange(c.tendency())
                    * com.melnevex.core.environment.PlanetFacts.pressureAtm(level,
                            sample.getY() - com.melnevex.core.environment.Environment.facts(level, sample.getX(), sample.getZ()).seaLevel());
            return new WeatherReading(true, c.precipitation(),
                    c.wet(), kind, c.thunder(), c.wet() && c.thunder() >= 0.5f, wind, c.cloud(), pressureMbar,
                    tendencyHpa, com.melnevex.core.environment.WeatherInstruments.Tendency.of(tendencyHpa).words(), temperatureC);
        }
        // Without local weather: cover reads as the rain level, the wind is calm, and the trend comes from the level.
        float rain = level.getRainLevel(1.0F), thunder = level.getThunderLevel(1.0F);
        // Above 0.2 rain level counts as wet; thundering also requires wetness.
        boolean wet = rain > 0.2F;
        return new WeatherReading(false, rain, wet, kind, thunder,
                wet && level.isThundering(), com.melnevex.core.environment.WeatherInstruments.Wind.CALM, rain,
                pressureMbar, 0.0, com.melnevex.core.environment.Weather.trend(level).name().toLowerCase(java.util.Locale.ROOT), temperatureC);
    }

    private record Sweep(long time, Radar radar) {
    }

    /**
     * Weak keys let a machine's cached sweep go away with the machine; access is synchronized
     * because WeakHashMap is not thread-safe.
     */
    private static final java.util.Map<Machine, Sweep> SWEEPS = new java.util.WeakHashMap<>();

    /// The radar for the machine; a sweep is reused for {@link #RADAR_EVERY} ticks per machine.
    public static @Nullable Radar radar(Machine machine, int radius) {
        // Radius clamps to 16 to 1024 before either a sensor or the level is asked.
        int r = Math.clamp(radius, RADAR_MIN, RADAR_MAX);
        if (machine instanceof WeatherSensor sensor) {
            return sensor.radar(r);
        }
        Machine.Place p = machine.place();
        if (p == null) {
            return null;
        }
        long now = p.level().getGameTime();
        synchronized (SWEEPS) {
            Sweep memo = SWEEPS.get(machine);
            // Reuse only within 20 ticks of the sweep; now below the stored time, as after a clock
            // reset, forces a fresh sweep.
            if (memo != null && memo.radar().radius() == r && now >= memo.time() && now - memo.time() < RADAR_EVERY) {
                return memo.radar();
            }
        }
        // The sweep runs outside the lock so other machines are not held up by it; two callers may
        // then both sweep and the last write wins.
        Radar fresh = radar(p.level(), p.pos(), r);
        synchronized (SWEEPS) {
            SWEEPS.put(machine, new Sweep(now, fresh));
        }
        return fresh;
    }

    /// The radar image at {@code radius} blocks: the rain in each cell, the storms, and the steering drift.
    public static Radar radar(ServerLevel level, BlockPos pos, int radius) {
        double x = pos.getX() + 0.5, z = pos.getZ() + 0.5;
        int size = RADAR_SIZE;
        StringBuilder rain = new StringBuilder(size * size);
        // Without local weather the whole image is the level's rain level.
        var cloud = com.melnevex.core.environment.LocalWeather.of(level, x, z);
        if (cloud == null) {
            char flat = digit(level.getRainLevel(1.0F));
            for (int i = 0; i < size * size; i++) {
                rain.append(flat);
            }
            return new Radar(radius, size, rain.toString(), List.of(), 0, 0);
        }
        // 21 cells across 2·radius; at radius 256 each cell spans about 24.4 blocks, sampled at
        // its centre.
        double step = 2.0 * radius / size;
        for (int row = 0; row < size; row++) {
            double pz = z - radius + (row + 0.5) * step;
            for (int col = 0; col < size; col++) {
                var at = com.melnevex.core.environment.LocalWeather.of(level, x - radius + (col + 0.5) * step, pz);
                // Cells with no local weather read as dry.
                rain.append(digit(at == null ? 0 : at.precipitation()));
            }
        }
        List<Storm> out = new java.util.ArrayList<>();
        for (com.melnevex.core.environment.WeatherInstruments.Storm s
                : com.melnevex.core.environment.WeatherInstruments.storms(level, x, z, radius)) {
            // The storm's axis as a bearing, folded onto half the compass (an axis has no front).
            double axis = com.melnevex.core.environment.WeatherInstruments.bearing(Math.cos(s.angle()), Math.sin(s.angle()));
            out.add(new Storm(s.id(), s.kind(), s.stage(), s.dx(), s.dz(), s.radius(), s.length(),
                    Double.isNaN(axis) ? 0 : axis % 180, s.rain(), s.thunder(), s.vx() * 20.0, s.vz() * 20.0));
        }
        com.melnevex.core.environment.WeatherInstruments.Steering steer = com.melnevex.core.environment.WeatherInstruments.steering(level, x, z);
        return new Radar(radius, size, rain.toString(), out, steer == null ? 0 : steer.vx() * 20.0,
                steer == null ? 0 : steer.vz() * 20.0);
    }

    /// One digit for a radar cell: 0‒1 intensity as a character '0'..'9'.
    static char digit(double rain) {
        // Rounds rain×9 and clamps, so 0.5 gives '5' and anything at or above 1 gives '9'.
        return (char) ('0' + Math.clamp(Math.round(rain * 9), 0, 9));
    }

    /// Recent lightning strikes near the machine; a sensor answers from itself, and without a place the answer is null.
    public static @Nullable List<Strike> lightning(Machine machine) {
        if (machine instanceof WeatherSensor sensor) {
            return sensor.lightning();
        }
        Machine.Place p = machine.place();
        return p == null ? null : lightning(p.level(), p.pos());
    }

    public static List<Strike> lightning(ServerLevel level, BlockPos pos) {
        double x = pos.getX() + 0.5, z = pos.getZ() + 0.5;
        long now = level.getGameTime();
        List<Strike> out = new java.util.ArrayList<>();
        for (com.melnevex.core.environment.WeatherInstruments.Strike s : com.melnevex.core.environment.WeatherInstruments.strikes(
                level, x, z, LIGHTNING_RANGE, LIGHTNING_MEMORY)) {
            // Stops at 32 strikes, in the order the instruments return them.
            if (out.size() >= LIGHTNING_MAX) {
                break;
            }
            // Age in seconds at 20 ticks per second; the offset is relative to the block centre.
            out.add(new Strike((now - s.time()) / 20.0, s.x() - x, s.z() - z));
        }
        return out;
    }
}
