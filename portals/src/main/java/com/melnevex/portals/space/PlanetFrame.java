package com.melnevex.portals.space;

import com.melnevex.core.space.SpaceUnits;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.BodyInterior;
import com.melnevex.core.space.celestial.BodySurface;
import com.melnevex.portals.wrap.WrapTile;

import org.jspecify.annotations.Nullable;

/// The geometry that maps a wrap tile onto a curved planet. The tile is a chart ({@code +x} East,
/// {@code -z} North); the sea level is the datum every height reads against.
///
/// Without a physical body the radius is the chart's own, {@code min(blocksX, 2 * blocksZ) / tau}.
/// With a traversable centre the distance from the centre falls to the interior model below the
/// sea, down to {@code centreY}.
///
/// @param blocksX the tile's width in blocks
/// @param blocksZ the tile's depth in blocks
/// @param seaLevel the sea's block height; {@code y} minus this is the height above the sea
/// @param worldTop the build limit's block height
/// @param centreY the block height of the planet's centre; 0 unless the centre is traversable
/// @param traversableCentre whether the planet's interior can be passed through to its centre
/// @param physical the real body carried by this frame, if any
public record PlanetFrame(
    int blocksX,
    int blocksZ,
    int seaLevel,
    int worldTop,
    int centreY,
    boolean traversableCentre,
    @Nullable BodyGeometry physical
) {
    /// Checks the frame; without a traversable centre {@code centreY} is reset to 0.
    public PlanetFrame {
        // Sixteen is one chunk; chartRadius and the wrap both rely on at least that much width and
        // depth.
        if (blocksX < 16 || blocksZ < 16) {
            throw new IllegalArgumentException("a planet is at least one chunk each way");
        }
        if (worldTop <= seaLevel) {
            throw new IllegalArgumentException("the world top must lie above the sea");
        }
        // A traversable centre must sit strictly below the sea, so seaLevel - centreY is always
        // positive for the interior model.
        if (traversableCentre && centreY >= seaLevel) {
            throw new IllegalArgumentException("the centre must lie below the surface");
        }
        // Without a traversable centre the value is never read as a depth, so it is reset to keep
        // equal frames equal.
        if (!traversableCentre) {
            centreY = 0;
        }
    }

    public PlanetFrame(
        int blocksX,
        int blocksZ,
        int seaLevel,
        int worldTop,
        int centreY,
        boolean traversableCentre
    ) {
        // No physical body.
        this(blocksX, blocksZ, seaLevel, worldTop, centreY, traversableCentre, null);
    }

    /// A frame without a traversable centre and without a physical body.
    public PlanetFrame(int blocksX, int blocksZ, int seaLevel, int worldTop) {
        this(blocksX, blocksZ, seaLevel, worldTop, 0, false);
    }

    /// The geometry of a tile at the given sea level and build limit.
    public static PlanetFrame of(WrapTile tile, int seaLevel, int worldTop) {
        return new PlanetFrame(tile.blocksX(), tile.blocksZ(), seaLevel, worldTop);
    }

    /// This frame carrying the given {@link BodyGeometry}.
    public PlanetFrame withPhysical(@Nullable BodyGeometry geometry) {
        return new PlanetFrame(blocksX, blocksZ, seaLevel, worldTop, centreY, traversableCentre, geometry);
    }

    /// The physical body's surface, with the sea's depth above the centre when the centre is
    /// traversable; {@code null} without a physical body.
    public @Nullable BodySurface surface() {
        // The depth handed to the surface is the sea's height above the centre, and is 0 for a
        // surface-only body.
        return physical == null
            ? null
            : new BodySurface(physical, traversableCentre ? seaLevel - (double) centreY : 0);
    }

    /// The planet's radius at the sea: the physical radius when a body is carried, otherwise the
    /// chart radius.
    public double radius() {
        return physical == null ? chartRadius() : physical.radiusMetres();
    }

    /// The chart's radius: the shorter of the width and twice the depth, divided by tau.
    public double chartRadius() {
        // The width wraps round the equator while the depth spans pole to pole, so twice the depth
        // is compared: blocksX 1024 and blocksZ 256 give min(1024, 512) / tau, about 81.5.
        return Math.min(blocksX, 2.0 * blocksZ) / Math.TAU;
    }

    /// The height of a block height above the sea.
    public double height(double y) {
        return y - seaLevel;
    }

    /// The distance of a block height from the planet's centre. Below the sea only a traversable
    /// centre lets it shrink, never below {@code centreY}.
    public double centreDistance(double elevation) {
        var body = surface();
        if (body != null) {
            // Clamping to centreY stops a position below the centre from reading as a distance
            // past it.
            return body.radiusAtHeight((traversableCentre
                ? Math.max(elevation, centreY) : elevation) - seaLevel);
        }
        if (traversableCentre) {
            return interior().radiusAtHeight(Math.max(elevation, centreY) - seaLevel);
        }
        // Without a body or traversable centre, anything below the sea is held at the surface
        // radius.
        return radius() + Math.max(0, height(elevation));
    }

    /// The block height at a distance from the centre: the inverse of {@link #centreDistance}.
    public double yAtRadius(double centreDistance) {
        var body = surface();
        if (body != null) {
            return seaLevel + body.heightAtRadius(centreDistance);
        }
        // Without a traversable centre this is the plain inverse of radius + height, and is not
        // clamped at the sea.
        return seaLevel + (traversableCentre
            ? interior().heightAtRadius(centreDistance) : centreDistance - radius());
    }

    private BodyInterior interior() {
        // The interior is built on a unit-mass body with the current radius; only its shape
        // against depth is used here.
        return new BodyInterior(new BodyGeometry(1, radius()), seaLevel - (double) centreY);
    }

    /// The horizon's dip angle seen from block height {@code y}.
    public double horizonAngle(double y) {
        // The ratio is capped at 1 so that acos stays defined when the view is at or below the
        // surface.
        return Math.acos(Math.min(1, radius() / centreDistance(y)));
    }

    /// The horizon angle at block height {@code y} as an arc on the chart.
    public double horizonArc(double y) {
        return chartRadius() * horizonAngle(y);
    }

    /// The angular radius the planet subtends from block height {@code y}.
    public double apparentRadius(double y) {
        return Math.asin(Math.min(1, radius() / centreDistance(y)));
    }

    /// The arc angle from the nadir to a relative position: the chart distance over the chart
    /// radius, as in an azimuthal equidistant projection.
    public double theta(double relativeX, double relativeZ) {
        return Math.hypot(relativeX, relativeZ) / chartRadius();
    }

    /// The compass bearing of a relative position: 0 along {@code -z}, rising toward {@code +x}.
    public static double bearing(double relativeX, double relativeZ) {
        return Math.atan2(relativeX, -relativeZ);
    }

    /// The chart position of an arc angle and bearing: {@code x = chartRadius*theta*sin(bearing)},
    /// {@code z = -chartRadius*theta*cos(bearing)}.
    public double chartX(double theta, double bearing) {
        return chartRadius() * theta * Math.sin(bearing);
    }

    public double chartZ(double theta, double bearing) {
        return -chartRadius() * theta * Math.cos(bearing);
    }

    /**
     * Places a camera-relative surface sample, blending between the flat position at
     * {@code curvature = 0} and the position on the curved planet at 1.
     *
     * @param relativeX the chart offset from the camera
     * @param relativeZ the chart offset from the camera
     * @param groundY the sample's height above the sea
     * @param eyeY the camera's height above the sea
     * @param curvature the curvature blend
     * @param out receives {@code [dx, dy, dz]} relative to the camera
     */
    public void place(
        double relativeX, double relativeZ,
        double groundY, double eyeY,
        double curvature,
        double[] out
    ) {
        var r = radius();
        var f = Math.hypot(relativeX, relativeZ);
        var theta = f / chartRadius();
        var sinTheta = Math.sin(theta);
        var cosTheta = Math.cos(theta);
        // Horizontal part of the direction from the centre to the sample's surface point.
        var dirX = f == 0 ? 0 : sinTheta * relativeX / f;
        var dirZ = f == 0 ? 0 : sinTheta * relativeZ / f;
        // The flat planet uses radius plus height directly; the other cases go through
        // centreDistance so interior depths and physical bodies agree with it.
        var standoff = physical == null && !traversableCentre
            ? r + groundY : centreDistance(seaLevel + groundY);
        var flatR = physical == null && !traversableCentre
            ? r + eyeY : centreDistance(seaLevel + eyeY);
        var bodyX = standoff * dirX;
        // The surface is measured from the eye's distance above the centre, so a sample straight
        // below at ground height gives groundY - eyeY.
        var bodyY = standoff * cosTheta - flatR;
        var bodyZ = standoff * dirZ;
        var flatY = groundY - eyeY;
        // The blend is linear: curvature 0 gives the flat offsets unchanged and 1 gives the curved
        // ones.
        out[0] = relativeX + (bodyX - relativeX) * curvature;
        out[1] = flatY + (bodyY - flatY) * curvature;
        out[2] = relativeZ + (bodyZ - relativeZ) * curvature;
    }

    /// The chart radius over the distance from the centre at block height {@code y}.
    public double groundScale(double y) {
        // The distance is floored at 1e-9 so that standing at the centre cannot divide by zero.
        return chartRadius() / Math.max(1.0e-9, centreDistance(y));
    }

    /// The gravity at block height {@code height} relative to the gravity at the surface.
    public double gravityScale(final double height) {
        if (physical != null) {
            return physical.gravityAtRadius(centreDistance(height)) / physical.gravityAtRadius(radius());
        }
        // Gravity falls off linearly inside the body, reaching 0 at the centre.
        if (traversableCentre && height < seaLevel) {
            // Below the sea, gravity falls linearly toward the centre.
            return centreDistance(height) / radius();
        }
        // Up to the build limit gravity is held constant; above it, it falls with the inverse
        // square from that shell.
        if (height <= worldTop) {
            return 1;
        }
        var shell = centreDistance(worldTop);
        var distance = centreDistance(height);
        return (shell * shell) / (distance * distance);
    }

    /// The gravitational parameter: from the body's mass when one is carried, otherwise the
    /// surface gravity taken at the build limit's distance.
    public double mu(final double surfaceGravity) {
        if (physical != null) {
            return SpaceUnits.mu(physical.massKg());
        }
        // The parameter is fixed so that mu / r^2 equals the surface gravity at the build limit's
        // distance, matching gravityScale.
        var shell = centreDistance(worldTop);
        return surfaceGravity * shell * shell;
    }

    /// The circular orbit speed at block height {@code height}.
    public double circularSpeed(final double height, final double surfaceGravity) {
        if (physical != null) {
            var r = centreDistance(height);
            // Inside the body the speed comes from the local gravity, v = sqrt(g * r), instead of
            // mu / r.
            if (r >= radius()) {
                return Math.sqrt(mu(surfaceGravity) / r);
            }
            return Math.sqrt(SpaceUnits.perTickSquared(physical.gravityAtRadius(r)) * r);
        }
        // Heights below the build limit are raised to it, so low orbits use the shell's speed.
        return Math.sqrt(mu(surfaceGravity) / centreDistance(Math.max(height, worldTop)));
    }
}
