package com.melnevex.environment.weather.model;

import com.melnevex.core.planet.PlanetGrid;

import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;

/**
 * Window of climate context on the shared {@link PlanetGrid} address, held as {@value CHANNELS} planar channels and blended bilinearly at sample time.
 *
 * <p>Storage is planar ({@code [channel][texel]}). {@link #at} and {@link #texel} report "not known" until a texel has been written by a full {@link #apply} in the current generation.
 */
public final class ClimateTile implements AirClimate {
    /** Packed channels per texel: {@value STATIC} static channels followed by slow runtime channels. */
    public static final int CHANNELS = 11;

    /** Number of static channels; a narrower apply writes the channels after these. */
    public static final int STATIC = 8;

    /** Window edge in texels: a clamped {@value SIZE}x{@value SIZE} block around the centre texel. */
    public static final int SIZE = 5;

    private final PlanetGrid grid;
    /** Planar storage: {@code fields[channel][texel]}. */
    private final float[][] fields;
    /** Stamp per texel of the generation that last wrote it, compared against {@link #stamp}: a texel is known only when its stamp is current. */
    private final int[] slowStamp;

    /**
     * Set only by a full-width apply and cleared only by clear, so a narrower apply can refresh
     * the runtime channels but never makes a texel known by itself.
     */
    private final boolean[] fixed;
    /** Current generation; bumped by {@link #apply} and {@link #clear}. */
    private int stamp;
    private final PlanetGrid.Blend blend = new PlanetGrid.Blend();
    private DoubleUnaryOperator hour = x -> 12;
    private final AirSeason season = new AirSeason();

    public ClimateTile(PlanetGrid grid) {
        this.grid = grid;
        fields = new float[CHANNELS][grid.size()];
        fixed = new boolean[grid.size()];

        // Zero-filled, and stamp starts at 0, so known also requires stamp > 0 to keep fresh
        // texels unknown.
        slowStamp = new int[grid.size()];
    }

    public PlanetGrid grid() { return grid; }

    /** The season applied to every answer. */
    public AirSeason season() { return season; }

    /** The shared clock every answer reports; the tile stores no time itself. */
    public void hour(DoubleUnaryOperator hour) { this.hour = hour; }

    /**
     * Write a {@code columns x rows} block whose top-left texel is ({@code i0},{@code j0}); {@code values[channel][column + row * columns]}. A set of {@value CHANNELS} channels fills every channel and marks the texels fixed; a narrower set fills the channels after the first {@value STATIC}.
     */
    public void apply(int i0, int j0, int columns, int rows, float[][] values) {
        final boolean all = values.length == CHANNELS;
        final int first = all ? 0 : STATIC;
        // Every apply starts a new generation, so texels written by an earlier apply, even a full
        // one, stop being known once another apply runs.
        stamp++;
        for (int j = 0; j < rows; j++) for (int i = 0; i < columns; i++) {
            // The block is addressed through grid.index; values.length must be CHANNELS or
            // CHANNELS - STATIC, or the writes run past the channel array.
            int k = grid.index(i0 + i, j0 + j);
            int w = j * columns + i;
            for (int c = 0; c < values.length; c++) fields[first + c][k] = values[c][w];
            if (all) fixed[k] = true;
            slowStamp[k] = stamp;
        }
    }

    /** Mark every texel unknown until it is written again by a full {@link #apply}. */
    public void clear() {
        Arrays.fill(fixed, false);
        // The stamp bump alone would already invalidate every texel; clearing fixed also stops a
        // later narrower apply from reviving them.
        stamp++;
    }

    /** Whether a texel was filled by a full {@link #apply} and written in the current generation. */
    public boolean known(int k) { return fixed[k] && slowStamp[k] == stamp && stamp > 0; }

    @Override
    public boolean at(double x, double z, AirPoint out) {
        grid.blend(x, z, blend);
        /* all four blend corners must be known */
        if (!known(blend.a) || !known(blend.b) || !known(blend.c) || !known(blend.d)) return false;
        out.blend(blend, fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], fields[8], fields[9], fields[10]);
        // Season depends only on latitude (z) against the grid depth.
        season.fill(out, z, grid.depth());
        return true;
    }

    @Override
    public double hour(double x) { return hour.applyAsDouble(x); }

    /** Direct texel read. Fails ({@code false}) until the texel is known, like {@link #at}. */
    @Override
    public boolean texel(int k, AirPoint out) {
        if (!known(k)) return false;
        out.texel(k, fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], fields[8], fields[9], fields[10]);
        // A texel read takes the season at the row's centre latitude, matching what at() would
        // give at the texel centre.
        season.fill(out, grid.centerZ(grid.row(k)), grid.depth());
        return true;
    }

    /**
     * {@value SIZE}-texel window origin and size around a point: {@code {startColumn, startRow, width, height}}, with the size limited to the grid's dimensions.
     */
    public static int[] window(PlanetGrid grid, double x, double z) {
        int w = Math.min(SIZE, grid.nx());
        int h = Math.min(SIZE, grid.nz());
        // Start may be negative or run past the far edge; the caller clamps it. With SIZE 5 the
        // centre texel sits at offset 2.
        return new int[]{grid.columnAt(x) - w / 2, grid.rowAt(z) - h / 2, w, h};
    }
}
