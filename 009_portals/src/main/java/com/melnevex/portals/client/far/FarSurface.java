package com.melnevex.portals.client.far;

import com.melnevex.portals.dim.planet.PlanetBiome;
import com.melnevex.portals.far.FarGrid;

/**
 * The far grid baked into the per-cell arrays the mesh builder samples, so a mesh build is
 * {@link FarMeshBuilder}'s arithmetic alone.
 */
public final class FarSurface {
    public final FarGrid grid;
    /** Top face of each cell's ground. */
    final float[] top;
    /** Water surface, or NaN where the column is dry. */
    final float[] water;
    /** Floor colour under water, ground colour on dry land. */
    final int[] colour;
    /** Water tint of each cell's biome. */
    final int[] tint;

    private FarSurface(FarGrid grid, float[] top, float[] water, int[] colour, int[] tint) {
        this.grid = grid;
        this.top = top;
        this.water = water;
        this.colour = colour;
        this.tint = tint;
    }

    /**
     * Runs off the main thread; the grid is only read here.
     */
    public static FarSurface of(FarGrid grid) {
        int n = grid.width * grid.height;
        float[] top = new float[n];
        float[] water = new float[n];
        int[] colour = new int[n];
        int[] tint = new int[n];
        PlanetBiome[] biomes = PlanetBiome.values();
        for (int k = 0; k < n; k++) {
            // Biome bytes are read unsigned and clamped to the last biome, so an out-of-range id
            // never throws.
            PlanetBiome biome = biomes[Math.min(biomes.length - 1, grid.biome[k] & 0xFF)];
            boolean wet = grid.depth[k] > 0;
            // The top face sits one block above the stored ground height.
            top[k] = grid.ground[k] + 1;
            water[k] = wet ? grid.surfaceTop(k) : Float.NaN;
            colour[k] = wet
                    ? FarPalette.floor(biome, grid.floor[k] & 0xFF)
                    : FarPalette.ground(biome, grid.flags[k]);
            tint[k] = FarPalette.water(biome);
        }
        return new FarSurface(grid, top, water, colour, tint);
    }

    /** Surface height of the grid cell at a block position. */
    public int surfaceAt(double x, double z) {
        // Takes its height from the grid itself, not from the baked arrays.
        return grid.surfaceTop(grid.indexAtBlock(x, z));
    }
}
