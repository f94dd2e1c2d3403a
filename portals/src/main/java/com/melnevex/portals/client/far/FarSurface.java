package com.melnevex.portals.client.far;

import com.melnevex.portals.dim.planet.PlanetBiome;
import com.melnevex.portals.far.FarGrid;

import java.util.Arrays;

/**
 * A materialised {@link FarGrid}: per-vertex heights, colours, water tints and material ordinals
 * for the mesher.
 *
 * <p>Also holds the tile statistics the pass loop culls on; {@link #peakNear(double, double, double)}
 * reads them.
 */
public final class FarSurface {

    public final FarGrid grid;
    /** Top of the ground at every vertex, one above the ground height. */
    final float[] top;
    /** Water-surface Y, or {@link Float#NaN} where there is none. */
    final float[] water;
    /** Top colours as packed RGB: the floor colour where submerged, the ground colour elsewhere. */
    final int[] colour;
    /** The biome's water tint at every vertex. */
    final int[] tint;
    /** Per-vertex ordinal of the material the ground shader draws it with. */
    final int[] material;
    /** Highest point of ground or water anywhere in the grid. */
    public final float peak;
    /** Lowest ground top anywhere in the grid. */
    public final float low;
    private final int peaksX;
    /** Highest point of ground or water per {@link #PEAK_TILE}-cell square tile. */
    private final float[] peaks;

    /** Side of the square tiles of the peak table, in grid cells. */
    static final int PEAK_TILE = 16;

    private FarSurface(FarGrid grid, float[] top, float[] water, int[] colour, int[] tint, int[] material) {
        this.grid = grid;
        this.top = top;
        this.water = water;
        this.colour = colour;
        this.tint = tint;
        this.material = material;
        // Partial edge tiles get their own entry: a width of 40 gives ceilDiv(40, 16) = 3 tile
        // columns.
        peaksX = FarLod.ceilDiv(grid.width, PEAK_TILE);
        int peaksZ = FarLod.ceilDiv(grid.height, PEAK_TILE);
        peaks = new float[peaksX * peaksZ];
        // Filling with -MAX_VALUE lets every tile take its first real value through max.
        Arrays.fill(peaks, -Float.MAX_VALUE);
        float high = -Float.MAX_VALUE;
        float floor = Float.MAX_VALUE;
        for (int z = 0; z < grid.height; z++) {
            for (int x = 0; x < grid.width; x++) {
                int v = z * grid.width + x;
                // Peaks count water above the ground, but the low value only tracks ground tops.
                float u = Float.isNaN(water[v]) ? top[v] : Math.max(top[v], water[v]);
                int t = (z / PEAK_TILE) * peaksX + (x / PEAK_TILE);
                peaks[t] = Math.max(peaks[t], u);
                high = Math.max(high, u);
                floor = Math.min(floor, top[v]);
            }
        }
        peak = high;
        low = floor;
    }

    /** The palette is applied here, from the biome of each vertex. */
    public static FarSurface of(FarGrid grid) {
        int n = grid.width * grid.height;
        float[] top = new float[n];
        float[] water = new float[n];
        int[] colour = new int[n];
        int[] tint = new int[n];
        int[] material = new int[n];
        PlanetBiome[] biomes = PlanetBiome.values();
        for (int v = 0; v < n; v++) {
            // The biome byte is read unsigned and clamped to the last biome, so an unknown id
            // never indexes outside values().
            PlanetBiome biome = biomes[Math.min(biomes.length - 1, grid.biome[v] & 0xFF)];
            // Submerged vertices take the colour and material of their floor biome; dry ones
            // take their own biome's ground colour and material.
            boolean submerged = grid.depth[v] > 0;
            // The top sits one above the ground height, so a ground height of 63 draws its top at
            // Y 64.
            top[v] = grid.ground[v] + 1;
            // A depth of zero or less means there is no water; NaN marks that vertex as dry for
            // the mesher and for the peak scan.
            water[v] = submerged ? grid.surfaceTop(v) : Float.NaN;
            colour[v] = submerged
                    ? FarPalette.floor(biome, grid.floor[v] & 0xFF)
                    : FarPalette.ground(biome, grid.flags[v]);
            tint[v] = FarPalette.water(biome);
            material[v] = (submerged
                    ? FarMaterial.floor(biome, grid.floor[v] & 0xFF, grid.ground[v])
                    : FarMaterial.ground(biome, grid.flags[v], grid.ground[v])).ordinal();
        }
        return new FarSurface(grid, top, water, colour, tint, material);
    }

    /** The grid's surface top at the cell holding a block position. */
    public int surfaceAt(double centerX, double centerZ) {
        return grid.surfaceTop(grid.indexAtBlock(centerX, centerZ));
    }

    /**
     * The highest peak-table entry over the square of half-size {@code half} around a point, widened
     * by one cell on each side — what a pass cull tests against.
     */
    public float peakNear(double centerX, double centerZ, double half) {
        // The extra cell on each side covers vertices shared with neighbouring cells at the edge
        // of the square.
        int i0 = (int) Math.floor((centerX - half) / grid.cell) - 1;
        int i1 = (int) Math.floor((centerX + half) / grid.cell) + 1;
        int j0 = (int) Math.floor((centerZ - half) / grid.cell) - 1;
        int j1 = (int) Math.floor((centerZ + half) / grid.cell) + 1;
        float high = -Float.MAX_VALUE;
        // Wraps around the grid and covers at most one grid period, stepping a whole tile at a time.
        for (int j = j0; j <= j1 && j - j0 < grid.height; ) {
            int wj = Math.floorMod(j, grid.height);
            int tj = wj / PEAK_TILE;
            // Steps to the end of the current tile, clipped at the grid edge. Example: with wj =
            // 20 and height 40, the step is 32 - 20 = 12.
            int jE = Math.min((tj + 1) * PEAK_TILE, grid.height) - wj;
            for (int i = i0; i <= i1 && i - i0 < grid.width; ) {
                int wi = Math.floorMod(i, grid.width);
                int ti = wi / PEAK_TILE;
                // Because of the grid-edge clip, the step after a partial last tile lands exactly
                // on column 0 of the next period.
                int iE = Math.min((ti + 1) * PEAK_TILE, grid.width) - wi;
                high = Math.max(high, peaks[tj * peaksX + ti]);
                i += iE;
            }
            j += jE;
        }
        return high;
    }

}
