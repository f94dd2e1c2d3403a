package com.melnevex.core.space.orbit;

import com.melnevex.core.space.OrbitElements;

/**
 * One body's closed orbit, evaluated analytically at any tick.
 *
 * <p>{@link #position(double)} is a pure function of the tick, so no error accumulates between
 * samples. {@link #fit} works a position and velocity back into an orbit.
 */
public final class KeplerOrbit {

    /** Iteration cap for the safeguarded Newton solver. */
    private static final int MAX_ITERATIONS = 100;

    /** The step size below which the anomaly is treated as solved. */
    private static final double TOLERANCE = 1e-15;

    private final OrbitElements elements;
    /** The gravitational parameter of the parent. */
    private final double mu;

    // Derived once: motion evaluates these every tick, and they never change.
    private final double a;
    private final double e;
    private final double meanMotion;
    private final double rootOneMinusE2;
    // The perifocal basis expressed in world space.
    private final double px, py, pz, qx, qy, qz;

    public KeplerOrbit(OrbitElements elements, double mu) {
        if (!(mu > 0)) throw new IllegalArgumentException("an orbit needs a parent that pulls");
        this.elements = elements;
        this.mu = mu;
        this.a = elements.semiMajorAxis();
        this.e = elements.eccentricity();
        // Mean motion n = √(μ/a³); for a = 1 and μ = 4π² it gives n = 2π, so the period is one
        // tick.
        this.meanMotion = StrictMath.sqrt(mu / (a * a * a));
        // √(1−e²) cannot be formed for hyperbolic motion, where e > 1.
        this.rootOneMinusE2 = StrictMath.sqrt((1 - e) * (1 + e));

        double cosO = StrictMath.cos(elements.ascendingNode());
        double sinO = StrictMath.sin(elements.ascendingNode());
        double cosW = StrictMath.cos(elements.periapsisArgument());
        double sinW = StrictMath.sin(elements.periapsisArgument());
        double cosI = StrictMath.cos(elements.inclination());
        double sinI = StrictMath.sin(elements.inclination());

        // Standard perifocal → world rotation (Rz(Ω)·Rx(i)·Rz(ω)).
        px = cosO * cosW - sinO * sinW * cosI;
        py = sinO * cosW + cosO * sinW * cosI;
        pz = sinW * sinI;
        qx = -cosO * sinW - sinO * cosW * cosI;
        qy = -sinO * sinW + cosO * cosW * cosI;
        qz = cosW * sinI;
    }

    public OrbitElements elements() { return elements; }
    public double mu() { return mu; }
    public double meanMotion() { return meanMotion; }
    /** The period in ticks. */
    public double period() { return OrbitMath.TAU / meanMotion; }

    /** The mean anomaly at {@code tick}. Linear in time — the only thing here that is. */
    public double meanAnomaly(double tick) {
        return OrbitMath.wrap(elements.meanAnomalyAtEpoch() + meanMotion * (tick - elements.epochTick()));
    }

    /** The eccentric anomaly at {@code tick} (elliptic) — solves Kepler's equation. */
    public double eccentricAnomaly(double tick) {
        return solveKepler(meanAnomaly(tick), e);
    }

    /** The true anomaly (angle from periapsis) at {@code tick}. */
    public double trueAnomaly(double tick) {
        return trueFromEccentric(eccentricAnomaly(tick), e);
    }

    /** Orbital radius at {@code tick} (focus to body). */
    public double distance(double tick) {
        return a * (1 - e * StrictMath.cos(eccentricAnomaly(tick)));
    }

    /** Rectangular position relative to the parent, at {@code tick}. */
    public Vec3d position(double tick) {
        double[] s = new double[6];
        state(tick, s);
        return new Vec3d(s[0], s[1], s[2]);
    }

    /** Rectangular velocity, per tick, at {@code tick}. */
    public Vec3d velocity(double tick) {
        double[] s = new double[6];
        state(tick, s);
        return new Vec3d(s[3], s[4], s[5]);
    }

    /**
     * The full state at {@code tick}, written into {@code out} — position relative to the parent,
     * then velocity per tick. Writing rather than returning keeps the path allocation-free.
     */
    public void state(double tick, double[] out) {
        double anomaly = eccentricAnomaly(tick);
        double cos = StrictMath.cos(anomaly);
        double sin = StrictMath.sin(anomaly);

        // In the orbital plane, with the parent at the origin:
        //   x̃ = a(cos E − e),  ỹ = b sin E,  and the rate factor n a² / r.
        double x = a * (cos - e);
        double y = a * rootOneMinusE2 * sin;
        // This divides by the radius, which reaches zero only as e approaches 1 at periapsis.
        double rDot = meanMotion * a * a / (a * (1 - e * cos));   // = n a² / r
        double xDot = -rDot * sin;
        double yDot = rDot * rootOneMinusE2 * cos;

        out[0] = x * px + y * qx;
        out[1] = x * py + y * qy;
        out[2] = x * pz + y * qz;
        out[3] = xDot * px + yDot * qx;
        out[4] = xDot * py + yDot * qy;
        out[5] = xDot * pz + yDot * qz;
    }

