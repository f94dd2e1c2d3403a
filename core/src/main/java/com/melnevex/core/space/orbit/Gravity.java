package com.melnevex.core.space.orbit;

import com.melnevex.core.space.SpaceUnits;

import java.util.List;

/**
 * Newtonian gravity: point masses, the vector sum of their pull, the fields an {@link Integrator}
 * steps through, and the period bound it substeps against.
 */
public final class Gravity {

    /**
     * The smallest radius the {@linkplain #tightestPeriod} bound lets stand, as a fraction of the
     * current radius, so an orbit that dips close to the centre does not shrink the bound toward
     * zero.
     */
    private static final double LOWEST_SHARE = 0.0625;

    /** A point mass: its {@code μ}, where it stands, its surface radius and how far its pull holds sway. */
    public record PointMass(double mu, Vec3d position, double surface, double reach) {
        public PointMass {
            // Written as negations so a NaN fails the check and throws, where a plain "mu < 0"
            // would let it through.
            if (!(mu >= 0)) throw new IllegalArgumentException("a mass cannot push");
            if (!(surface >= 0)) throw new IllegalArgumentException("a surface lies outside the centre");
            if (!(reach > 0)) throw new IllegalArgumentException("a body rules at least its own point");
        }

        /** A point mass with no surface and an unbounded reach. */
        public PointMass(double mu, Vec3d position) {
            // An infinite reach makes dominant() count this body as holding every point.
            this(mu, position, 0, Double.POSITIVE_INFINITY);
        }
    }

    private Gravity() {}

    // --- unit-free physics ------------------------------------------------

    /** Newton: the force between two masses at distance {@code r}. */
    public static double force(double massA, double massB, double r) {
        // The same constant appears in massOf(), so force() and the mass-to-μ conversion there
        // must change together.
        return 1.0626e-06 * massA * massB / (r * r);
    }

    /**
     * The acceleration a body of the given {@code μ} causes at distance {@code r}. This is
     * {@code G·M/r²} rewritten in {@code μ}, which is why no mass is needed.
     */
    public static double pull(double mu, double r) {
        return mu / (r * r);
    }

    /** The vector sum of every mass's pull at {@code at}. */
    public static Vec3d acceleration(Vec3d at, List<PointMass> bodies) {
        double ax = 0, ay = 0, az = 0;
        for (int i = 0, n = bodies.size(); i < n; i++) {
            PointMass body = bodies.get(i);
            double dx = body.position().x() - at.x();
            double dy = body.position().y() - at.y();
            double dz = body.position().z() - at.z();
            double r2 = dx * dx + dy * dy + dz * dz;
            // A body exactly at the sample point is skipped rather than dividing by zero, so it
            // adds no pull there.
            if (r2 == 0) continue;                       // standing on it
            // acceleration = μ · (direction / r²)
            double k = body.mu() / (r2 * StrictMath.sqrt(r2));
            ax += k * dx;
            ay += k * dy;
            az += k * dz;
        }
        return new Vec3d(ax, ay, az);
    }

    // --- derived gravity a player feels ------------------------------------

    /** The downward acceleration standing on a body of this mass at this radius. */
    public static double surfaceGravity(double massKg, double radiusMetres) {
        return pull(SpaceUnits.mu(massKg), radiusMetres);
    }

    /**
     * The {@code μ} a body of this radius must carry to read this surface gravity — the inverse of
     * {@link #surfaceGravity}.
     */
    public static double muFromSurfaceGravity(double g, double radiusMetres) {
        return g * radiusMetres * radiusMetres;
    }

    /** The mass behind {@link #muFromSurfaceGravity}. */
    public static double massFromSurfaceGravity(double g, double radiusMetres) {
        return massOf(muFromSurfaceGravity(g, radiusMetres));
    }

    /** The mass behind the given {@code μ}. */
    public static double massOf(double mu) {
        // This undoes the μ scaling by reusing the force constant, so it stays consistent with
        // force() only while both literals match.
        return mu * 400.0 / 1.0626e-06;
    }

    // --- sphere of influence and Hill sphere -------------------------------

    /**
     * The Laplace sphere of influence: the radius inside which a body's own pull beats its parent's,
     * {@code r_soi = a · (μ / μ_parent)^(2/5)}. Takes the body's semi-major axis around its parent.
     */
    public static double sphereOfInfluence(double semiMajorAxis, double mu, double parentMu) {
        // A ratio of 1/1000 with exponent 0.4 gives 0.001^0.4 ≈ 0.063, so a 1000-unit axis yields
        // a sphere of about 63 units.
        return semiMajorAxis * StrictMath.pow(mu / parentMu, 0.4);
    }

    /**
     * The Hill radius, {@code r_Hill ≈ a · (1 − e) · (μ / 3·μ_parent)^(1/3)}, taken at periapsis
     * where the parent pulls hardest.
     */
    public static double hillRadius(double semiMajorAxis, double e, double mu, double parentMu) {
        // With e = 0 this reduces to a·(μ/3μ_parent)^(1/3), and as e approaches 1 the radius
        // shrinks toward zero.
        return semiMajorAxis * (1 - e) * StrictMath.cbrt(mu / (3 * parentMu));
    }

    // --- which body governs a point ------------------------------------------

