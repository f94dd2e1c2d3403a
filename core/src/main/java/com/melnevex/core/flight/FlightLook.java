package com.melnevex.core.flight;

/**
 * The pure math of steering a flight by where the player looks: the wish is
 * turned by the pitch, and a weight blends it against the plain input.
 */
public final class FlightLook {
    private FlightLook() {}

    /** A wish to move: across, up, and along the look. */
    public record Wish(double strafe, double up, double forward) {}

    /**
     * Turns a strafe and forward wish by the pitch, adds the climb, and keeps
     * the result within a unit length.
     */
    public static Wish wish(final double wishCross, final double wishFlight, final double climb,
                            final double tiltDegrees) {
        final double tilt = Math.toRadians(tiltDegrees);
        double strafe = wishCross;
        // A positive tilt turns forward wish into descent; at 90 degrees, all of wishFlight goes
        // downward.
        double up = climb - wishFlight * Math.sin(tilt);
        double forward = wishFlight * Math.cos(tilt);

        // Never more than a unit wish.
        final double length = Math.sqrt(strafe * strafe + up * up + forward * forward);
        // Only a wish longer than one is scaled down, so a small wish keeps its size.
        if (length > 1) {
            strafe /= length;
            up /= length;
            forward /= length;
        }
        return new Wish(strafe, up, forward);
    }

    /** The vertical drag: 0.6 with no weight, rising to 0.91 at full weight. */
    public static double verticalDrag(final double weight) {
        // The difference 0.91 - 0.6 is 0.31, so full weight reaches exactly 0.91.
        return 0.6 + 0.31000000000000005 * clamp(weight);
    }

    /** How much of the plain climb is kept: all of it with no weight, none at full weight. */
    public static double vanillaClimb(final double weight) {
        return 1 - clamp(weight);
    }

    /** The {@code {strafe, forward}} input blended toward the wish by the weight. */
    public static double[] input(final double strafe, final double forward, final Wish wish, final double weight) {
        final double c = clamp(weight);
        return new double[] {
                strafe + (wish.strafe() - strafe) * c,
                forward + (wish.forward() - forward) * c
        };
    }

    /** The vertical push of the wish: its up share times the impulse, scaled by the weight. */
    public static double lift(final Wish wish, final double impulse, final double weight) {
        return wish.up() * impulse * clamp(weight);
    }

    /** The weight clamped into {@code 0..1}; anything not finite counts as none. */
    public static double clamp(final double weight) {
        // NaN or infinite weights are treated as 0, so blending falls back to the plain input.
        return Double.isFinite(weight) ? Math.clamp(weight, 0, 1) : 0;
    }
}
