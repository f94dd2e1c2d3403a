/*
 * Samples local weather over a grid covering the world into seven byte planes, then bundles them
 * with lists of storms and recent strikes into a weather payload. step advances a cursor by up to
 * 64 cells per call, and a cursor of -1 means idle until due. If no local-weather provider is
 * installed, or it gives nothing at the world centre, the pass ends at once with a status-only
 * payload. The last finished payload is served by fresh for 200 ticks, and hurry pulls the next
 * pass forward.
 */
package com.melnevex.portals.map;

import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.WeatherInstruments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Incrementally samples the world-space Conditions raster plus storm knowledge.
 */
final class WeatherSweep {
    static final int SAMPLES_PER_TICK = 64, EVERY = 100;

    private final int blocksX, blocksZ, gx, gz;
    private final byte[] raw;
    private int next = -1;
    private int status;
    private long due = Long.MIN_VALUE, hurried = Long.MIN_VALUE;
    private WorldMapPayloads.@Nullable Weather last;
    private long lastAt = Long.MIN_VALUE;
    private long nanos, samples;

    WeatherSweep(int blocksX, int blocksZ) {
        this.blocksX = blocksX;
        this.blocksZ = blocksZ;
        gx = MapWeather.side(blocksX);
        gz = MapWeather.side(blocksZ);
        // seven byte channels per cell
        raw = new byte[gx * gz * 7];
    }

    void hurry(long now) {
        // A second hurry within EVERY ticks of the last one is ignored. A now earlier than the
        // recorded hurry tick is not throttled.
        if (hurried != Long.MIN_VALUE && now >= hurried && now - hurried < EVERY) return;
        hurried = now;
        due = Math.min(due, now);
    }

    WorldMapPayloads.@Nullable Weather fresh(long now) {
        return last != null && now - lastAt < 200 ? last : null;
    }
    /**
     * Averages only the time spent inside the sampling loops; packing and the storm and strike
     * queries are not counted.
     */
    double nanosPerSample() { return samples == 0 ? 0 : (double) nanos / samples; }

    WorldMapPayloads.@Nullable Weather step(ServerLevel level, long now) {
        if (next < 0) {
            if (now < due) return null;
            next = 0;
            due = now + EVERY;
            // Status 2 means no provider is installed and 1 means the provider returns nothing at
            // the centre. Either status skips the grid and finishes on the same call.
            status = LocalWeather.installed().isEmpty() ? 2 : 0;
            if (status == 0 && LocalWeather.of(level, blocksX / 2.0, blocksZ / 2.0) == null) status = 1;
            if (status != 0) return finish(level, now);
        }
        int n = gx * gz, end = Math.min(n, next + SAMPLES_PER_TICK);
        long start = System.nanoTime();
        for (int k = next; k < end; k++) {
            int i = k % gx, j = k / gx;
            LocalWeather.Conditions c = LocalWeather.of(level,
                    MapWeather.sampleAt(i, gx, blocksX), MapWeather.sampleAt(j, gz, blocksZ));
            // A missing reading falls back to FAIR, so every cell in the pass is written.
            if (c == null) c = LocalWeather.Conditions.FAIR;
            raw[0 * n + k] = MapWeather.unitByte(c.precipitation());
            raw[1 * n + k] = MapWeather.unitByte(c.thunder());
            raw[2 * n + k] = MapWeather.unitByte(c.cloud());
            raw[3 * n + k] = MapWeather.unitByte(c.wind());
            raw[4 * n + k] = MapWeather.directionByte(c.windX(), c.windZ());
            raw[5 * n + k] = MapWeather.pressureByte(c.pressureFactor());
            raw[6 * n + k] = MapWeather.tendencyByte(c.tendency());
        }
        nanos += System.nanoTime() - start;
        samples += end - next;
        next = end;
        // For example, a 64 by 64 grid of 4096 cells takes 64 calls, and the 64th call returns the
        // payload.
        return next >= n ? finish(level, now) : null;
    }

    private WorldMapPayloads.Weather finish(ServerLevel level, long now) {
        // due was set when the pass began, so the next pass starts EVERY ticks after this one
        // started, unless hurry moves it earlier.
        next = -1;
        WorldMapPayloads.Weather payload = status != 0
                ? WorldMapPayloads.Weather.none(level.dimension().identifier(), status)
                : new WorldMapPayloads.Weather(level.dimension().identifier(), 0,
                gx, gz, MapWeather.pack(raw), storms(level), strikes(level));
        last = payload;
        lastAt = now;
        return payload;
    }

    private List<WorldMapPayloads.Storm> storms(ServerLevel level) {
        // Querying from the centre with the world diagonal as the radius covers the whole world.
        // Each storm position is then wrapped into block range.
        double cx = blocksX / 2.0, cz = blocksZ / 2.0, all = Math.hypot(blocksX, blocksZ);
        List<WorldMapPayloads.Storm> out = new ArrayList<>();
        for (WeatherInstruments.Storm s : WeatherInstruments.storms(level, cx, cz, all)) {
            int x = (int) Math.floorMod(Math.round(cx + s.dx()), (long) blocksX);
            int z = (int) Math.floorMod(Math.round(cz + s.dz()), (long) blocksZ);
            // An unknown kind or stage maps to index 0, and the radius and length are at least 1.
            out.add(new WorldMapPayloads.Storm(s.id(), Math.max(0, MapWeather.KINDS.indexOf(s.kind())),
                    Math.max(0, MapWeather.STAGES.indexOf(s.stage())), x, z, Math.max(1, Math.round(s.radius())),
                    Math.max(1, Math.round(s.length())), s.angle(), s.rain(), s.thunder(), (float) s.vx(), (float) s.vz()));
        }
        // Sorting by rain from highest to lowest means the 128-entry cap keeps the rainiest
        // storms.
        out.sort(Comparator.comparingDouble(WorldMapPayloads.Storm::rain).reversed());
        return out.size() > 128 ? List.copyOf(out.subList(0, 128)) : out;
    }

    private List<WorldMapPayloads.Strike> strikes(ServerLevel level) {
        List<WorldMapPayloads.Strike> out = new ArrayList<>();
        long now = level.getGameTime();
        for (WeatherInstruments.Strike s : WeatherInstruments.strikes(level, blocksX / 2.0, blocksZ / 2.0,
                Double.MAX_VALUE, 2400L)) {
            // Strikes are kept in the order WeatherInstruments returns them, up to 64. Each age is
            // the ticks since the strike, clamped so it is never negative and fits an int.
            if (out.size() >= 64) break;
            out.add(new WorldMapPayloads.Strike(
                    (int) Math.floorMod((long) Math.floor(s.x()), (long) blocksX),
                    (int) Math.floorMod((long) Math.floor(s.z()), (long) blocksZ),
                    Math.clamp(now - s.time(), 0, Integer.MAX_VALUE)));
        }
        return out;
    }
}
