/*
 * Holds one catalogued body as a record: a compact constructor rejects inconsistent combinations
 * of kind, ring, landing profile and black-hole policy, and the accessors below forward to the
 * Physical, Spin and Surface parts. Callers that build ordinary bodies use the eleven-argument
 * constructor.
 */
package com.melnevex.core.space.system;

import com.melnevex.core.space.OrbitElements;

import org.jspecify.annotations.Nullable;

/** A body of a catalogued system. A direct star child has a stellar id in {@code parentId}; a
 *  moon's parent is the planet id. */
public record Body(
        String id,
        String name,
        String designation,
        BodyKind kind,
        String parentId,
        OrbitElements orbit,
        Physical physical,
        Spin spin,
        Surface surface,
        @Nullable Ring ring,
        @Nullable LandingProfile landing,
        @Nullable BlackHoleProfile blackHole) {

    /** A body without a black-hole policy. */
    public Body(String id, String name, String designation, BodyKind kind, String parentId,
                OrbitElements orbit, Physical physical, Spin spin, Surface surface,
                @Nullable Ring ring, @Nullable LandingProfile landing) {
        // Passes a null black-hole policy, so a BLACK_HOLE body built through this constructor
        // fails validation.
        this(id, name, designation, kind, parentId, orbit, physical, spin, surface,
                ring, landing, null);
    }

    public Body {
        if (id.isEmpty() || parentId.isEmpty())
            throw new IllegalArgumentException("a body needs an id and a parent");
        // The belt's extent lives in its ring, so a belt without one has no size.
        if (kind == BodyKind.BELT && ring == null)
            throw new IllegalArgumentException("a belt needs its extent");
        // solid() excludes HOTHOUSE, ICE_GIANT, GAS_GIANT, BELT and BLACK_HOLE, so a landing
        // profile on any of those throws.
        if (landing != null && !kind.solid())
            throw new IllegalArgumentException("only solid bodies can be landed on");
        if (kind == BodyKind.BLACK_HOLE) {
            // The radius is compared exactly with the horizon; BlackHoleGeneration passes the same
            // horizon value to both Physical and BlackHoleProfile.scaled, so equality holds there.
            // Vacuum here means air NONE, zero pressure, zero water and no life.
            if (blackHole == null || physical.radiusBlocks() != blackHole.horizonMetres()
                    || !Double.isFinite(physical.massKg()) || physical.massKg() <= 0
                    || landing != null || surface.air() != AirKind.NONE
                    || surface.pressureAtm() != 0 || surface.water() != 0 || surface.life())
                throw new IllegalArgumentException("a black hole needs its saved horizon, mass and vacuum, with no landing");
        } else if (blackHole != null)
            throw new IllegalArgumentException("only black holes carry a horizon policy");
    }

    /** Whether the body can be landed on. */
    public boolean landable() {
        return landing != null;
    }

    /** Whether the body shows rings; a belt's ring is its extent, not rings. */
    public boolean hasRings() {
        // A belt always has a ring (checked above), so the kind test keeps belts from reporting
        // rings.
        return ring != null && kind != BodyKind.BELT;
    }

    public double massKg() { return physical.massKg(); }

    public double mu() { return physical.mu(); }

    public double radiusBlocks() { return physical.radiusBlocks(); }

    public double rotationTicks() { return spin.rotationTicks(); }

    public double axialTilt() { return spin.axialTilt(); }

    public double albedo() { return surface.albedo(); }

    public double pressureAtm() { return surface.pressureAtm(); }

    public AirKind air() { return surface.air(); }

    public double meanSurfaceK() { return surface.meanSurfaceK(); }

    public int colourRgb() { return surface.colourRgb(); }
}
