package com.melnevex.portals.swell;

import com.melnevex.core.environment.Sea;

import net.minecraft.world.phys.Vec3;

/**
 * Decides whether a boat rides the swell, and how the swell moves it.
 *
 * <p>A calm surface is left to vanilla entirely. Otherwise the boat follows the displaced surface
 * only while it is in the water or close enough to it.
 */
public final class BoatSwell {

    /**
     * Where the boat was found relative to the water. {@link #IN_WATER} means vanilla measured a
     * water level for it; {@link #IN_AIR} means it is above the water; {@link #UNDER_WATER} means it
     * is below the surface.
     */
    public enum Found { IN_WATER, IN_AIR, UNDER_WATER }

    /**
     * The height the boat should follow this tick, or {@link Double#NaN} to follow none.
     *
     * <p>In water the wave's height offset is added to the level vanilla measured
     * ({@code vanillaLevel}). Above the water the boat follows the surface only while it is no more
     * than 0.05 above it; under the water only while its top is no more than 0.75 below it.
     */
    public static double waterLevel(Found found, double vanillaLevel, double boatY, double boatTop,
                    Sea.Surface surface) {
        // A flat, still surface: nothing to follow, so the boat floats where vanilla puts it.
        if (surface.heightOffset() == 0 && surface.slopeX() == 0 && surface.slopeZ() == 0)
            return Double.NaN;
        // Only reached when some offset or slope is non-zero, so a NaN here always means the boat
        // is too far from the surface to follow it.
        return switch (found) {
            case IN_WATER -> vanillaLevel + surface.heightOffset();
            // The 0.05 crest margin matches CREST_HOLD; above it the boat is airborne and falls
            // under vanilla rules.
            case IN_AIR -> boatY <= surface.y() + 0.05 ? surface.y() : Double.NaN;
            // Compares the boat's top, not its base, so a boat pushed under by a trough still
            // follows while within 0.75, the TROUGH_HOLD value.
            case UNDER_WATER -> boatTop >= surface.y() - 0.75 ? surface.y() : Double.NaN;
        };
    }

    /** The vertical velocity, with any fall limited so the boat does not drop below its anchor. */
    public static double vertical(double boatY, double boatHeight, double waterLevel, double vy) {
        // Example: waterLevel 64.0 and height 0.5625 give anchor 63.634; a boat at 63.7 has gap
        // 0.066.
        double anchor = waterLevel - boatHeight * 0.65; // where the boat sits relative to the surface
        double gap = boatY - anchor;
        // At or below the anchor the velocity passes through unchanged, so rising is never limited
        // here.
        if (gap <= 0) return vy;

        // Above the anchor: the downward speed is capped by the remaining gap and a small damped step.
        return Math.max(vy, -Math.min(gap, 0.05 + gap * 0.25));
    }

    /**
     * The surface's horizontal push per tick, to be added to the boat's own motion: down the slope of
     * the surface, and along the water's orbital motion.
     */
    public static Vec3 drift(Sea.Surface surface) {
        // Orbital velocity is in blocks per second; dividing by 20 turns it into a per-tick step
        // before ORBITAL_PULL scales it.
        return new Vec3(
                -surface.slopeX() * SLOPE_PUSH + surface.orbitalU() / 20 * ORBITAL_PULL,
                0,
                -surface.slopeZ() * SLOPE_PUSH + surface.orbitalV() / 20 * ORBITAL_PULL);
    }

    /**
     * SLOPE_PUSH and ORBITAL_PULL are the drift gains used above; CREST_HOLD and TROUGH_HOLD
     * repeat the literals in waterLevel, so a change must be made in both places.
     */
    static final double SLOPE_PUSH = 0.006;
    static final double ORBITAL_PULL = 0.10;
    static final double CREST_HOLD = 0.05;
    static final double TROUGH_HOLD = 0.75;

    private BoatSwell() {}
}
