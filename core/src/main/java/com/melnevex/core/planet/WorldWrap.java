package com.melnevex.core.planet;

import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Distance on the world, with the gluing edges nearest.
 *
 * <p>On a wrapped world the seam joins the two far sides, so differences are taken the nearer way round.
 * On a world with no planet it is the plain difference.
 */
public final class WorldWrap {
    private WorldWrap() {}

    /**
     * The signed distance from {@code from} to {@code to} on an axis {@code period} blocks long, taking
     * whichever way around of the two is the nearer. A period of 0 leaves the axis flat.
     *
     * <p>The subtle case is an exact straddle of the seam: on a six-unit axis, from 0 to 3 is {@code -3},
     * not {@code +3}. The two ways round are the same distance, and the signed answer has to pick one, so it
     * picks the negative one.
     */
    public static double offset(double from, double to, double period) {
        double d = to - from;
        // Adding 0.5 before flooring rounds the quotient to the nearest whole lap. With period 6
        // and d 3, floor(1.0) is 1, giving -3; with d 2, floor(0.83) is 0, leaving 2. The result
        // always lies in [-period/2, period/2).
        return period > 0 ? d - period * Math.floor(d / period + 0.5) : d;
    }

    /** The east-to-west distance from {@code from} to {@code to}, around the seam. */
    public static double dx(@Nullable Level level, double from, double to) {
        Planet planet = planet(level);
        return offset(from, to, planet == null ? 0 : planet.width());
    }

    /** The north-to-south distance from {@code from} to {@code to}, around the seam. */
    public static double dz(@Nullable Level level, double from, double to) {
        Planet planet = planet(level);
        return offset(from, to, planet == null ? 0 : planet.depth());
    }

    /** The displacement from {@code from} to {@code to}, each horizontal leg taken the nearer way round. */
    public static Vec3 between(@Nullable Level level, Vec3 from, Vec3 to) {
        Planet planet = planet(level);
        // With no planet, both axes are plain differences.
        if (planet == null) return to.subtract(from);
        return new Vec3(
                offset(from.x, to.x, planet.width()),
                to.y - from.y,
                offset(from.z, to.z, planet.depth()));
    }

    /** The straight-line distance between two points, around the seam. */
    public static double distance(@Nullable Level level, Vec3 from, Vec3 to) {
        return between(level, from, to).length();
    }

    /** The horizontal distance from {@code (ax, az)} to {@code (bx, bz)}, around the seam. */
    public static double horizontal(@Nullable Level level, double ax, double az, double bx, double bz) {
        return Math.hypot(dx(level, ax, bx), dz(level, az, bz));
    }

    private static @Nullable Planet planet(@Nullable Level level) {
        // A null level is treated as a world with no planet.
        return level == null ? null : LocalTime.planet(level);
    }
}
