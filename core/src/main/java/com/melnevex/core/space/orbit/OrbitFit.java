package com.melnevex.core.space.orbit;

import com.melnevex.core.space.OrbitElements;

/**
 * A body's state worked back into the orbit that carries it: what kind of path it is, its shape,
 * and, for closed orbits, its elements.
 */
public record OrbitFit(OrbitFit.Kind kind, double semiMajorAxis, double eccentricity,
                       double inclination, double periapsis, double apoapsis,
                       double period, double energy, OrbitElements elements) {

    /** What kind of path a state is on: a closed ellipse, a near-straight radial fall, or an escape. */
    public enum Kind { CLOSED, RADIAL, ESCAPING }

    /** True when the state does not come back. */
    public boolean escaping() { return kind == Kind.ESCAPING; }

    /**
     * A negative result means the periapsis lies beneath the surface.
     */
    public double periapsisAltitude(double parentRadius) { return periapsis - parentRadius; }
    public double apoapsisAltitude(double parentRadius) { return apoapsis - parentRadius; }
}
