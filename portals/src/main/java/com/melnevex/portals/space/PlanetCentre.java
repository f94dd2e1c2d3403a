package com.melnevex.portals.space;

import com.melnevex.core.space.orbit.Vec3d;

/**
 * Crossing through the centre of a planet: a position is carried to the opposite side, shifted
 * half a width across in {@code x}, mirrored about the centre in {@code y}, and reflected in
 * {@code z}. The velocity keeps its {@code z} component and flips the others, and the view turns
 * to {@code -yaw} and {@code -pitch}.
 */
public final class PlanetCentre {
    /**
     * The chamber's height in blocks.
     */
    public static final int CHAMBER_HEIGHT = 16;

    private PlanetCentre() {}

    /**
     * A crossing of the centre: where the body arrives, the velocity it carries out, and the view
     * it takes.
     */
    public record Crossing(Vec3d position, Vec3d velocity, float yaw, float pitch) {}

    /**
     * The crossing of an entry whose centre sits at {@code centreY}.
     *
     * @param width the planet's width in blocks, at least 16
     * @param depth the planet's depth in blocks, at least 16
     * @throws IllegalArgumentException if a size is below 16 or any value is not finite
     */
    public static Crossing cross(
        int width,
        int depth,
        double centreY,
        Vec3d position,
        Vec3d velocity,
        float yaw,
        float pitch
    ) {
        if (width < 16 || depth < 16
                || !Double.isFinite(centreY)
                || !finite(position) || !finite(velocity)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            // Any size below 16 or any non-finite value is rejected before anything is computed,
            // so the folds below never divide by zero and never see NaN.
            throw new IllegalArgumentException("finite centre crossing required");
        }
        // The folded z lies in [0, depth), so depth - exitZ lies in (0, depth]; it reaches depth
        // only when exitZ is 0.
        var exitZ = fold(position.z(), depth);
        // The x shift is half a width: width 32 and x = 5 arrive at 21, and x = 20 folds round to
        // 4.
        return new Crossing(
            new Vec3d(
                fold(position.x() + width * 0.5, width),
                centreY + (centreY - position.y()),
                // Reflected in z and kept strictly below the far edge.
                Math.min(Math.nextDown((double) depth), depth - exitZ)
            ),
            new Vec3d(-velocity.x(), -velocity.y(), velocity.z()),
            -yaw,
            -pitch
        );
    }

    private static boolean finite(Vec3d value) {
        return value != null && Double.isFinite(value.x()) && Double.isFinite(value.y()) && Double.isFinite(value.z());
    }

    /**
     * The coordinate folded into {@code [0, size)}; adding zero turns a negative zero positive.
     */
    private static double fold(double at, int size) {
        // Floor division keeps the result non-negative for a negative coordinate: at = -3, size =
        // 16 gives -3 - 16 * -1 = 13.
        var result = at - size * StrictMath.floor(at / size);
        // Rounding can make the result equal to size for a tiny negative input, so that case wraps
        // to 0; adding 0.0 turns -0.0 into 0.0.
        return result >= size ? 0.0 : result + 0.0;
    }
}
