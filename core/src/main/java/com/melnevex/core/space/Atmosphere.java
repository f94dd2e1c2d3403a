/*
 * Gives the drag share at a height by multiplying the top air share by a smooth taper that runs
 * from the world top up to the space line.
 */
package com.melnevex.core.space;

/**
 * The thin air above a world's top: full at {@code worldTop}, thinning to nothing at the {@code spaceLine}.
 * {@code topAir} is the share of full air still present at the world top.
 */
public record Atmosphere(double worldTop, double spaceLine, double topAir) {

    /** The drag share at height y: the air at the top, tapered towards the space line. */
    public double dragModifier(double y) {
        return topAir * taper(worldTop, spaceLine, y);
    }

    /**
     * One below {@code fade}, zero from {@code edge} up, and a smooth fall between the two.
     */
    public static double taper(double fade, double edge, double y) {
        if (y <= fade) return 1.0;
        if (y >= edge) return 0.0;
        double t = (y - fade) / (edge - fade);
        // An inverted smoothstep, 3t² − 2t³: halfway between fade and edge, t = 0.5 gives 1 − 0.5
        // = 0.5, and the slope is flat at both ends.
        return 1.0 - t * t * (3.0 - 2.0 * t);
    }
}
