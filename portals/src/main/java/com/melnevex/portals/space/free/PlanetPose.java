package com.melnevex.portals.space.free;

import com.melnevex.core.space.celestial.Rotation;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.portals.space.PlanetFrame;

/**
 * A planet at a moment: where its centre is in space, which way its pole points, where its prime meridian points,
 * and the mapping between the planet's surface square and those directions.
 *
 * <p>Longitude runs along the square's x, latitude along its z, from the north pole at z = 0 to the south pole at the
 * square's far edge.
 */
public record PlanetPose(Vec3d centre, Vec3d north, Vec3d prime, PlanetFrame frame, Vec3d angularVelocity) {

    /** The time of day, in ticks, at which the star stands over the reference column. */
    public static final double NOON = 6000.0;

    /** A surface at rest, for the views with no time in them. */
    public PlanetPose(final Vec3d centre, final Vec3d north, final Vec3d prime, final PlanetFrame frame) {
        // A zero angular velocity makes rotationalVelocity zero everywhere.
        this(centre, north, prime, frame, Vec3d.ZERO);
    }

    /**
     * A pose from an axial tilt, the direction toward the star and the subsolar longitude, with no rotation rate.
     */
    public static PlanetPose of(final PlanetFrame frame, final Vec3d centre, final Vec3d towardStar,
            final double axialTilt, final double subsolarLongitude) {
        // The pole is tilted from +z toward -y by the axial tilt.
        final Vec3d north = new Vec3d(0, -StrictMath.sin(axialTilt), StrictMath.cos(axialTilt));
        // The direction toward the star, projected onto the equatorial plane.
        final Vec3d s = towardStar.subtract(north.scale(north.dot(towardStar)));
        // With the star on the pole axis the projection vanishes; any equatorial direction is then
        // used so normalise never divides by zero.
        final Vec3d sun = s.lengthSquared() < 1.0e-24 ? perpendicular(north).normalise() : s.normalise();
        // East completes the right-handed frame with north and the subsolar direction.
        final Vec3d east = north.cross(sun);
        // The prime meridian is placed so that the subsolar point sits at the given longitude.
        final Vec3d prime = sun.scale(StrictMath.cos(subsolarLongitude)).subtract(east.scale(StrictMath.sin(subsolarLongitude)));
        // prime and east are unit vectors at right angles, so the combination is already unit; the
        // normalise only trims rounding.
        return new PlanetPose(centre, north, prime.normalise(), frame);
    }

    /**
     * One body of a system state as a pose: on a numerical system from the integrated orientation and spin rate,
     * otherwise from the tilt and the clock.
     */
    public static PlanetPose of(final SystemState state, final int i, final PlanetFrame frame, final int referenceX,
            final double clockTicks) {
        final Vec3d centre = state.position(i);
        final Rotation q = state.orientation(i);
        // On a numerical system the orientation and the rate of turn both come from the integrator.
        if (state.numericalSnapshot() != null) {
            // The body's +z is taken as the pole and its +x as the prime meridian.
            return new PlanetPose(centre, q.rotate(new Vec3d(0, 0, 1)), q.rotate(new Vec3d(1, 0, 0)),
                    frame, state.angularVelocity(i));
        }
        // The primary sits at the origin, so the star lies along -centre; a body at the origin
        // falls back to +x.
        final Vec3d towardStar = centre.lengthSquared() > 0 ? centre.negate().normalise() : new Vec3d(1, 0, 0);
        final Body body = state.body(i);
        // A star has no Body and is posed with no tilt.
        final double tilt = body == null ? 0.0 : body.axialTilt();
        return PlanetPose.of(frame, centre, towardStar, tilt,
                subsolarLongitude(frame.blocksX(), referenceX, clockTicks));
    }

    /**
     * The longitude under the star on a locked planet at the given clock time. At {@link #NOON} it is the reference
     * column's, and it goes once around the square per 24000-tick day.
     */
    public static double subsolarLongitude(final int width, final int referenceX, final double clockTicks) {
        // Wraps negative clock times too, so -1000 reads as day time 23000.
        final double dayTime = floorMod(clockTicks, 24_000.0);
        // At NOON the offset is zero and the reference column is subsolar; for example width 1024,
        // reference 0 and day time 12000 give x = -256, which wraps to 768.
        final double x = referenceX + width * (NOON - dayTime) / 24_000.0;
        return 2.0 * StrictMath.PI * floorMod(x, width) / width;
    }

    public Vec3d east() {
        return north.cross(prime);
    }

    /** The longitude of a column, wrapping around the square's width. */
    public double longitude(final double x) {
        return 2.0 * StrictMath.PI * floorMod(x, frame.blocksX()) / frame.blocksX();
    }

