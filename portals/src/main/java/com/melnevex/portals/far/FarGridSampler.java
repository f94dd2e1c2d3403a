package com.melnevex.portals.far;

import com.melnevex.portals.dim.planet.PlanetBiome;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.TallColumn;

import java.util.stream.IntStream;

/**
 * Samples one dimension into a {@link FarGrid}: ground heights, water depths, biomes,
 * floors and surface flags on a regular cell grid, each read at the centre of its cell.
 * A tall planet is read through {@link PlanetModel#tallColumn}, any other one through
 * {@link PlanetModel#column}.
 *
 * <p>Rows are independent, so they are sampled in parallel.
 */
public final class FarGridSampler {

    /** Below this air temperature the ground counts as snowy. */
    static final double SNOW_C = 0.0;

    /** Below this air temperature a cell counts as above the tree line. */
    static final double TREELINE_C = 5.0;

    /** Humidity at or below which cold ground stays bare of snow. */
    static final double DRY_SNOW = -0.6;

    private FarGridSampler() {}

    /** Samples the whole dimension synchronously. Call in the background. */
    public static FarGrid sample(PlanetModel model) {
        PlanetSettings s = model.settings();
        int bx = s.blocksX();
        int bz = s.blocksZ();
        int cell = FarGrid.cellBlocks(s.sizeX(), s.sizeZ());
        // Cells are rounded up so the grid covers every block; with 1000 blocks and 64-block cells
        // that is 16 cells, the last reaching past the edge. The max keeps at least one cell when
        // a side has no blocks.
        int w = Math.max(1, (bx + cell - 1) / cell);
        int h = Math.max(1, (bz + cell - 1) / cell);
        int n = w * h;
        short[] ground = new short[n];
        short[] depth = new short[n];
        byte[] biome = new byte[n];
        byte[] floor = new byte[n];
        byte[] flags = new byte[n];
        boolean tall = model.isTall();
        boolean airless = s.profile().airless();

        IntStream.range(0, h).parallel().forEach(j -> {
            // The centre of a cell past the edge wraps back into the dimension through floorMod,
            // so the last row never reads outside it.
            int z = Math.floorMod(j * cell + cell / 2, bz);
            for (int i = 0; i < w; i++) {
                int x = Math.floorMod(i * cell + cell / 2, bx);
                // Cells are stored row by row, so cell (i, j) sits at j * w + i.
                int k = j * w + i;
                if (tall) {
                    TallColumn c = model.tallColumn(x, z);
                    // Depth is counted from the block above the ground up to the water level; with
                    // ground 60 and water level 63 that makes 2. An airless planet never has
                    // water.
                    int water = airless ? 0
                            : Math.max(0, c.waterLevel() - c.ground() - 1);
                    ground[k] = clampShort(c.ground());
                    depth[k] = clampShort(water);
                    biome[k] = (byte) (airless ? PlanetBiome.AIRLESS_REGOLITH : c.biome())
                            .ordinal();
                    // 255 marks a cell with no floor; as a byte it is stored as -1, the same value
                    // flat planets write.
                    floor[k] = (byte) (!airless && c.floor() != null ? c.floor().ordinal() : 255);
                    // Flags are only set on dry land; underwater and airless cells always get 0.
                    flags[k] = (byte) (airless || water > 0 ? 0 : tallFlags(c.airC(), c.humidity()));
                } else {
                    PlanetModel.Column c = model.column(x, z);
                    // sea level of a flat planet is 63
                    int water = airless ? 0
                            : Math.max(0, 63 - c.height() - 1);
                    ground[k] = clampShort(c.height());
                    depth[k] = clampShort(water);
                    biome[k] = (byte) (airless ? PlanetBiome.AIRLESS_REGOLITH : c.biome())
                            .ordinal();
                    floor[k] = -1;
                    // Flat planets have no air temperature, so the biome's surface stands in for
                    // the snow and tree line flags.
                    flags[k] = (byte) (airless || water > 0 ? 0 : surfaceFlags(c.biome()));
                }
            }
        });
        return new FarGrid(w, h, cell, bx, bz, ground, depth, biome, floor, flags);
    }

    /**
     * Returns 1 for snow, 2 for above the tree line, 0 otherwise. Cold but dry ground falls
     * through to the tree line test, so it still gets 2.
     */
    static int tallFlags(double airC, double humidity) {
        if (airC < SNOW_C && humidity > DRY_SNOW) {
            return 1;
        }
        return airC < TREELINE_C ? 2 : 0;
    }

    static int surfaceFlags(PlanetBiome biome) {
        switch (biome.surface) {
            case SNOW:
                return 1;
            case STONE:
            case GRAVEL:
                return 2;
            default:
                return 0;
        }
    }

    private static short clampShort(int value) {
        // Heights outside the short range are pinned to ±32767 and do not wrap around.
        return (short) Math.clamp(value, -32767, 32767);
    }
}
