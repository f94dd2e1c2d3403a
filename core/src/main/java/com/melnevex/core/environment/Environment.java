/*
 * Builds a physical Reading for one block. It takes cached column facts, finds the medium from the
 * loaded world or guesses it from those facts, and works out pressure and temperature by medium.
 * Open air also gets sky values and, when under cover, a possible trapped gas mix. Every
 * EnvironmentModifier then runs in turn over the result. Two per-thread, direct-mapped caches
 * keyed by column and by a weak reference to the level hold column facts for 1200 ticks and water
 * spans for 40 ticks. Water spans are found by scanning chunk sections up and down from the block.
 */
package com.melnevex.core.environment;

import com.melnevex.core.planet.PlanetState;

import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/**
 * Reads the medium, pressure, temperature and sky around a block.
 * Positions in unloaded chunks are guessed from {@link PlanetFacts}
 * instead of loading the chunk.
 */
public final class Environment {

    private Environment() {}

    /**
     * Physical reading at a block. Planet-specific effects enter through
     * {@link EnvironmentModifier}s.
     */
    public static Reading read(Level level, BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        // Column facts come from the per-thread cache, so reads in the same column within 1200
        // game ticks share one PlanetFacts.Column.
        PlanetFacts.Column c = facts(level, x, z);
        // With no body surface, sea level comes from the column facts instead of the level; every
        // altitude below is measured from seaY.
        boolean space = PlanetFacts.surfaceOf(level) == null;
        int seaY = space ? c.seaLevel() : level.getSeaLevel();
        EnvironmentProfile environment = PlanetFacts.environmentOf(level);

        // A level with a surface also counts as vacuum where the barometric pressure at this
        // altitude is exactly zero, not only when the profile itself is vacuum.
        boolean vacuum = environment.vacuum()
                || (PlanetFacts.surfaceOf(level) != null && PlanetFacts.pressureAtm(level, y - seaY) == 0.0);

        // In vacuum the weather factor is left at 1 and the trend at STEADY, since pressure is
        // forced to 0 anyway.
        double weather = vacuum ? 1.0 : Weather.pressureFactor(level, pos);
        Reading.Trend trend = vacuum ? Reading.Trend.STEADY : Weather.trend(level, pos);

        boolean loaded = level.isLoaded(pos);
        // The isLoaded check keeps the read from touching chunk data that is not loaded; guess
        // relies only on the column's ground and water heights.
        Reading.Medium medium = loaded ? medium(level, pos) : guess(c, y);

        int waterSurface = 0;
        double depthM = 0, floorM = 0, coverM = 0;
        PlanetState.Air air = null;
        boolean salt = false;
        Reading.LightZone lightZone = Reading.LightZone.NONE;
        double pressureAtm, tempC;

        if (medium == Reading.Medium.WATER) {
            // Unloaded columns fall back to the seeded water body so the
            // read never loads a chunk.
            Water w = loaded ? water(level, pos, c)
                             : new Water(c.groundY() + 1, c.waterLevel(), c.waterLevel());
            waterSurface = w.surface();
            // Depth is at least 1, so a block just under the surface reads one metre deep: surface
            // 64 and y 63 give 1.
            depthM = Math.max(1, waterSurface - y);
            salt = c.salt(waterSurface);
            // Surface pressure is taken at the water surface's altitude and scaled by weather;
            // waterPressureAtm then adds the water column down to y.
            double surfaceAtm = vacuum ? 0.0
                    : PlanetFacts.pressureAtm(level, waterSurface - seaY) * weather;
            pressureAtm = PlanetFacts.waterPressureAtm(level, surfaceAtm, waterSurface, y, salt);
            tempC = c.waterTemperatureC(y, waterSurface, salt);
            lightZone = Reading.LightZone.forDepth(depthM);
            // Height above the lowest water block of the span: bottom 40 and y 45 give floorM 5.
            floorM = Math.max(0, y - w.bottom());

            int floor = loaded
                    ? level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z)
                    : c.groundY() + 1;
            // The heightmap value is one above the top floor block, so cover is positive only when
            // y lies below the seabed, as in flooded caves.
            coverM = Math.max(0, floor - 1 - y);
        } else {
            pressureAtm = vacuum ? 0.0
                    : PlanetFacts.pressureAtm(level, y - seaY) * weather;
            // Leaves are ignored by this heightmap, so a canopy does not count as cover; ceiling
            // 70 and y 60 give coverM 9.
            int ceiling = loaded
                    ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                    : c.groundY() + 1;
            coverM = Math.max(0, ceiling - 1 - y);

            if (medium == Reading.Medium.AIR && !vacuum) {
                // The air sample is taken at the block centre, and only for open air that is not
                // vacuum; solids and lava get no sample.
                air = PlanetState.of(level, x + 0.5, y + 0.5, z + 0.5);
            }
            // A missing or non-finite anomaly adds nothing to the temperature.
            double anomaly = (air != null && Double.isFinite(air.anomalyC()))
                    ? air.anomalyC() : 0.0;
            tempC = switch (medium) {
                // Lava reads a flat 1100 °C.
                case LAVA -> 1100.0;
                case SOLID -> c.rockTemperatureC(y);
                default -> {
                    // For non-legacy profiles, temperatureK 250, lapse 0.01 and 100 m above sea
                    // level give 249 K, which is -24.15 °C. The result is floored at 1 K.
                    double ambient = environment.equals(EnvironmentProfile.LEGACY_TERRAN)
                            ? c.airTemperatureC(y)
                            // Other profiles apply their own lapse rate from sea level.
                            : Math.max(1.0, environment.temperatureK()
                                    - environment.lapseKPerM() * (y - seaY)) - 273.15;
                    // The anomaly is applied before blending, so deep cover hides it along with
                    // the open-air temperature.
                    yield caveAir(ambient + anomaly, c.rockTemperatureC(y), coverM);
                }
            };
        }