    // --- Kepler's equation -----------------------------------------------

    /**
     * Solves {@code M = E − e·sin E} for the eccentric anomaly, elliptic orbits.
     *
     * <p>Near {@code e → 1}, {@code d(M)/dE = 1 − e·cos E} goes to zero and a plain Newton step can
     * overshoot the root. This is Newton safeguarded by bisection: any step that leaves the bracket
     * is replaced by the midpoint, which can neither leave it nor fail to shrink it.
     *
     * @throws IllegalArgumentException for an eccentricity this method is not defined for
     */
    public static double solveKepler(double meanAnomaly, double e) {
        // The negated test also rejects a NaN eccentricity.
        if (!(e >= 0) || e >= 1) {
            throw new IllegalArgumentException("Kepler's equation here is for closed orbits: 0 <= e < 1");
        }
        // Reduce to [-π, π].
        double fullTurns = StrictMath.rint(meanAnomaly / OrbitMath.TAU);
        double m0 = meanAnomaly - fullTurns * OrbitMath.TAU;
        // Odd in M, so solve the positive half and mirror.
        boolean negative = m0 < 0;
        // The min absorbs rounding that can leave |m0| slightly above π.
        double m = StrictMath.min(StrictMath.abs(m0), StrictMath.PI);

        double eAnomaly = m == 0 || e == 0 ? m : solveHalfTurn(m, e);
        // The turns removed earlier are added back, so the result tracks M continuously instead of
        // being wrapped.
        return (negative ? -eAnomaly : eAnomaly) + fullTurns * OrbitMath.TAU;
    }

