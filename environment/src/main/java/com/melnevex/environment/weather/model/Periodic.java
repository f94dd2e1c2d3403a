/*
 * Gathers static helpers for a plane that wraps on both axes, plus clamping and smoothstep easing.
 */
package com.melnevex.environment.weather.model;

/**
 * Arithmetic on the periodic plane the weather lives on: wrapping, shortest offsets and
 * distances across the seam, plus the clamps and easing the model shares.
 */
public final class Periodic {
    private Periodic() {}

    /** {@code v} folded onto {@code [0, period)}. */
    public static double wrap(double v, double period) {
        double r = v % period;
        // Java's % keeps the sign of v, so negatives are shifted up: wrap(-1, 10) is 9.
        return r < 0 ? r + period : r;
    }

    /** The shortest signed offset equivalent to {@code d} on a circle of {@code period}. */
    public static double delta(double d, double period) {
        // Shifts by half a period, wraps and shifts back, so the result lies in [-period/2,
        // period/2); delta(9, 10) is -1.
        return wrap(d + period * 0.5, period) - period * 0.5;
    }

    /** Clamped to 0..1. */
    public static double unit(double v) {
        return Math.clamp(v, 0.0, 1.0);
    }

    /** Hermite easing of {@code v} from 0 at {@code edge0} to 1 at {@code edge1}. */
    public static double smoothstep(double edge0, double edge1, double v) {
        double t = unit((v - edge0) / (edge1 - edge0));
        // For example smoothstep(0, 0.15, 0.075) gives t 0.5 and a result of 0.5.
        return t * t * (3 - 2 * t);
    }

    /** Distance between two points, each axis measured the short way round. */
    public static double distance(double x1, double z1, double x2, double z2, double width, double depth) {
        return Math.hypot(delta(x1 - x2, width), delta(z1 - z2, depth));
    }
}
