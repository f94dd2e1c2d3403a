package com.melnevex.core.space.system;

import com.melnevex.core.space.OrbitElements;
import com.melnevex.core.space.SpaceUnits;

import org.jspecify.annotations.Nullable;

/**
 * <p>A star: its identity, classification, mass and size in two scales, light, temperature,
 * age, metallicity and colour, its orbit when it is a companion, and an optional photosphere
 * landing policy.
 */
public record Star(
        /** Stable identity. */
        String id,
        /** Display name. */
        String name,
        /** Designation within its system. */
        String designation,
        SpectralClass spectralClass,
        /** 0 hottest .. 9 coolest. */
        int subclass,
        /** Both scales again, as in {@link Physical}. */
        double massSuns,
        double massKg,
        double radiusSuns,
        double radiusBlocks,
        /** Bolometric, in solar luminosities. */
        double luminositySuns,
        /** K, surface temperature. */
        double temperatureK,
        /** Age, Gyr. */
        double ageGyr,
        /** [Fe/H] in dex; 0 is solar. */
        double metallicity,
        /** Display colour, 0xRRGGBB. */
        int colourRgb,
        /** Present when this star orbits a primary, null otherwise. */
        @Nullable OrbitElements orbit,
        /** Photosphere landing policy; its temperature must match this star's. */
        @Nullable StellarLanding stellarLanding)
{
    /**
     * Builds a star with no photosphere landing policy.
     */
    public Star(String id, String name, String designation, SpectralClass spectralClass,
                int subclass, double massSuns, double massKg, double radiusSuns,
                double radiusBlocks, double luminositySuns, double temperatureK,
                double ageGyr, double metallicity, int colourRgb,
                @Nullable OrbitElements orbit)
    {
        this(id, name, designation, spectralClass, subclass, massSuns, massKg, radiusSuns,
                radiusBlocks, luminositySuns, temperatureK, ageGyr, metallicity, colourRgb,
                orbit, null);
    }

    public Star
    {
        // Mass, radius and luminosity must be positive; the negated tests also reject NaN.
        // Infinity passes unless a landing policy is set.
        if (!(massKg > 0) || !(radiusBlocks > 0) || !(luminositySuns > 0))
        {
            throw new IllegalArgumentException("a star needs mass, size and light");
        }
        // The temperature must equal the policy's exactly, with no tolerance, so it must be copied
        // across rather than recomputed.
        if (stellarLanding != null && (!Double.isFinite(massKg) || !Double.isFinite(radiusBlocks)
                || !Double.isFinite(luminositySuns) || !Double.isFinite(temperatureK)
                || stellarLanding.environment().temperatureK() != temperatureK))
        {
            throw new IllegalArgumentException(
                    "photosphere heat must match a finite physical star");
        }
    }

    /**
     * Passing null removes the policy; a non-null policy must satisfy the temperature check in the
     * constructor.
     */
    public Star withStellarLanding(@Nullable StellarLanding policy)
    {
        return new Star(id, name, designation, spectralClass, subclass, massSuns, massKg,
                radiusSuns, radiusBlocks, luminositySuns, temperatureK, ageGyr, metallicity,
                colourRgb, orbit, policy);
    }

    /** μ = GM. */
    public double mu()
    {
        return SpaceUnits.mu(massKg);
    }

    /** Class and subclass, e.g. {@code G2}. */
    public String classification()
    {
        return spectralClass.name() + subclass;
    }

    /** True when this star orbits another. */
    public boolean companion()
    {
        return orbit != null;
    }
}
