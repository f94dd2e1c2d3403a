package com.melnevex.portals.client.space.starmap;

import com.melnevex.core.space.OrbitElements;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.Star;
import com.melnevex.core.space.system.StarSystem;

/**
 * Zoom levels that fit the whole system, or one body and what surrounds it, into the view.
 */
public final class FocusZoom {

    /** Share of the short screen axis the subject should fill when a focus zoom lands. */
    public static final double FILL = 0.85;

    /** How many of its radii a body with no moons or rings is framed out to. */
    static final double BARE_RADII = 14.0;

    /** Margin past a moon's farthest point, as a factor of its apoapsis. */
    static final double MOON_ROOM = 1.12;

    /** Margin past the outer edge of a body's rings, as a factor of that edge. */
    static final double RING_ROOM = 1.5;

    private FocusZoom() {
    }

    /**
     * How far out the system reaches, in blocks: the apoapses of everything orbiting the primary, the
     * outer rims of its belts, and the apoapses of the stars. Falls back to one AU when nothing reaches
     * out at all.
     */
    public static double outermost(StarSystem system) {
        String primary = system.primary().id();
        double far = 0.0;
        for (Body body : system.bodies()) {
            // Only direct children of the primary count; moons lie inside their planets' reach.
            if (!body.parentId().equals(primary)) {
                continue;
            }

            OrbitElements orbit = body.orbit();
            // Apoapsis, a(1+e): a = 100, e = 0.2 reaches 120.
            double reach = orbit.semiMajorAxis() * (1.0 + orbit.eccentricity());
            if (body.kind() == BodyKind.BELT && body.ring() != null) {
                reach = Math.max(reach, body.ring().outerBlocks());
            }

            far = Math.max(far, reach);
        }

        for (Star star : system.stars()) {
            OrbitElements orbit = star.orbit();
            if (orbit != null) {
                far = Math.max(far, orbit.semiMajorAxis() * (1.0 + orbit.eccentricity()));
            }
        }

        // With no orbits at all the far edge would be zero and the zoom would divide by it.
        return far > 0.0 ? far : system.blocksPerAu();
    }

    /** A zoom that fits the whole system, as {@link #outermost} measures it, into the fill. */
    public static double whole(StarSystem system, MapPlane plane, double halfView) {
        // The extent is warped before dividing, because the view shows plane units.
        return halfView * FILL / plane.compress(outermost(system));
    }

    /**
     * A zoom that takes {@code extent} blocks, scaled by the warp {@code factor}, into the fill.
     */
    public static double around(double extent, double factor, double halfView) {
        return halfView * FILL / (extent * factor);
    }

    /**
     * How far in to fly a focus on {@code index}: for a belt, out to its outer rim; for a body, out to
     * its {@link #extent}; for a star, a fixed number of its radii.
     */
    public static double focus(MapScene scene, int index, double halfView) {
        Body body = scene.body(index);
        if (body != null && body.kind() == BodyKind.BELT && body.ring() != null) {
            // A belt is framed on its own warped rim rather than through the row factor, since its
            // rim circles the whole system.
            return halfView * FILL / scene.plane().compress(body.ring().outerBlocks());
        }

        double extent = body == null
            ? scene.radius(index) * BARE_RADII
            : extent(scene.system(), body);
        return around(extent, scene.factor(index), halfView);
    }

    /**
     * Out to everything about {@code body}: its moons' farthest points and its own rings, when it has
     * either, and never less than its bare globe framing.
     */
    public static double extent(StarSystem system, Body body) {
        // A body of radius 10 starts at 140 blocks, however close its moons are.
        double extent = body.radiusBlocks() * BARE_RADII;
        for (Body moon : system.children(body.id())) {
            // Belts around the body are framed by its rings, not as moons.
            if (moon.kind() == BodyKind.BELT) {
                continue;
            }

            OrbitElements orbit = moon.orbit();
            extent = Math.max(extent, orbit.semiMajorAxis() * (1.0 + orbit.eccentricity()) * MOON_ROOM);
        }

        if (body.hasRings() && body.ring() != null) {
            extent = Math.max(extent, body.ring().outerBlocks() * RING_ROOM);
        }

        return extent;
    }
}
