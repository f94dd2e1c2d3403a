package com.melnevex.core.space.system;

import com.melnevex.core.space.SpaceUnits;

/**
 * <p>What a body weighs and how big it is, each in two scales.
 */
public record Physical(
        /** kg */
        double massKg,
        /** M⊕ */
        double massEarths,
        /** surface radius in blocks */
        double radiusBlocks,
        /** R⊕ */
        double radiusEarths)
{
    public Physical
    {
        // The negated form also rejects NaN. Zero mass and zero radius are allowed.
        if (!(massKg >= 0 && massEarths >= 0))
        {
            throw new IllegalArgumentException("mass cannot be negative");
        }
        if (!(radiusBlocks >= 0 && radiusEarths >= 0))
        {
            throw new IllegalArgumentException("radius cannot be negative");
        }
    }

    /** Gravitational parameter μ = GM. */
    public double mu()
    {
        return SpaceUnits.mu(massKg);
    }

    /** Surface gravity relative to Earth's. */
    public double gravity()
    {
        // A zero radius yields 0 instead of dividing by zero.
        return radiusEarths <= 0 ? 0.0 : massEarths / (radiusEarths * radiusEarths);
    }

    /** Mean density relative to Earth's. */
    public double density()
    {
        return radiusEarths <= 0 ? 0.0 : massEarths / (radiusEarths * radiusEarths * radiusEarths);
    }

    /** Escape velocity, km/s. 11.186 km/s is Earth's own. */
    public double escapeKms()
    {
        // Scaled from Earth's value by √(M/R); for a body with Earth's mass and radius this gives
        // 11.186.
        return radiusEarths <= 0 ? 0.0
                : 11.186 * StrictMath.sqrt(massEarths / radiusEarths);
    }
}
