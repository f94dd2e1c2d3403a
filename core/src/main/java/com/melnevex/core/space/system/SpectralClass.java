package com.melnevex.core.space.system;

/**
 * <p>Spectral class from the effective temperature alone. The subclass digit comes from
 * logarithmic interpolation between the class endpoints, zero at the hot end.
 */
public enum SpectralClass
{
    O(33000, 50000),
    B(10000, 33000),
    A(7300, 10000),
    F(6000, 7300),
    G(5300, 6000),
    K(3900, 5300),
    M(2300, 3900);

    /** Coolest temperature of this class, kelvin. */
    public final double minK;
    /** Hottest temperature of this class, kelvin. */
    public final double maxK;

    SpectralClass(double minK, double maxK)
    {
        this.minK = minK;
        this.maxK = maxK;
    }

    /** The class a temperature belongs to; below M's floor it stays M. */
    public static SpectralClass of(double temperatureK)
    {
        // Values run hottest first, so the first class whose floor the temperature reaches wins;
        // anything at or above 33000 K is O.
        for (SpectralClass c : values())
        {
            if (temperatureK >= c.minK)
            {
                return c;
            }
        }
        return M;
    }

    /** 0..9 by logarithmic interpolation between the class endpoints, 0 hottest. */
    public int subclass(double temperatureK)
    {
        // The temperature is clamped into the class range before the log, so out-of-range input
        // maps to subclass 0 or 9.
        double t = StrictMath.log(StrictMath.max(minK, StrictMath.min(maxK, temperatureK)));
        double f = (StrictMath.log(maxK) - t) / (StrictMath.log(maxK) - StrictMath.log(minK));
        // Capped at 9 because the cool end gives f = 1. For example, 5778 K in G gives f ≈ 0.37,
        // which is subclass 3.
        return (int) StrictMath.min(9, StrictMath.floor(f * 10));
    }
}
