/*
 * Builds a Reading for one block: its medium, pressure, temperature, oxygen partial pressure,
 * depth, light zone, salinity, cover and weather trend. read first takes the column facts from
 * facts, then takes the medium from the block or, when the position is unloaded, guesses it from
 * those facts. In water it asks water for the run's surface and stacks water pressure on the air
 * pressure there. Otherwise it uses the air pressure at the block's height above sea level. Every
 * registered EnvironmentModifier then rewrites the result in turn. Both caches live in one
 * ThreadLocal holding two fixed direct-mapped arrays, so a column landing in an occupied slot
 * simply evicts the entry there.
 */
package com.melnevex.core.environment;

import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Reads the ambient environment at a block.
 *
 * Column facts and water columns are memoised per thread, keyed by level and
 * coordinates and re-read after a fixed number of ticks, so repeated probes of
 * the same column stay cheap.
 */
public final class Environment {

    /** Cover over which cave air blends from the air temperature to the rock's. */
    public static final int CAVE_AIR_BLEND_M = 16;

    // Power of two: slots are masked, not modded.
    private static final int COLUMN_SLOTS = 1024;
    /**
     * Also a power of two, since Cache.slot keeps only the bits under slots - 1.
     */
    private static final int SURFACE_SLOTS = 256;

    /** After this many ticks a cached column is re-read. */
    private static final long COLUMN_TICKS = 1200L;

    /** After this many ticks a cached water column is re-read. */
    private static final long SURFACE_TICKS = 40L;

    /**
     * One Cache per thread, so lookups need no locking and threads never share entries.
     */
    private static final ThreadLocal<Cache> CACHE = ThreadLocal.withInitial(Cache::new);

    private Environment() {
    }