        // Pressures are kept in atm up to here and converted to kPa only for the Reading; the O2
        // partial pressure uses the profile's oxygen fraction.
        Reading reading = new Reading(
                medium,
                Physics.atmToKpa(pressureAtm),
                tempC,
                Physics.atmToKpa(Physics.ppO2Atm(pressureAtm, environment.oxygenFraction())),
                depthM, y - seaY,
                lightZone, salt, floorM, coverM, trend);
        if (medium == Reading.Medium.AIR) reading = reading.withSky(sky(level, air, coverM));
        // Trapped gas pockets come from the level's MineAir component.
        if (medium == Reading.Medium.AIR && coverM > 0 && !vacuum) {
            GasMix trapped = MineAir.of(level).gas(level, pos, coverM);
            if (trapped != null) reading = reading.withGas(trapped);
        }
        // Each modifier receives the previous modifier's output, so their order in all() decides
        // what later ones see.
        for (EnvironmentModifier modifier : EnvironmentModifier.all()) {
            reading = modifier.modify(level, pos, reading);
        }
        return reading;
    }

    /** Wind, humidity, precipitation and cloud overhead: zero when weather
        is not allowed, sheltered under cover. */
    public static Reading.Sky sky(Level level, PlanetState.@Nullable Air air, double coverM) {
        // No-weather levels return zero values, with a NaN bearing meaning no direction.
        if (!PlanetFacts.weatherAllowed(level)) {
            return new Reading.Sky(0, Double.NaN, 0, 0, 0);
        }
        Reading.Sky base;
        if (air != null) {
            base = new Reading.Sky(air.horizontalSpeed(), air.fromBearing(),
                    air.humidity(), air.precipitation(), air.cloud());
        } else {
            // Without an air sample, the rain level stands for both precipitation and cloud, and
            // humidity is NaN because it is unknown.
            double rain = level.canHaveWeather() ? level.getRainLevel(1.0F) : 0;
            base = new Reading.Sky(0, Double.NaN, Double.NaN, rain, rain);
        }
        // Any positive cover, however small, gives the sheltered form.
        return coverM > 0 ? base.sheltered() : base;
    }

    /** Cover depth at which cave air reaches rock temperature. */
    public static final int CAVE_AIR_BLEND_M = 16;

    /**
     * Air under cover blends linearly from the open-air temperature toward
     * the rock temperature, reaching it at {@link #CAVE_AIR_BLEND_M} blocks.
     */
    public static double caveAir(double nearSurf, double rock, double coverM) {
        // Example: open air at 20, rock at 10 and 8 blocks of cover give k 0.5 and 15; cover of 16
        // or more returns the rock temperature.
        double k = Math.clamp(coverM / CAVE_AIR_BLEND_M, 0.0, 1.0);
        return nearSurf + (rock - nearSurf) * k;
    }

    // ── Column and water caches ─────────────────────────────────────────

    private static final int COLUMN_SLOTS = 1024;
    /**
     * Slot counts must be powers of two because slot() masks with slots - 1.
     */
    private static final int SURFACE_SLOTS = 256;
    private static final long COLUMN_TICKS = 1200;  // 1 min
    private static final long SURFACE_TICKS = 40;   // 2 s

    /**
     * The weak reference lets an unloaded level be collected while its entries still sit in the
     * cache; a collected level never matches.
     */
    private record ColumnEntry(WeakReference<Level> level,
            int x, int z, long stamp, PlanetFacts.Column column) {}

    private record WaterEntry(WeakReference<Level> level,
            int x, int z, Water water, long stamp) {}

    /**
     * Direct-mapped: one entry per slot, so two columns that hash to the same slot keep replacing
     * each other.
     */
    private static final class Cache {
        final ColumnEntry[] columns = new ColumnEntry[COLUMN_SLOTS];
        final WaterEntry[] waters = new WaterEntry[SURFACE_SLOTS];

        static int slot(int x, int z, int slots) {
            // Multiplying by two odd constants and folding the high bits down spreads nearby
            // coordinates across the slots before masking.
            int h = x * 0x1F1F1F1F ^ z * 0x61C88647;
            h ^= h >>> 15;
            return h & (slots - 1);
        }
    }

    /**
     * Each thread owns its own arrays, so cache access needs no locking.
     */
    private static final ThreadLocal<Cache> CACHE = ThreadLocal.withInitial(Cache::new);

    /** Column facts, cached per thread and keyed weakly on the level so
        another level at the same coordinates never reuses them. */
    public static PlanetFacts.Column facts(Level level, int x, int z) {
        Cache cache = CACHE.get();
        long now = level.getGameTime();
        int slot = Cache.slot(x, z, COLUMN_SLOTS);
        ColumnEntry e = cache.columns[slot];
        // A hit needs the same column and the same level instance, plus a stamp no later than now
        // and younger than COLUMN_TICKS. A stamp ahead of the current game time counts as stale.
        if (e != null && e.x == x && e.z == z && e.level.get() == level
                && now - e.stamp >= 0 && now - e.stamp < COLUMN_TICKS) {
            return e.column;
        }
        // A miss overwrites whatever entry held this slot.
        PlanetFacts.Column fresh = PlanetFacts.of(level, x, z);
        cache.columns[slot] = new ColumnEntry(
                new WeakReference<>(level), x, z, now, fresh);
        return fresh;
    }

    public static Reading.Medium medium(Level level, BlockPos pos) {
        FluidState fluid = level.getFluidState(pos);
        // The fluid is checked before the block, so a waterlogged block reads WATER. Otherwise any
        // block without a full collision box, such as a slab, reads AIR.
        if (fluid.is(FluidTags.WATER)) return Reading.Medium.WATER;
        if (fluid.is(FluidTags.LAVA)) return Reading.Medium.LAVA;
        BlockState state = level.getBlockState(pos);
        return state.isCollisionShapeFullBlock(level, pos)
                ? Reading.Medium.SOLID : Reading.Medium.AIR;
    }

    /** No chunk data: at or below ground is solid, below the water level
        is water, the rest is air. */
    private static Reading.Medium guess(PlanetFacts.Column c, int y) {
        if (y <= c.groundY()) return Reading.Medium.SOLID;
        return y < c.waterLevel() ? Reading.Medium.WATER : Reading.Medium.AIR;
    }

    /** Water span in one column: {@code bottom} inclusive, {@code top}
        exclusive, and the height read as the water surface. */
    public record Water(int bottom, int top, int surface) {}

    /** Surface height of the water column at pos. */
    public static int waterSurface(Level level, BlockPos pos, PlanetFacts.Column c) {
        return water(level, pos, c).surface();
    }

    /** The water span containing pos, cached briefly per column. When the
        span is capped by a non-air block below the column's water level,
        that water level is taken as the surface. */
    public static Water water(Level level, BlockPos pos, PlanetFacts.Column c) {
        Cache cache = CACHE.get();
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        long now = level.getGameTime();
        int slot = Cache.slot(x, z, SURFACE_SLOTS);
        WaterEntry e = cache.waters[slot];
        // A cached span is reused only when y still lies within bottom inclusive and top
        // exclusive, so a block in a different pocket of the same column triggers a rescan.
        if (e == null || e.x != x || e.z != z || e.level.get() != level
                || y < e.water.bottom() || y >= e.water.top()
                || !(now - e.stamp >= 0 && now - e.stamp < SURFACE_TICKS)) {
            LevelChunk chunk = level.getChunk(
                    SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
            int top = scanUp(chunk, x, y, z, level.getMaxY());
            int bottom = scanDown(chunk, x, y, z, level.getMinY());

            int surface = top;
            // When the first non-water block above is inside the world and not air, as with ice or
            // a lid, the column's water level is used as the surface if it lies above both ground
            // + 1 and top. For example, top 60 with water level 63 and ground 40 gives surface 63.
            if (top <= level.getMaxY()
                    && !chunk.getBlockState(new BlockPos(x, top, z)).isAir()) {
                int waterLevel = c.waterLevel();
                if (waterLevel > c.groundY() + 1 && waterLevel > top) {
                    surface = waterLevel;
                }
            }
            Water fresh = new Water(bottom, top, surface);
            cache.waters[slot] = new WaterEntry(
                    new WeakReference<>(level), x, z, fresh, now);
            // Re-reading the slot lets both the hit and miss paths share the single return.
            e = cache.waters[slot];
        }
        return e.water;
    }

    /**
     * Returns the first y at or above the start whose fluid is not water, or maxY + 1 when water
     * reaches the top. The start itself is tested, so a non-water start returns y.
     */
    static int scanUp(
            LevelChunk chunk, int x, int y, int z, int maxY) {
        int cy = y;
        int lx = x & 15, lz = z & 15;
        while (cy <= maxY) {
            int idx = chunk.getSectionIndex(cy);
            LevelChunkSection section = chunk.getSection(idx);
            int start = SectionPos.sectionToBlockCoord(
                    chunk.getSectionYFromSectionIndex(idx));
            int top = start + 15;
            // An all-air section ends the run at its first scanned y. A section whose palette
            // cannot hold anything but water is skipped whole without per-block checks.
            if (section.hasOnlyAir()) return cy;
            if (!section.maybeHas(s -> !s.getFluidState().is(FluidTags.WATER))) {
                cy = top + 1;
                continue;
            }
            while (cy <= top) {
                if (!section.getFluidState(lx, cy & 15, lz).is(FluidTags.WATER)) return cy;
                cy++;
            }
        }
        return maxY + 1;
    }

    /**
     * Starts one below y and returns the lowest water y of the unbroken run, one above the first
     * non-water block, or minY when water reaches the bottom.
     */
    static int scanDown(
            LevelChunk chunk, int x, int y, int z, int minY) {
        int cy = y - 1;
        int lx = x & 15, lz = z & 15;
        while (cy >= minY) {
            int idx = chunk.getSectionIndex(cy);
            LevelChunkSection section = chunk.getSection(idx);
            int start = SectionPos.sectionToBlockCoord(
                    chunk.getSectionYFromSectionIndex(idx));
            // An all-air section means the block above it ends the run; all-water sections are
            // jumped past to the section below.
            if (section.hasOnlyAir()) return cy + 1;
            if (!section.maybeHas(s -> !s.getFluidState().is(FluidTags.WATER))) {
                cy = start - 1;
                continue;
            }
            while (cy >= start) {
                if (!section.getFluidState(lx, cy & 15, lz).is(FluidTags.WATER)) return cy + 1;
                cy--;
            }
        }
        return minY;
    }
}
