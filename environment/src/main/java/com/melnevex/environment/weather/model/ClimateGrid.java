package com.melnevex.environment.weather.model;

import com.melnevex.core.planet.PlanetGrid;

/**
 * Cell-centred {@link ClimateSource} snapshot: the source sampled at the centre of each texel of
 * the shared {@link PlanetGrid}, so every field can be read through the grid's
 * {@link PlanetGrid#sample(float[], double, double)}.
 */
public final class ClimateGrid {
    /** Edge length of one climate texel. */
    public static final int TEXEL = 256;

    /** Upper bound on texels per axis. */
    public static final int MAX_TEXELS = 64;

    /** Texels needed to cover the given extent; delegates to {@link PlanetGrid#texels(int)}. */
    public static int texels(int cells) { return PlanetGrid.texels(cells); }

    final PlanetGrid grid;
    final int width, depth;
    final int nx, nz;
    final double cellX, cellZ;

    final float[] humidity;
    final float[] airC;
    final float[] seaC;
    final float[] windward;
    final float[] windEast;
    final float[] windSouth;
    final boolean[] sea;
    final float[] seaShare;
    final float[] surfaceY;

    public ClimateGrid(ClimateSource source) {
        width = source.width();
        depth = source.depth();
        grid = new PlanetGrid(width, depth);
        nx = grid.nx();
        nz = grid.nz();
        cellX = grid.cellX();
        cellZ = grid.cellZ();
        // One flat array per field, row-major: texel (i, j) sits at j * nx + i, the same layout
        // PlanetGrid.sample reads.
        int n = nx * nz;
        humidity = new float[n];
        airC = new float[n];
        seaC = new float[n];
        windward = new float[n];
        windEast = new float[n];
        windSouth = new float[n];
        sea = new boolean[n];
        seaShare = new float[n];
        surfaceY = new float[n];
        for (int j = 0; j < nz; j++) {
            for (int i = 0; i < nx; i++) {
                /* Source position at the texel centre; the min() guards the far edge. */
                int x = Math.min(width - 1, (int) ((i + 0.5) * cellX));
                int z = Math.min(depth - 1, (int) ((j + 0.5) * cellZ));
                ClimateSource.Texel t = source.texel(x, z);
                int k = j * nx + i;
                // Humidity is held to [-1, 1] here so moistureTarget's land mapping 0.45 + 0.45 *
                // h stays within [0, 0.9] before its own clamp.
                humidity[k] = (float) Math.clamp(t.humidity(), -1, 1);
                airC[k] = (float) t.airC();
                seaC[k] = (float) t.seaC();
                windward[k] = (float) t.windward();
                windEast[k] = (float) t.windEast();
                windSouth[k] = (float) t.windSouth();
                sea[k] = t.sea();
                // Each texel is wholly sea or wholly land at snapshot time, so the share starts as
                // 0 or 1.
                seaShare[k] = t.sea() ? 1f : 0f;
                surfaceY[k] = (float) t.surfaceY();
            }
        }
    }

    /** The shared grid this climate is sampled through. */
    public PlanetGrid grid() { return grid; }

    public int nx() { return nx; }

    public int nz() { return nz; }

    public double centerX(int i) { return (i + 0.5) * cellX; }

    public double centerZ(int j) { return (j + 0.5) * cellZ; }

    /** Flat texel index containing a global point. */
    public int texelAt(double x, double z) { return grid.texelAt(x, z); }

    /** Area of one texel. */
    public double texelArea() { return cellX * cellZ; }

    /** Sample of a texel field at a global position. */
    public double sample(float[] field, double x, double z) { return grid.sample(field, x, z); }

    /** Moisture level a texel is steered toward: land maps humidity onto [0.02, 0.9]; sea maps its temperature onto [0.55, 0.95] (warmer is wetter). */
    public double moistureTarget(int k) {
        // Sea at 5 °C gives 0.55 and at 30 °C gives 0.95; colder or warmer water is held at those
        // ends by the unit clamp.
        if (sea[k]) return 0.55 + 0.4 * Periodic.unit((seaC[k] - 5) / 25.0);
        // Humidity 0 gives 0.45; the upper clamp of 0.95 is never reached because humidity is at
        // most 1.
        return Math.clamp(0.45 + 0.45 * humidity[k], 0.02, 0.95);
    }

    /** Diurnal convection for a texel at the given hour. Land heats between 11 and 21 o'clock, scaled by air warmth; sea follows a night-weighted swing scaled by sea warmth. Both add the windward lift. The air and sea shifts (°C, 0 = the source's own) offset the temperatures. */
    public double instabilityTarget(int k, double hour) {
        return instabilityTarget(k, hour, 0, 0);
    }

    public double instabilityTarget(int k, double hour, double airShiftC, double seaShiftC) {
        // A windward component of 0.4 or more saturates the lift at 0.35; lee texels (negative
        // windward) get none.
        double lift = 0.35 * Periodic.unit(windward[k] * 2.5);
        if (sea[k]) {
            double warm = Periodic.unit((seaC[k] + seaShiftC - 20) / 9.0);
            // The night weight peaks at 05:00 and is positive only between 01:00 and 09:00; hours
            // outside [0, 24) are not wrapped.
            double night = Math.max(0, Math.cos(Math.PI * (hour - 5) / 8.0));
            return warm * (0.2 + 0.2 * night) + 0.5 * lift;
        }
        double heat = Math.max(0, Math.sin(Math.PI * (hour - 11) / 10.0));
        // The sine alone is also positive before 11 on wrapped-around hours, so heat is forced to
        // zero outside 11..21; it peaks at 16:00.
        if (hour < 11 || hour > 21) heat = 0;
        double warm = Periodic.unit((airC[k] + airShiftC - 8) / 20.0);
        // Lift counts half at night and in full at the heat peak.
        return heat * (0.25 + 0.75 * warm) + lift * (0.5 + 0.5 * heat);
    }
}
