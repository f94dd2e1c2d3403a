package com.melnevex.portals.far;

import com.melnevex.portals.dim.planet.PlanetBiome;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.TallColumn;

import java.util.stream.IntStream;

/**
 * Samples a {@link PlanetModel}'s surface coarsely, into the {@link FarGrid} the client draws the horizon from.
 *
 * <p>Each cell is one sample, taken at the cell's centre.
 */
public final class FarGridSampler {
    /** The air temperature below which snow lies. */
    static final double SNOW_C = 0.0;
    /** The air temperature below which bare rock shows, in the same units as {@code airC}. */
    static final double TREELINE_C = 5.0;
    /** The humidity above which snow lies on a cold column. */
    static final double DRY_SNOW = -0.6;

    private FarGridSampler() {
    }

    /**
     * Sample the planet. Each cell is {@link FarGrid#cell} blocks a side and the grid wraps with the world.
     */
    public static FarGrid sample(PlanetModel model) {
        PlanetSettings settings = model.settings();
        int blocksX = settings.blocksX();
        int blocksZ = settings.blocksZ();
        int cell = FarGrid.cellBlocks(settings.sizeX(), settings.sizeZ());
        int width = Math.max(1, (blocksX + cell - 1) / cell);
        int height = Math.max(1, (blocksZ + cell - 1) / cell);

        int cells = width * height;
        short[] ground = new short[cells];
        short[] depth = new short[cells];
        byte[] biome = new byte[cells];
        byte[] floor = new byte[cells];
        byte[] flags = new byte[cells];

        boolean tall = model.isTall();
        // Rows are sampled in parallel; each row writes only its own slots, so the shared arrays
        // need no locking.
        IntStream.range(0, height).parallel().forEach(j -> {
            // The centre of a cell may lie past the planet's edge when the extent is not a
            // multiple of cell, so it wraps back into the world.
            int z = Math.floorMod(j * cell + cell / 2, blocksZ);
            for (int i = 0; i < width; i++) {
                int x = Math.floorMod(i * cell + cell / 2, blocksX);
                int index = j * width + i;
                if (tall) {
                    TallColumn column = model.tallColumn(x, z);
                    // Water stands from ground + 1 up to below waterLevel; a column above the
                    // water gives 0, not a negative depth.
                    int water = Math.max(0, column.waterLevel() - column.ground() - 1);
                    ground[index] = clampShort(column.ground());
                    depth[index] = clampShort(water);
                    // The ordinal is stored as a byte, so only the low eight bits reach the wire.
                    biome[index] = (byte) column.biome().ordinal();
                    floor[index] = (byte) (column.floor() == null ? FarGrid.NO_FLOOR : column.floor().ordinal());
                    // A flooded column carries no snow or rock.
                    flags[index] = (byte) (water > 0 ? 0 : tallFlags(column.airC(), column.humidity()));
                } else {
                    PlanetModel.Column column = model.column(x, z);
                    // Near columns share one fixed water level at 63: a height of 50 gives 12
                    // blocks of water.
                    int water = Math.max(0, 63 - column.height() - 1);
                    ground[index] = clampShort(column.height());
                    depth[index] = clampShort(water);
                    biome[index] = (byte) column.biome().ordinal();
                    floor[index] = (byte) FarGrid.NO_FLOOR;
                    flags[index] = (byte) (water > 0 ? 0 : surfaceFlags(column.biome()));
                }
            }
        });

        return new FarGrid(width, height, cell, blocksX, blocksZ, ground, depth, biome, floor, flags);
    }

    /**
     * The flags a tall column's own air sets: snow where the air freezes and is not too dry, otherwise rock below the
     * treeline.
     */
    static int tallFlags(double airC, double humidity) {
        // Snow is tested first, so a column cold enough for snow but too dry for it falls through
        // to rock.
        if (airC < SNOW_C && humidity > DRY_SNOW) {
            return FarGrid.SNOW;
        }
        return airC < TREELINE_C ? FarGrid.ROCK : 0;
    }

    /** The flags a near column's surface material sets. */
    static int surfaceFlags(PlanetBiome biome) {
        switch (biome.surface) {
            case SNOW:
                return FarGrid.SNOW;
            case STONE:
            case GRAVEL:
                return FarGrid.ROCK;
            default:
                return 0;
        }
    }

    private static short clampShort(int value) {
        // The lower bound is -Short.MAX_VALUE, not Short.MIN_VALUE, so the clamp is symmetric.
        return (short) Math.clamp(value, -Short.MAX_VALUE, Short.MAX_VALUE);
    }
}