    /**
     * The index of the body whose reach holds {@code at}, preferring the smallest reach; a body
     * with an infinite reach holds everywhere. {@code -1} when no body holds it.
     */
    public static int dominant(Vec3d at, List<PointMass> bodies) {
        int holder = -1;
        double nearest = Double.POSITIVE_INFINITY;
        for (int i = 0, n = bodies.size(); i < n; i++) {
            double reach = bodies.get(i).reach();
            // The infinite check comes first so an unbounded body holds even where distance()
            // would itself be infinite or NaN.
            boolean held = reach == Double.POSITIVE_INFINITY || at.distance(bodies.get(i).position()) < reach;
            // Strict, so on equal reaches the earlier body wins.
            if (held && (holder < 0 || reach < nearest)) { holder = i; nearest = reach; }
        }
        return holder;
    }

    // --- fields ---------------------------------------------------------------

    /** The field of a single body at the origin, with no surface. */
    public static GravityField centre(double mu) {
        return centre(mu, 0);
    }

    /** The field of a single body at the origin. */
    public static GravityField centre(double mu, double surface) {
        return new GravityField() {
            @Override
            public void acceleration(double x, double y, double z, double[] out) {
                double r2 = x * x + y * y + z * z;
                if (r2 == 0) { out[0] = out[1] = out[2] = 0; return; }
                // The sign is negative because the source sits at the origin, so the pull points
                // back along -position.
                double k = -mu / (r2 * StrictMath.sqrt(r2));
                out[0] = k * x;
                out[1] = k * y;
                out[2] = k * z;
            }

            @Override
            public double tightestPeriod(double x, double y, double z, double vx, double vy, double vz) {
                return Gravity.tightestPeriod(mu, surface, x, y, z, vx, vy, vz);
            }
        };
    }

    /**
     * The field of {@code bodies}. Bodies are copied into their own arrays so later changes to the
     * list do not reach the field.
     */
    public static GravityField field(List<PointMass> bodies) {
        int count = bodies.size();
        double[] mu = new double[count];
        double[] surface = new double[count];
        double[] px = new double[count];
        double[] py = new double[count];
        double[] pz = new double[count];
        for (int i = 0; i < count; i++) {
            PointMass body = bodies.get(i);
            mu[i] = body.mu();
            surface[i] = body.surface();
            px[i] = body.position().x();
            py[i] = body.position().y();
            pz[i] = body.position().z();
        }
        return new GravityField() {
            @Override
            public void acceleration(double x, double y, double z, double[] out) {
                double ax = 0, ay = 0, az = 0;
                for (int i = 0; i < count; i++) {
                    double dx = px[i] - x, dy = py[i] - y, dz = pz[i] - z;
                    double r2 = dx * dx + dy * dy + dz * dz;
                    // As in acceleration(List), a body at the sample point is skipped to avoid
                    // dividing by zero.
                    if (r2 == 0) continue;
                    double k = mu[i] / (r2 * StrictMath.sqrt(r2));
                    ax += k * dx;
                    ay += k * dy;
                    az += k * dz;
                }
                out[0] = ax;
                out[1] = ay;
                out[2] = az;
            }

            @Override
            public double tightestPeriod(double x, double y, double z, double vx, double vy, double vz) {
                double tightest = Double.POSITIVE_INFINITY;
                for (int i = 0; i < count; i++) {
                    // The minimum over bodies lets the nearest or heaviest body set the substep
                    // bound, even when a farther body dominates the total pull.
                    tightest = Math.min(tightest, Gravity.tightestPeriod(mu[i], surface[i],
                            x - px[i], y - py[i], z - pz[i], vx, vy, vz));
                }
                return tightest;
            }
        };
    }

    /**
     * The period of a circular orbit at the lowest radius the body reaches around this mass: its
     * periapsis, raised to the surface and to {@link #LOWEST_SHARE} of the current radius, and never
     * above the current radius. {@code +inf} when {@code μ} or the radius is zero.
     */
    static double tightestPeriod(double mu, double surface, double x, double y, double z,
                                 double vx, double vy, double vz) {
        double r2 = x * x + y * y + z * z;
        // With no pull or no offset there is no period to bound, and +inf makes
        // Integrator.substeps take a single step.
        if (mu == 0 || r2 == 0) return Double.POSITIVE_INFINITY;
        double r = StrictMath.sqrt(r2);

        // h = r × v, the specific angular momentum.
        double hx = y * vz - z * vy;
        double hy = z * vx - x * vz;
        double hz = x * vy - y * vx;
        double h2 = hx * hx + hy * hy + hz * hz;

        // e = sqrt(1 + 2ε·h² / μ²); periapsis = (h² / μ) / (1 + e).
        double v2 = vx * vx + vy * vy + vz * vz;
        double energy = 0.5 * v2 - mu / r;
        // Clamped at zero because rounding can push 1 + 2εh²/μ² slightly negative for
        // near-circular states, and sqrt would then return NaN.
        double e = StrictMath.sqrt(Math.max(0, 1 + 2 * energy * h2 / (mu * mu)));
        // A radial state has h² = 0, which gives a floor of zero; the clamp below then raises it
        // to the surface or to 1/16 of r.
        double floor = (h2 / mu) / (1 + e);

        // Worked example: with r = 100, a periapsis of 2 and a surface of 0, the floor becomes
        // max(2, 0, 6.25) = 6.25, and min(100, 6.25) leaves it at 6.25.
        floor = Math.min(r, Math.max(Math.max(floor, surface), LOWEST_SHARE * r));
        return OrbitMath.TAU * StrictMath.sqrt(floor * floor * floor / mu);
    }
}
