/*
 * Builds water payloads for one planet, either gradually from live simulation state or all at once
 * from the planet's hydrology model. A live sweep keeps a cursor over a reused grid and writes up
 * to 128 cells per step call. It returns a packed payload only on the call that writes the last
 * cell, so the caller must keep calling step. atlas fills a larger static grid in a single call,
 * without simulation fields.
 */
package com.melnevex.portals.map;

import com.melnevex.portals.dim.planet.HydrologySample;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.water.WaterSimulation;
import com.melnevex.portals.water.WaterSnapshot;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

/**
 * Incrementally samples one planet into a live water grid, a fixed number of cells per tick,
 * starting a new pass at most every EVERY ticks.
 */
final class WaterMapSweep {
    static final int SAMPLES_PER_TICK = 128, EVERY = 160;

    private final PlanetModel model;
    private final long key;
    private final int width, height, blocksX, blocksZ;
    private final byte[] raw;
    private int next;
    private long started, due = Long.MIN_VALUE;

    WaterMapSweep(PlanetModel model, long key) {
        this.model = model;
        this.key = key;
        this.blocksX = model.settings().blocksX();
        this.blocksZ = model.settings().blocksZ();
        this.width = side(blocksX, blocksZ, WaterMap.LIVE_SIDE);
        this.height = side(blocksZ, blocksX, WaterMap.LIVE_SIDE);
        raw = new byte[width * height * WaterMap.BYTES];
    }

    /**
     * The longer axis gets max cells and the shorter axis is scaled to match. For example, 4096 by
     * 2048 blocks with max 128 gives a 128 by 64 grid.
     */
    static int side(int blocks, int other, int max) {
        return Math.max(1, (int) Math.round((double) (max * blocks) / Math.max(blocks, other)));
    }

    /**
     * Samples the centre of each cell: cell 0 of 128 over 4096 blocks maps to block 16.
     */
    static int coordinate(int i, int side, int blocks) { return (int) ((i + 0.5) * blocks / side); }

    WorldMapPayloads.Water step(ServerLevel level, long now) {
        // Timing is checked only between passes. The initial due lets the first call start at
        // once, and a later pass starts no earlier than EVERY ticks after the previous one
        // started.
        if (next == 0) {
            if (now < due) return null;
            started = now;
            due = now + EVERY;
        }
        int end = Math.min(width * height, next + SAMPLES_PER_TICK);
        while (next < end) {
            int x = coordinate(next % width, width, blocksX), z = coordinate(next / width, height, blocksZ);
            HydrologySample h = model.hydrology(x, z);
            WaterSnapshot s = WaterSimulation.sample(level, x, z);
            WaterMap.put(raw, next, new WaterMap.Sample(h.kind(), s.surface(), h.ground(), h.floodLevel(),
                    s.currentX(), s.currentZ(), s.waveHeight(), s.floodDepth(), s.tsunami(),
                    level.getChunkSource().getChunkNow(x >> 4, z >> 4) != null));
            next++;
        }
        if (next < width * height) return null;
        // Resetting the cursor is possible because the WaterMap constructor clones raw, so the
        // next pass can overwrite it. The payload carries the tick at which the pass started.
        next = 0;
        WaterMap map = new WaterMap(width, height, blocksX, blocksZ, started, true, raw);
        return payload(level.dimension().identifier(), key, map);
    }

    static WorldMapPayloads.Water atlas(Identifier dimension, long key, PlanetModel model) {
        int bx = model.settings().blocksX(), bz = model.settings().blocksZ();
        int w = side(bx, bz, WaterMap.MAX_SIDE), h = side(bz, bx, WaterMap.MAX_SIDE);
        byte[] raw = new byte[w * h * WaterMap.BYTES];
        for (int k = 0; k < w * h; k++) {
            HydrologySample s = model.hydrology(coordinate(k % w, w, bx), coordinate(k / w, h, bz));
            // The static atlas has no simulation, so it uses the model water level as the surface
            // and the model flow as the current, with zero wave and flood, not observed.
            WaterMap.put(raw, k, new WaterMap.Sample(s.kind(), s.waterLevel(), s.ground(), s.floodLevel(),
                    s.flowX(), s.flowZ(), 0, 0, false, false));
        }
        return payload(dimension, key, new WaterMap(w, h, bx, bz, 0, false, raw));
    }

    private static WorldMapPayloads.Water payload(Identifier dimension, long key, WaterMap map) {
        return new WorldMapPayloads.Water(dimension, key, map.tick, map.live, map.width, map.height,
                map.blocksX, map.blocksZ, map.pack());
    }
}
