package com.melnevex.portals.client.space.starmap;

import com.melnevex.core.space.OrbitElements;
import com.melnevex.core.space.orbit.KeplerOrbit;
import com.melnevex.core.space.orbit.OrbitMath;

/**
 * One orbit's ellipse, with the orientation trigonometry done up front so that points along it are
 * cheap to compute.
 */
public final class OrbitPath {

    private final OrbitElements elements;

    // Semi-major axis, eccentricity and semi-minor axis
    private final double a;
    private final double e;
    private final double b;

    // Unit vectors towards periapsis (P) and along the direction of motion there (Q)
    private final double px;
    private final double py;
    private final double pz;
    private final double qx;
    private final double qy;
    private final double qz;

    public OrbitPath(OrbitElements elements) {
        this.elements = elements;
        this.a = elements.semiMajorAxis();
        this.e = elements.eccentricity();
        // b = a·√(1−e²), factored as (1−e)(1+e) for accuracy near e = 1; above e = 1 the root is
        // NaN.
        this.b = a * StrictMath.sqrt((1.0 - e) * (1.0 + e));

        // Rotation from the orbital frame by ascending node, inclination and argument of periapsis
        double cosNode = StrictMath.cos(elements.ascendingNode());
        double sinNode = StrictMath.sin(elements.ascendingNode());
        double cosArg = StrictMath.cos(elements.periapsisArgument());
        double sinArg = StrictMath.sin(elements.periapsisArgument());
        double cosTilt = StrictMath.cos(elements.inclination());
        double sinTilt = StrictMath.sin(elements.inclination());

        // P and Q are the first two columns of R_z(Ω)·R_x(i)·R_z(ω).
        this.px = cosNode * cosArg - sinNode * sinArg * cosTilt;
        this.py = sinNode * cosArg + cosNode * sinArg * cosTilt;
        this.pz = sinArg * sinTilt;

        this.qx = -cosNode * sinArg - sinNode * cosArg * cosTilt;
        this.qy = -sinNode * sinArg + cosNode * cosArg * cosTilt;
        this.qz = cosArg * sinTilt;
    }

    public OrbitElements elements() {
        return elements;
    }

    /** Writes the position at an eccentric anomaly into {@code out} at {@code at}, as x, y, z. */
    public void at(double anomaly, double[] out, int at) {
        // Positions are measured from the focus, so the ellipse centre sits at −ae along P.
        double x = a * (StrictMath.cos(anomaly) - e);
        double y = b * StrictMath.sin(anomaly);
        out[at] = x * px + y * qx;
        out[at + 1] = x * py + y * qy;
        out[at + 2] = x * pz + y * qz;
    }

    /**
     * An even sampling of one revolution in eccentric anomaly, as {@code {x,y,z, x,y,z, ...}}.
     *
     * @param n number of points, at least three
     */
    public double[] points(int n) {
        if (n < 3) {
            throw new IllegalArgumentException("an orbit needs at least three points");
        }

        double[] out = new double[3 * n];
        for (int k = 0; k < n; k++) {
            // Steps are even in eccentric anomaly, not in time, so points thin out near periapsis
            // on an eccentric orbit.
            at(2.0 * Math.PI * k / n, out, 3 * k);
        }

        return out;
    }

    public double apoapsis() {
        return a * (1.0 + e);
    }

    public double periapsis() {
        return a * (1.0 - e);
    }

    /**
     * The navigation tick, counted forward from the elements' epoch, at which the body is at this
     * eccentric anomaly.
     */
    public double tickAt(double anomaly, double mu) {
        double mean = KeplerOrbit.meanFromEccentric(anomaly, e);
        // Wrapping the mean anomaly gives the first such tick at or after the epoch, within one
        // period.
        double ahead = OrbitMath.wrap(mean - elements.meanAnomalyAtEpoch());
        return elements.epochTick() + ahead / elements.meanMotion(mu);
    }
}
