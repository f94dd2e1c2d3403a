// Stand-in for Minecraft's net.minecraft.util.EasingType
package net.minecraft.util;

/** A curve from 0 to 1 over 0 to 1, for easing animations and clocks. */
@FunctionalInterface
public interface EasingType {
    float apply(float t);

    /** A cubic Bezier from (0,0) to (1,1) through control points (x1,y1) and (x2,y2), as CSS draws it. */
    static EasingType cubicBezier(float x1, float y1, float x2, float y2) {
        return t -> {
            if (t <= 0.0F) return 0.0F;
            if (t >= 1.0F) return 1.0F;
            // Solve x(s) = t for s by bisection, then return y(s).
            double lo = 0.0, hi = 1.0, s = t;
            for (int i = 0; i < 40; i++) {
                s = (lo + hi) / 2.0;
                double x = bezier(s, x1, x2);
                if (x < t) lo = s; else hi = s;
            }
            return (float) bezier(s, y1, y2);
        };
    }

    /** A Bezier symmetric about the centre: the second control point mirrors the first. */
    static EasingType symmetricCubicBezier(float x1, float y1) {
        return cubicBezier(x1, y1, 1.0F - x1, 1.0F - y1);
    }

    private static double bezier(double s, double p1, double p2) {
        double u = 1.0 - s;
        return 3.0 * u * u * s * p1 + 3.0 * u * s * s * p2 + s * s * s;
    }
}
