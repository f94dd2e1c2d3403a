package com.melnevex.portals.client.space.free.render;

/**
 * Angular-size levels of detail for a body's sky draw: below a tenth of a degree a point, from
 * there a flat disc that crossfades into the globe, and beyond that a pure globe. Bodies large
 * enough prefetch their textures, and a point's brightness grows with its angular size.
 */
public final class BodyLod {
    /** Below this the body is drawn as a point. */
    public static final double POINT_BELOW = Math.toRadians(0.1);

    /** The faintest point's light. */
    public static final double POINT_LIGHT = 0.4;

    /** From this the body is drawn as a globe. */
    public static final double GLOBE_FROM = Math.toRadians(1.0);

    /** By this the disc has fully crossfaded into the globe. */
    public static final double GLOBE_FULL = Math.toRadians(1.6);

    /** Half a degree: below this the textures are not fetched. */
    public static final double PREFETCH = Math.toRadians(0.5);

    /**
     * Bands by angular radius: POINT below 0.1°, DISC from 0.1° to 1°, GLOBE from 1°.
     */
    public enum Lod {POINT, DISC, GLOBE}

    private BodyLod() {
    }

    /**
     * radius is the angular radius in radians, compared against the degree constants above.
     */
    public static Lod of(double radius) {
        if (radius < POINT_BELOW) {
            return Lod.POINT;
        }
        return radius < GLOBE_FROM ? Lod.DISC : Lod.GLOBE;
    }

    /**
     * The globe's weight in the crossfade: 0 at its start, 1 at its end, smoothstep between.
     */
    public static double globeShare(double radius) {
        if (radius <= GLOBE_FROM) {
            return 0.0;
        }
        if (radius >= GLOBE_FULL) {
            return 1.0;
        }
        // Example: radius 1.3° gives t = 0.3/0.6 = 0.5, and a share of 0.5.
        double t = (radius - GLOBE_FROM) / (GLOBE_FULL - GLOBE_FROM);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * The radius the flat LODs actually draw: the angular size, floored at the point's size.
     */
    public static double drawnRadius(double radius) {
        // Keeps a DISC from ever drawing smaller than the point threshold.
        return Math.max(radius, POINT_BELOW);
    }

    /**
     * Light intensity of a point, growing with its angular size and floored at
     * {@link #POINT_LIGHT}; full intensity (1) from {@link #POINT_BELOW} on.
     */
    public static double light(double radius) {
        // Example: half of POINT_BELOW gives sqrt(0.5) ≈ 0.71; anything below 0.16 of it is
        // clamped to 0.4. Negative radii count as zero.
        return radius >= POINT_BELOW ? 1.0 : Math.clamp(Math.sqrt(Math.max(radius, 0.0) / POINT_BELOW), POINT_LIGHT, 1.0);
    }

    /** Whether the body is worth fetching textures for yet. */
    public static boolean wantsTexture(double radius) {
        return radius >= PREFETCH;
    }
}
