/*
 * Describes eight fixed travelling ripple waves and writes each one's wave vector, phase at an
 * anchor point and time, and slope into a buffer.
 */
package com.melnevex.portals.client.water;

import java.nio.ByteBuffer;

/** Eight fixed ripple components, each written as wave vector, phase and slope. */
final class SwellRipples {
    static final int RIPPLES = 8;
    private static final double GRAVITY = 9.81;
    private static final double[] LENGTH = {.80, 1.15, 1.60, 2.20, 3.00, 4.10, .95, 2.60};
    private static final double[] SLOPE = {.050, .060, .070, .080, .080, .070, .050, .070};
    private static final double[] PHASE = {1.7, 4.4, .9, 3.2, 5.9, 2.6, .4, 4.9};

    private SwellRipples() {}
    static double[] vector(int i) {
        // The wavenumber is 2π over the wavelength, and directions step 45 degrees from 10
        // degrees. Ripple 0 gets about 7.85 at 10 degrees.
        double k = 2 * Math.PI / LENGTH[i], angle = i * Math.PI / 4 + Math.toRadians(10);
        return new double[] {k * Math.cos(angle), k * Math.sin(angle)};
    }

    static double phase(int i, double x, double z, double seconds) {
        double[] k = vector(i);
        // Angular speed is sqrt(g * |k|), about 8.78 rad/s for ripple 0. Java's % can go negative,
        // so the result is shifted into [0, 2π).
        double r = (k[0] * x + k[1] * z - Math.sqrt(GRAVITY * Math.hypot(k[0], k[1])) * seconds + PHASE[i])
            % (Math.PI * 2);
        return r < 0 ? r + Math.PI * 2 : r;
    }

    /**
     * Each ripple takes four floats (16 bytes), so 128 bytes must remain in out.
     */
    static void write(ByteBuffer out, double anchorX, double anchorZ, double seconds) {
        for (int i = 0; i < RIPPLES; i++) {
            double[] k = vector(i);
            out.putFloat((float) k[0]).putFloat((float) k[1]).putFloat((float) phase(i, anchorX, anchorZ, seconds)).putFloat((float) SLOPE[i]);
        }
    }
}
