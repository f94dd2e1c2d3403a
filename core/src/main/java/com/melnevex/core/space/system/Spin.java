package com.melnevex.core.space.system;

/**
 * <p>How a body turns: its rotation period, the tilt and direction of its axis, its rotation
 * phase and its lock.
 */
public record Spin(
        /** Rotation period in ticks, positive. */
        double rotationTicks,
        /** Tilt of the spin axis, 0 to π radians; past π/2 the spin is retrograde. */
        double axialTilt,
        /** Longitude of the spin axis, radians. */
        double axisLongitude,
        /** Prime-meridian angle at world time zero. */
        double rotationPhase,
        Spin.Lock lock)
{
    public enum Lock
    {
        /** Spins freely. */
        FREE,
        /** One turn per orbit, always the same face to its primary. */
        SYNCHRONOUS,
        /** Three turns for every two orbits. */
        RESONANT_3_2
    }

    public Spin
    {
        // The negated tests reject NaN. Axis longitude and phase are not range-checked.
        if (!(rotationTicks > 0))
        {
            throw new IllegalArgumentException("a body needs a positive rotation period");
        }
        if (!(axialTilt >= 0 && axialTilt <= StrictMath.PI))
        {
            throw new IllegalArgumentException("tilt runs 0 to pi");
        }
    }

    /** Tilted past π/2: the body spins backwards. */
    public boolean retrograde()
    {
        // A tilt of exactly π/2 does not count as retrograde.
        return axialTilt > StrictMath.PI / 2;
    }
}
