/*
 * Represents one weather cell that the field moves and ages. Progress, the fraction of life
 * passed, drives the stage, the growth envelope ramp and the thunder window maturity; contribute
 * turns the cell into precipitation, cloud, thunder, gust and outflow wind at an offset, scaled by
 * the ramp and an elliptical falloff.
 */
package com.melnevex.environment.weather.model;

/**
 * One weather cell: an elliptical patch of precipitation, cloud, gust and thunder on the
 * periodic plane, living {@link #life} ticks. Mutable; the field moves and ages it.
 *
 * <p>The ellipse has semi-axes {@code radius * aspect} along {@link #angle} and {@code radius}
 * across it. Contributions reach out to {@link #REACH} of that ellipse.
 */
public final class Cell {
    /** Normalised ellipse distance beyond which a cell adds nothing. */
    static final double REACH = 2.0;

    /** Where a cell stands in its life. */
    public enum Stage { DEVELOPING, MATURE, DISSIPATING }

    public final int id;
    public final CellKind kind;
    public final int seed;

    public double x, z;
    /** Velocity, blocks per tick at speed 1. */
    public float vx, vz;
    public float radius, aspect = 1, angle;
    /** Peak intensity now, and as born (before terrain shaped it). */
    public float peak, peakBorn;
    public float thunder, wind;
    public int age, life;
    /** Placed by a command: keeps its peak, no daughters. */
    public boolean forced;

    public Cell(int id, CellKind kind, int seed) {
        this.id = id;
        this.kind = kind;
        this.seed = seed;
    }

    /** Fraction of the life passed; NaN for a zero life. */
    public double progress() {
        return age / (double) life;
    }

    public boolean dead() {
        return age >= life;
    }

    public Stage stage() {
        double p = progress();
        // Progress below 0.25 is developing, below 0.7 mature, otherwise dissipating; a NaN
        // progress from a zero life fails both tests and reads as dissipating.
        if (p < 0.25) return Stage.DEVELOPING;
        return p < 0.7 ? Stage.MATURE : Stage.DISSIPATING;
    }

    /** Growth and decay envelope over the life, 0..1. */
    public double ramp() {
        double p = progress();
        // Rises over the first 15% of life and fades over the last 20%; at progress 0.075 it is
        // 0.5, and between 0.15 and 0.8 it is 1.
        return Periodic.smoothstep(0, 0.15, p) * (1 - Periodic.smoothstep(0.8, 1.0, p));
    }

    /** How fully developed the cell is, 0..1: the part of the life when it can thunder. */
    public double maturity() {
        double p = progress();
        return Periodic.smoothstep(0.1, 0.3, p) * (1 - Periodic.smoothstep(0.7, 0.95, p));
    }

    /** Precipitation intensity at the centre now. */
    public double intensity() {
        return peak * ramp();
    }

    /** Distance from the centre within which the cell contributes anything. */
    public double reach() {
        // Uses the longer semi-axis, so the circle covers the whole ellipse out to REACH.
        return radius * Math.max(1.0, aspect) * REACH;
    }

    /** Adds this cell's weather at offset (dx, dz) from its centre. */
    void contribute(double dx, double dz, Sample.Builder acc) {
        double ramp = ramp();
        if (ramp <= 0 || radius <= 0) return;
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // Aspect is floored at 0.05 so a zero aspect cannot divide by zero. Example: radius 100,
        // aspect 2, angle 0 and offset (200, 0) give along 1, across 0, e 1 and core about 0.135.
        double along = (dx * cos + dz * sin) / (radius * Math.max(0.05, aspect));
        double across = (-dx * sin + dz * cos) / radius;
        double e = along * along + across * across;
        // e is the squared normalised distance, so the cutoff compares against REACH squared, 4.
        if (e >= REACH * REACH) return;
        double core = Math.exp(-2 * e);
        double broad = Math.exp(-0.7 * e);
        acc.precipitation(peak * ramp * core, kind.convective());
        acc.cloud(Math.min(1.0, peak * ramp * 1.3) * broad);
        acc.thunder(thunder * maturity() * core);
        double gust = wind * ramp * broad;
        acc.gust(gust);
        double d = Math.sqrt(dx * dx + dz * dz);
        // Skipped within 0.001 of the centre, where dx / d is undefined; a still cell gives a
        // purely radial push at half strength.
        if (d > 1e-3) {
            // Outflow: the downdraft spreads from the centre, carried along with the cell.
            double speed = Math.hypot(vx, vz);
            double mx = speed > 1e-9 ? vx / speed : 0, mz = speed > 1e-9 ? vz / speed : 0;
            acc.wind((dx / d * 0.5 + mx * 0.5) * gust, (dz / d * 0.5 + mz * 0.5) * gust);
        }
    }
}