    /** {@link #solveKepler} on {@code m ∈ (0, π]}, where the root is bracketed by {@code [m, m + e]}. */
    private static double solveHalfTurn(double m, double e) {
        double lo = m;
        // The root satisfies E = m + e·sin E, which lies between m and m + e, and within a half
        // turn it is also at most π.
        double hi = StrictMath.min(StrictMath.PI, m + e);
        // Danby's starting guess.
        double eAnomaly = StrictMath.min(hi, m + 0.85 * e);
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            double fValue = eAnomaly - e * StrictMath.sin(eAnomaly) - m;
            if (fValue == 0) return eAnomaly;
            // The sign of f decides which end of the bracket moves, so the bracket always keeps
            // the root.
            if (fValue < 0) lo = eAnomaly; else hi = eAnomaly;

            double step = eAnomaly - fValue / (1 - e * StrictMath.cos(eAnomaly));
            // Safeguard: only take the Newton step if it stays strictly inside the bracket.
            if (!(step > lo && step < hi)) step = 0.5 * (lo + hi);

            if (StrictMath.abs(step - eAnomaly) <= TOLERANCE) return step;
            eAnomaly = step;
        }
        // If the iteration cap is reached, the latest estimate is returned unchecked.
        return eAnomaly;
    }

    // --- anomaly conversions ---------------------------------------------

    /** Eccentric anomaly → true anomaly, for {@code 0 ≤ e ≤ 1}. */
    public static double trueFromEccentric(double e, double ecc) {
        double halfE = 0.5 * e;
        // The half-angle atan2 form keeps the quadrant at every angle; at ecc = 1 the cosine
        // factor is zero.
        double v = 2 * StrictMath.atan2(StrictMath.sqrt(1 + ecc) * StrictMath.sin(halfE),
                StrictMath.sqrt(1 - ecc) * StrictMath.cos(halfE));
        return OrbitMath.wrap(v);
    }

    /** True anomaly → eccentric anomaly, for {@code 0 ≤ e ≤ 1}. */
    public static double eccentricFromTrue(double v, double ecc) {
        double halfV = 0.5 * v;
        double eAnomaly = 2 * StrictMath.atan2(StrictMath.sqrt(1 - ecc) * StrictMath.sin(halfV),
                StrictMath.sqrt(1 + ecc) * StrictMath.cos(halfV));
        return OrbitMath.wrap(eAnomaly);
    }

    // --- fitting a state back to its orbit --------------------------------

    /** Eccentric anomaly → mean anomaly: Kepler's equation itself. */
    public static double meanFromEccentric(double e, double ecc) {
        return e - ecc * StrictMath.sin(e);
    }

    /**
     * The orbit through a position and velocity relative to the parent, with its elements anchored
     * at {@code anchorTick}. Escaping and radial states carry no elements.
     *
     * @throws IllegalArgumentException when the parent does not pull or the body is at its centre
     */
    public static OrbitFit fit(Vec3d r, Vec3d v, double mu, long anchorTick) {
        double radius = r.length();
        if (!(mu > 0)) throw new IllegalArgumentException("an orbit needs a parent that pulls");
        // The negated test also rejects a NaN radius, and isFinite rejects an infinite one.
        if (!(radius > 0) || !Double.isFinite(radius)) {
            throw new IllegalArgumentException("a body must be off the parent's centre");
        }

        double speed2 = v.lengthSquared();
        Vec3d h = r.cross(v);
        double h2 = h.lengthSquared();
        double specificAngularMomentum = StrictMath.sqrt(h2);
        double energy = 0.5 * speed2 - mu / radius;

        // This is the eccentricity vector e = ((v² − μ/r)·r − (r·v)·v)/μ, which points toward
        // periapsis.
        Vec3d eVec = r.scale(speed2 - mu / radius).subtract(v.scale(r.dot(v))).scale(1 / mu);
        double e = eVec.length();
        double inclination = specificAngularMomentum == 0 ? 0
                : StrictMath.atan2(StrictMath.hypot(h.x(), h.y()), h.z());

        // Parabolic and hyperbolic states return without elements, and a is infinite when the
        // energy is exactly zero.
        if (energy >= 0) {
            double a = energy == 0 ? Double.POSITIVE_INFINITY : -mu / (2 * energy);
            double periapsis = (h2 / mu) / (1 + e);   // holds for every e, closed or open
            return new OrbitFit(OrbitFit.Kind.ESCAPING, a, e, inclination, periapsis,
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, energy, null);
        }

        double a = -mu / (2 * energy);
        double period = OrbitMath.period(mu, a);
        // The negated test also routes a NaN eccentricity to RADIAL; e is capped at 1 so periapsis
        // stays at or above zero.
        if (!(e < RADIAL_ECCENTRICITY)) {
            double fallen = StrictMath.min(e, 1);
            return new OrbitFit(OrbitFit.Kind.RADIAL, a, fallen, inclination,
                    OrbitMath.periapsis(a, fallen), OrbitMath.apoapsis(a, fallen), period, energy, null);
        }

        // Below the cutoff the line of apsides is noise, so the orbit is taken as a circle.
        if (e < CIRCLE_ECCENTRICITY) e = 0;

        // The ascending node: near the equator the nodal line is itself the noise, so it is left
        // at zero rather than guessed at.
        double node = 0;
        if (StrictMath.hypot(h.x(), h.y()) > PLANE_TOLERANCE * specificAngularMomentum) {
            // This is the node vector ẑ × h, whose angle is atan2(h.x, −h.y).
            node = StrictMath.atan2(h.x(), -h.y());
        }

        double nx = StrictMath.cos(node), ny = StrictMath.sin(node);
        // specificAngularMomentum is nonzero here, because an eccentricity below the radial cutoff
        // implies h² > 0.
        double hx = h.x() / specificAngularMomentum, hy = h.y() / specificAngularMomentum,
                hz = h.z() / specificAngularMomentum;
        // ĥ × n: the in-plane axis perpendicular to the node line.
        double ux = -hz * ny, uy = hz * nx, uz = hx * ny - hy * nx;

        double argument = 0;
        if (e != 0) {
            // atan2 on both projections keeps the quadrant an acos of the cosine would lose.
            argument = StrictMath.atan2(eVec.x() * ux + eVec.y() * uy + eVec.z() * uz,
                    eVec.x() * nx + eVec.y() * ny);
        }

        double cosW = StrictMath.cos(argument), sinW = StrictMath.sin(argument);
        double pX = cosW * nx + sinW * ux, pY = cosW * ny + sinW * uy, pZ = sinW * uz;
        double qX = -sinW * nx + cosW * ux, qY = -sinW * ny + cosW * uy, qZ = cosW * uz;

        double trueAnomaly = StrictMath.atan2(r.x() * qX + r.y() * qY + r.z() * qZ,
                r.x() * pX + r.y() * pY + r.z() * pZ);
        double meanAnomaly = OrbitMath.wrap(meanFromEccentric(eccentricFromTrue(trueAnomaly, e), e));

        OrbitElements elements = new OrbitElements(a, e, inclination,
                OrbitMath.wrap(node), OrbitMath.wrap(argument), meanAnomaly, anchorTick);
        return new OrbitFit(OrbitFit.Kind.CLOSED, a, e, inclination,
                OrbitMath.periapsis(a, e), OrbitMath.apoapsis(a, e), period, energy, elements);
    }

    /** Below this eccentricity the line of apsides is noise, and is let go. */
    static final double CIRCLE_ECCENTRICITY = 1e-11;

    /** At this eccentricity a closed path is treated as the line it rounds. */
    static final double RADIAL_ECCENTRICITY = 0.999999999;

    /** The fraction of the angular momentum below which the nodal line is let go rather than trusted. */
    static final double PLANE_TOLERANCE = 1e-12;
}