    /**
     * Call order matters: facts before medium, because an unloaded position is guessed from the
     * facts, and water needs the same facts to find a capped surface.
     */
    public static Reading read(Level level, BlockPos pos) {
        var x = pos.getX();
        var y = pos.getY();
        var z = pos.getZ();
        var facts = facts(level, x, z);
        var sea = facts.seaLevel();
        // Every air pressure below is multiplied by this factor, including the air over a water
        // surface.
        var weather = Weather.pressureFactor(level);
        var trend = Weather.trend(level);

        // Unloaded positions are guessed from the column facts.
        boolean loaded = level.isLoaded(pos);
        var medium = loaded ? medium(level, pos) : guess(facts, y);

        // These defaults stand for the air, lava and solid branch: no depth, no floor, fresh, and
        // no light zone.
        double depth = 0.0;
        double floor = 0.0;
        double cover = 0.0;
        boolean salt = false;
        var zone = Reading.LightZone.NONE;
        double pressureAtm;
        double temperatureC;
        if (medium == Reading.Medium.WATER) {
            // An unloaded water column is taken as one run from just above the ground up to the
            // water level, with the surface at the water level.
            var water = loaded ? water(level, pos, facts) : new Water(facts.groundY() + 1, facts.waterLevel(), facts.waterLevel());
            var surface = water.surface();
            // At least 1, so the top water cell still counts as one metre down; with surface 63, y
            // 62 gives 1 and y 50 gives 13.
            depth = Math.max(1, surface - y);
            salt = facts.salt(surface);
            // The water column's pressure is stacked on the air pressure at the surface's height
            // above sea level, not at sea level.
            var surfaceAtm = Physics.airPressureAtm(surface - sea) * weather;
            pressureAtm = Physics.waterPressureAtm(surfaceAtm, depth, salt);
            temperatureC = facts.waterTemperatureC(y, surface, salt);
            zone = Reading.LightZone.forDepth(depth);
            // Height above the lowest water cell of the run, so 0 on the bottom cell.
            floor = Math.max(0, y - water.bottom());
            int roof = loaded ? level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) : facts.groundY() + 1;
            // Counts the blocks between y and the top of the column; a block directly under the
            // heightmap top gets 0.
            cover = Math.max(0, roof - 1 - y);
        } else {
            pressureAtm = Physics.airPressureAtm(y - sea) * weather;
            // This heightmap ignores leaves, so a tree canopy does not count as cover for cave
            // air.
            int top = loaded ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) : facts.groundY() + 1;
            cover = Math.max(0, top - 1 - y);
            // Lava is a fixed 1100 °C. A full block takes the rock temperature, and AIR falls
            // through to the cave blend.
            temperatureC = switch (medium) {
                case LAVA -> 1100.0;
                case SOLID -> facts.rockTemperatureC(y);
                default -> caveAir(facts.airTemperatureC(y), facts.rockTemperatureC(y), cover);
            };
        }

        // The altitude field is measured from sea level; oxygen partial pressure is taken from the
        // total before both are turned into kPa.
        var reading = new Reading(medium, Physics.atmToKpa(pressureAtm), temperatureC,
                Physics.atmToKpa(Physics.ppO2Atm(pressureAtm)), depth, y - sea,
                zone, salt, floor, cover, trend);
        // Each modifier receives the previous one's result, so the order of
        // EnvironmentModifier.all() decides which one wins on a shared field.
        for (var modifier : EnvironmentModifier.all()) {
            reading = modifier.modify(level, pos, reading);
        }
        return reading;
    }

    /**
     * Air under cover: blends from the open-air temperature towards the rock's as
     * the cover above grows to {@link #CAVE_AIR_BLEND_M}.
     */
    public static double caveAir(double airC, double rockC, double cover) {
        // The clamp keeps the result between the air and the rock temperature for any cover; with
        // air 20, rock 10 and cover 8, k is 0.5 and the result is 15.
        var k = Math.clamp(cover / CAVE_AIR_BLEND_M, 0.0, 1.0);
        return airC + (rockC - airC) * k;
    }

    /** The column facts at x, z, cached per thread. */
    public static PlanetFacts.Column facts(Level level, int x, int z) {
        var cache = CACHE.get();
        // Entries are stamped with game time, so they age in ticks and not in wall-clock time.
        var stamp = level.getGameTime();
        var slot = Cache.slot(x, z, COLUMN_SLOTS);
        var e = cache.columns[slot];
        // A hit needs the same level, which is held weakly so a collected level never matches, the
        // same column, and an age from 0 up to one tick below COLUMN_TICKS. A stamp in the future
        // counts as stale.
        if (e != null && e.x == x && e.z == z && e.level.get() == level
                && stamp - e.stamp >= 0 && stamp - e.stamp < COLUMN_TICKS) {
            return e.column;
        }
        // A miss always overwrites the slot, even when it held a different column.
        var column = PlanetFacts.of(level, x, z);
        cache.columns[slot] = new ColumnEntry(new WeakReference<>(level), x, z, stamp, column);
        return column;
    }

    /** What fills the block: water, lava, a full solid block, or air. */
    public static Reading.Medium medium(Level level, BlockPos pos) {
        // The fluid is checked before the block, so a waterlogged block counts as water.
        var fluid = level.getFluidState(pos);
        if (fluid.is(FluidTags.WATER)) {
            return Reading.Medium.WATER;
        }
        if (fluid.is(FluidTags.LAVA)) {
            return Reading.Medium.LAVA;
        }
        var state = level.getBlockState(pos);
        // Only a full-cube collision shape is SOLID; slabs, stairs and other partial blocks read
        // as AIR.
        return state.isCollisionShapeFullBlock(level, pos) ? Reading.Medium.SOLID : Reading.Medium.AIR;
    }

    /** The medium of an unloaded position, guessed from the column facts. */
    private static Reading.Medium guess(PlanetFacts.Column facts, int y) {
        // With ground 40 and water level 63: y 40 is SOLID, y 50 is WATER, and y 63 is AIR.
        if (y <= facts.groundY()) {
            return Reading.Medium.SOLID;
        }
        return y < facts.waterLevel() ? Reading.Medium.WATER : Reading.Medium.AIR;
    }

    /** A run of water in a column: its lowest cell, the first non-water cell above it, and the surface depth is measured from. */
    public record Water(int bottom, int top, int surface) {
    }

    /**
     * Shorthand for callers that need only the surface; it shares the water cache.
     */
    public static int waterSurface(Level level, BlockPos pos, PlanetFacts.Column facts) {
        return water(level, pos, facts).surface();
    }

    /**
     * The run of water around pos, read from the chunk's sections and cached per
     * thread for {@link #SURFACE_TICKS}.
     */
    public static Water water(Level level, BlockPos pos, PlanetFacts.Column facts) {
        var cache = CACHE.get();
        var x = pos.getX();
        var y = pos.getY();
        var z = pos.getZ();
        var stamp = level.getGameTime();
        var slot = Cache.slot(x, z, SURFACE_SLOTS);
        var e = cache.waters[slot];
        // Any y inside the cached run [bottom, top) of the same column hits, so probes up and down
        // one run reuse a single scan for up to SURFACE_TICKS.
        if (e != null && e.x == x && e.z == z && e.level.get() == level
                && y >= e.water.bottom() && y < e.water.top()
                && stamp - e.stamp >= 0 && stamp - e.stamp < SURFACE_TICKS) {
            return e.water;
        }
        var chunk = level.getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        // Two scans give the run's bounds: top is the first non-water cell at or above y, possibly
        // maxY + 1, and bottom is the lowest water cell of the run below y.
        int top = scanUp(chunk, x, y, z, level.getMaxY());
        int bottom = scanDown(chunk, x, y, z, level.getMinY());
        int surface = top;
        // A top above the world's height has no block to inspect, so the surface stays at top.
        if (top <= level.getMaxY()) {
            // Water capped by a block below the column's open water level measures
            // its depth from that level.
            var lid = !chunk.getBlockState(new BlockPos(x, top, z)).isAir();
            // The lid rule applies only when the column has open water above its ground and that
            // water level lies above the cap. A pool capped at y 40 in a column whose water level
            // is 63 therefore measures depth from 63.
            if (lid && facts.waterLevel() > facts.groundY() + 1 && facts.waterLevel() > top) {
                surface = facts.waterLevel();
            }
        }
        var column = new Water(bottom, top, surface);
        // WaterEntry takes the stamp after the run, unlike ColumnEntry.
        cache.waters[slot] = new WaterEntry(new WeakReference<>(level), x, z, column, stamp);
        return column;
    }

    /** The first non-water cell at or above y. */
    static int scanUp(LevelChunk chunk, int x, int y, int z, int maxY) {
        var cy = y;
        // Masking with 15 gives the in-chunk coordinate for negative x and z as well.
        var lx = x & 15;
        var lz = z & 15;
        while (cy <= maxY) {
            var index = chunk.getSectionIndex(cy);
            var section = chunk.getSection(index);
            // The last block y of the section that holds cy.
            var top = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index)) + 15;
            // An all-air section cannot hold water, so cy itself is the first non-water cell.
            if (section.hasOnlyAir()) return cy;
            // A section holding nothing but water states is skipped whole.
            if (!section.maybeHas(s -> !s.getFluidState().is(FluidTags.WATER))) {
                cy = top + 1;
                continue;
            }
            for (; cy <= top; cy++) {
                if (!section.getFluidState(lx, cy & 15, lz).is(FluidTags.WATER)) {
                    return cy;
                }
            }
        }
        // Water all the way to the top of the world.
        return maxY + 1;
    }

    /** The lowest cell of the unbroken run of water below y. */
    static int scanDown(LevelChunk chunk, int x, int y, int z, int minY) {
        // Starts one below y, so if the cell under y is not water the result is y itself.
        var cy = y - 1;
        var lx = x & 15;
        var lz = z & 15;
        while (cy >= minY) {
            var index = chunk.getSectionIndex(cy);
            var section = chunk.getSection(index);
            var base = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index));
            // An all-air section ends the run, so the cell just above is the lowest water.
            if (section.hasOnlyAir()) return cy + 1;
            if (!section.maybeHas(s -> !s.getFluidState().is(FluidTags.WATER))) {
                cy = base - 1;
                continue;
            }
            for (; cy >= base; cy--) {
                if (!section.getFluidState(lx, cy & 15, lz).is(FluidTags.WATER)) {
                    return cy + 1;
                }
            }
        }
        // Water all the way down to the bottom of the world.
        return minY;
    }

    /**
     * The level is held weakly so the cache does not keep an unloaded level alive.
     */
    private record ColumnEntry(WeakReference<Level> level, int x, int z, long stamp, PlanetFacts.Column column) {}

    private record WaterEntry(WeakReference<Level> level, int x, int z, Water water, long stamp) {}

    private static final class Cache {
        final ColumnEntry[] columns = new ColumnEntry[COLUMN_SLOTS];
        final WaterEntry[] waters = new WaterEntry[SURFACE_SLOTS];

        /** Hashes a column to a slot; slots must be a power of two. */
        static int slot(int x, int z, int slots) {
            // Multiplies each coordinate by a mixing constant and folds the high bits down, so the
            // low bits the mask keeps depend on the whole of x and z.
            int h = x * 0x1F1F1F1F ^ z * 0x61C88647;
            h ^= h >>> 15;
            return h & (slots - 1);
        }
    }
}