    /** The latitude of a row, from +π/2 at z = 0 down toward -π/2 at the square's far edge. */
    public double latitude(final double z) {
        // z = blocksZ/2 is the equator; z wraps, so blocksZ reads as z = 0 again, the north pole.
        return StrictMath.PI / 2.0 - StrictMath.PI * floorMod(z, frame.blocksZ()) / frame.blocksZ();
    }

    /** The direction a tile point faces, from the prime meridian and the pole. */
    public Vec3d direction(final double x, final double z) {
        final double lon = longitude(x);
        final double lat = latitude(z);
        return prime.scale(StrictMath.cos(lat) * StrictMath.cos(lon))
                .add(east().scale(StrictMath.cos(lat) * StrictMath.sin(lon)))
                .add(north.scale(StrictMath.sin(lat)));
    }

    /** The tile point the direction faces, the way {@link #direction} reads it back. */
    public double[] tilePoint(final Vec3d dir) {
        final Vec3d d = dir.normalise();
        final double lat = StrictMath.asin(Math.max(-1.0, Math.min(1.0, d.dot(north))));
        // The same longitude convention as direction, so tilePoint(direction(x, z)) gives back (x,
        // z) within rounding.
        final double lon = StrictMath.atan2(d.dot(east()), d.dot(prime));
        // atan2 returns -π to π, so the western half is wrapped into 0 to blocksX.
        final double x = floorMod(lon / (2.0 * StrictMath.PI) * frame.blocksX(), frame.blocksX());
        // z is clamped into the square, short of its far edge.
        final double z = Math.min(Math.max((StrictMath.PI / 2.0 - lat) / StrictMath.PI * frame.blocksZ(), 0.0),
                Math.nextDown((double) frame.blocksZ()));
        return new double[] {x, z};
    }

    /** A tile point and a height above it, made a system position. */
    public Vec3d toSystem(final double x, final double y, final double z) {
        return centre.add(direction(x, z).scale(frame.centreDistance(y)));
    }

    /** The velocity a point carries with the planet's turn. */
    public Vec3d rotationalVelocity(final Vec3d point) {
        // ω × r about the centre; this is zero for a pose built without a rate.
        return angularVelocity.cross(point.subtract(centre));
    }

    /** A system position, made a square point and a height. */
    public double[] fromSystem(final Vec3d p) {
        final Vec3d d = p.subtract(centre);
        final double r = d.length();
        // At the exact centre no direction exists, so the tile point defaults to the origin of the
        // square.
        final double[] xz = r > 0 ? tilePoint(d) : new double[] {0.0, 0.0};
        return new double[] {xz[0], frame.yAtRadius(r), xz[1]};
    }

    /** The local frame at a point of the square: east, up and south. */
    public Vec3d[] local(final double x, final double z) {
        final Vec3d up = direction(x, z);
        // East follows the parallel of latitude eastward, which is the derivative of the position with longitude.
        final double longitude = longitude(x);
        final Vec3d e = prime.scale(-StrictMath.sin(longitude)).add(east().scale(StrictMath.cos(longitude))).normalise();
        // North is up crossed with east; the third axis returned is its opposite, south.
        final Vec3d northLocal = up.cross(e);
        // Axes come out as east, up, south, the same order as ViewFrame and localToSystem.
        return new Vec3d[] {e, up, northLocal.negate()};
    }

    /** A vector in the local frame at a point, carried to system axes. */
    public Vec3d localToSystem(final double x, final double z, final double vx, final double vy, final double vz) {
        final Vec3d[] axes = local(x, z);
        return axes[0].scale(vx).add(axes[1].scale(vy)).add(axes[2].scale(vz));
    }

    /**
     * Inverse of localToSystem: the axes are orthonormal, so dot products give the components.
     */
    public double[] systemToLocal(final double x, final double z, final Vec3d v) {
        final Vec3d[] axes = local(x, z);
        return new double[] {v.dot(axes[0]), v.dot(axes[1]), v.dot(axes[2])};
    }

    private static Vec3d perpendicular(final Vec3d v) {
        // The axis least parallel to v is picked so the remainder after removing v's component
        // never nears zero length.
        final Vec3d a = Math.abs(v.x()) < 0.9 ? new Vec3d(1, 0, 0) : new Vec3d(0, 1, 0);
        return a.subtract(v.scale(v.dot(a)));
    }

    /**
     * Unlike %, the result always lies in [0, m) for positive m.
     */
    private static double floorMod(final double a, final double m) {
        final double r = a % m;
        return r < 0 ? r + m : r;
    }
}
