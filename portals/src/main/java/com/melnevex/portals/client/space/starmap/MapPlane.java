package com.melnevex.portals.client.space.starmap;

import com.melnevex.core.space.OrbitElements;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.Star;
import com.melnevex.core.space.system.StarSystem;

/**
 * The map's projection of the system onto the screen plane, with the outer system compressed.
 *
 * <p>Distances from the origin are warped radially:
 *
 * <p>{@code ρ = r₀ · asinh(r / r₀)}
 *
 * <p>{@code asinh} is close to linear for {@code r ≪ r₀}, so the inner system stays near 1:1, and
 * logarithmic beyond. {@code r₀} is set by the inner system.
 *
 * <p>The warp is for display only; positions, distances and motions are kept in real coordinates.
 */
public final class MapPlane {

    /** The share of the {@link #scaleLength scale length} used as {@code r₀}. */
    static final double INNER_SHARE = 0.25;

    private final double r0;

    public MapPlane(double r0) {
        // Written as !(r0 > 0) so that NaN is rejected too.
        if (!(r0 > 0.0) || !Double.isFinite(r0)) {
            throw new IllegalArgumentException("the scale length must be positive");
        }

        this.r0 = r0;
    }

    /** Derived from the system: {@code r₀} is a quarter of its {@link #scaleLength scale length}. */
    public static MapPlane of(StarSystem system) {
        return new MapPlane(INNER_SHARE * scaleLength(system));
    }

    /**
     * The nearest approach to the primary of anything orbiting it: the periapses of its bodies, the
     * inner rims of its belts and the periapses of the stars. Floored at a hundredth of an AU, and one
     * AU when there is nothing to measure.
     */
    static double scaleLength(StarSystem system) {
        String primary = system.primary().id();
        double inner = Double.POSITIVE_INFINITY;
        for (Body body : system.bodies()) {
            if (!body.parentId().equals(primary)) {
                continue;
            }

            OrbitElements orbit = body.orbit();
            // A belt's nearest approach is its inner rim, not its orbit's periapsis.
            double near = body.kind() == BodyKind.BELT && body.ring() != null
                ? body.ring().innerBlocks()
                : orbit.semiMajorAxis() * (1.0 - orbit.eccentricity());
            inner = Math.min(inner, near);
        }

        for (Star star : system.stars()) {
            OrbitElements orbit = star.orbit();
            if (orbit != null) {
                inner = Math.min(inner, orbit.semiMajorAxis() * (1.0 - orbit.eccentricity()));
            }
        }

        // The floor keeps r₀ from collapsing for a body grazing the primary; 1000 blocks per AU
        // floors at 10.
        double floor = 0.01 * system.blocksPerAu();
        // Infinite means nothing orbits the primary and no star has an orbit.
        return Double.isFinite(inner) ? Math.max(inner, floor) : system.blocksPerAu();
    }

    public double r0() {
        return r0;
    }

    /** {@code r → ρ} in blocks. */
    public double compress(double r) {
        return r0 * asinh(r / r0);
    }

    /** {@code ρ → r}; the inverse of {@link #compress}. */
    public double expand(double rho) {
        return r0 * Math.sinh(rho / r0);
    }

    /**
     * The scale of the warp at a radius: {@code ρ(r)/r}, 1 at the origin and falling outward.
     */
    public double factor(double r) {
        // Near the origin ρ/r tends to 1; this avoids 0/0 and lost precision. The negated test
        // also catches NaN.
        if (!(r > r0 * 1e-9)) {
            return 1.0;
        }

        return compress(r) / r;
    }

    /** A real position to its place on the map plane. */
    public double[] toPlane(double x, double y) {
        double r = Math.hypot(x, y);
        double k = factor(r);
        return new double[] {x * k, y * k};
    }

    /** Where in the world a point the map is showing is: {@code expand(ρ)/ρ} times it. */
    public double[] fromPlane(double u, double v) {
        double rho = Math.hypot(u, v);
        if (!(rho > r0 * 1e-9)) {
            return new double[] {u, v};
        }

        double k = expand(rho) / rho;
        return new double[] {u * k, v * k};
    }

    static double asinh(double x) {
        double a = Math.abs(x);
        // asinh(a) = log1p(a + a²/(1+√(1+a²))), which keeps accuracy for small a where
        // log(a+√(1+a²)) would not.
        double s = Math.log1p(a + a * a / (1.0 + Math.sqrt(1.0 + a * a)));
        // Worked on |x| and signed after, since the form above holds only for a ≥ 0.
        return x < 0.0 ? -s : s;
    }
}
