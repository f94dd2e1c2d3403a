package com.melnevex.portals.swell;

import com.melnevex.core.environment.Sea;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The directional wave field: a deep-water sea built from the dispersion relation and driven by the
 * weather.
 *
 * <p>The input is a column's per-wave amplitudes and the {@link SwellShore.Shore} each wave is
 * attenuated by. The field is deterministic: every wavevector is snapped to the planet's periods, so
 * the field is a function of position and time alone.
 */
public final class SwellField {

    private SwellField() {}

    /** m/s², the deep-water dispersion constant. */
    public static final double GRAVITY = 9.81;
    /** Wave groups by length, waves per group by bearing. */
    public static final int GROUPS = 4, PER_GROUP = 8, WAVES = GROUPS * PER_GROUP;

    /** Base wavelength of each group, in blocks. */
    static final double[] GROUP_LENGTH = { 9, 17, 33, 64 };

    /** Upper bound on the summed steepness, so the displaced surface does not fold over itself. */
    public static final double MAX_STEEPNESS = 0.8;
    /** Smallest depth used in the depth attenuation. */
    public static final double MIN_DEPTH = 0.25;

    /** The share of chop kept even over fully enclosed water. */
    public static final double CHOP_FLOOR = 0.25;

    /** The openness range over which chop rises from its floor to full. */
    public static final double CHOP_OPEN_LOW = 0.20, CHOP_OPEN_HIGH = 0.90;

    /** The openness range over which swell rises from nothing to full. */
    public static final double SWELL_OPEN_LOW = 0.35, SWELL_OPEN_HIGH = 0.95;
    /** The wavelengths over which a wave shades from chop into swell. */
    public static final double SWELL_LENGTH_LOW = 16, SWELL_LENGTH_HIGH = 48;

    /**
     * Each wave's dispersion facts — everything about it that is the field.
     *
     * <p>Built once per period pair and reused by everything that samples it.
     */
    public static final class Table {
        final double[] kx = new double[WAVES], kz = new double[WAVES], k = new double[WAVES],
                        omega = new double[WAVES], length = new double[WAVES], phase = new double[WAVES];

        Table(int periodX, int periodZ) {
            for (int i = 0; i < WAVES; i++) {
                int g = i / PER_GROUP, j = i % PER_GROUP;
                // The lengths vary by up to ±18% around the group base, for example 9 blocks
                // ranges over about 7.4 to 10.6.
                double lambda = GROUP_LENGTH[g] * (1 + 0.18 * hash(i, 1));
                // Groups are offset by 11.25° and each wave jittered by up to ±6°, so bearings in
                // different groups do not line up.
                double bearing = Math.toRadians(j * (360.0 / PER_GROUP) + g * 11.25 + 6 * hash(i, 2));
                double magnitude = 2 * Math.PI / lambda;
                // Snapping makes the field repeat exactly over the planet's width and depth, so it
                // joins up at the wrap.
                kx[i] = snap(magnitude * Math.cos(bearing), periodX);
                kz[i] = snap(magnitude * Math.sin(bearing), periodZ);
                k[i] = Math.hypot(kx[i], kz[i]);
                // Deep-water dispersion ω = √(g·k), with g in blocks per second squared.
                omega[i] = Math.sqrt(GRAVITY * k[i]);
                // Taken from the snapped k, so the length can differ from lambda above.
                length[i] = 2 * Math.PI / k[i];
                phase[i] = Math.PI * (1 + hash(i, 3));
            }
        }

        /** wave i's wavevector along x. */
        public double kx(int i) { return kx[i]; }
        /** wave i's wavevector along z. */
        public double kz(int i) { return kz[i]; }
        /** wave i's angular frequency. */
        public double omega(int i) { return omega[i]; }
        /** wave i's phase at {@code (x, z)} and {@code seconds}. */
        public double phase(int i, double x, double z, double seconds) {
            return wrap(kx[i] * x + kz[i] * z - omega[i] * seconds + phase[i]);
        }
    }

    private static final ConcurrentHashMap<Long, Table> TABLES =
                    new ConcurrentHashMap<>();

    public static Table table(int periodX, int periodZ) {
        // Negative periods share the key of 0, and the Table built for them also leaves its
        // vectors unsnapped, since snap ignores any period at or below zero.
        return TABLES.computeIfAbsent((long) Math.max(periodX, 0) << 32 | Math.max(periodZ, 0),
                        k -> new Table(periodX, periodZ));
    }

    /** {@code [-1, 1)} from a wave index: the table is fixed, so no RNG has anywhere to live. */
    static double hash(int i, int salt) {
        long h = (i + 1) * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        // The top 53 bits give a double in [0, 1), which is mapped onto [-1, 1).
        return ((h >>> 11) * 0x1.0p-53) * 2 - 1;
    }

    /**
     * The wavevector whose crest repeats over {@code period} blocks along this axis, rounded to the
     * nearest step {@code 2π/period}. A non-positive period leaves it unchanged.
     */
    private static double snap(double k, int period) {
        // Example: period 128 gives step 0.0491, and k = 0.7 becomes 14 steps, about 0.687.
        if (period <= 0) return k;
        double step = 2 * Math.PI / period;
        return Math.round(k / step) * step;
    }

    static double wrap(double angle) {
        double r = angle % (2 * Math.PI);
        // Java's % keeps the dividend's sign, so negatives are moved into [0, 2π).
        return r < 0 ? r + 2 * Math.PI : r;
    }

    /**
     * The per-wave amplitudes for a sea state: a Pierson–Moskowitz spectrum, split by a
     * cosine-squared spread around the wind and scaled by Hs.
     */
    public static float[] amplitudes(Sea.State state, Table table) {
        float[] out = new float[WAVES];
        // A non-positive Hs gives all zero amplitudes and a still sea.
        if (state.hs() <= 0) return out;

        double peak = 2 * Math.PI / state.period();
        double norm = Math.hypot(state.dirX(), state.dirZ());
        double dx = norm > 1e-6 ? state.dirX() / norm : 1, dz = norm > 1e-6 ? state.dirZ() / norm : 0;

        // Pierson–Moskowitz, ω⁻⁵·exp(−1.25·(ω_p/ω)⁴)·ω, weighted by the cosine-squared spread
        // around the wind; waves running against the wind get nothing.
        double[] w = new double[WAVES];
        double total = 0;
        for (int i = 0; i < WAVES; i++) {
            double freq = table.omega[i];
            double spectrum = Math.pow(freq, -5) * Math.exp(-1.25 * Math.pow(peak / freq, 4)) * freq;
            // The cosine to the wind is clamped at zero, so waves against the wind get no weight.
            double spread = Math.max(0, (table.kx[i] * dx + table.kz[i] * dz) / table.k[i]);
            w[i] = spectrum * spread * spread;
            total += w[i];
        }
        // If all weight is zero, for instance when the wind is off every bearing, everything stays
        // zero rather than dividing by zero.
        if (total <= 0) return out;

        double sum = 0;
        for (int i = 0; i < WAVES; i++) {
            // Normalising by the total keeps the spectrum's shape and fixes its scale to Hs.
            out[i] = (float) (state.hs() * Math.sqrt(w[i] / (PER_GROUP * total)));
            sum += out[i];
        }

        // Cap the summed amplitude.
        if (sum > MAX_STEEPNESS) {
            float scale = (float) (MAX_STEEPNESS / sum);
            for (int i = 0; i < WAVES; i++) out[i] *= scale;
        }
        return out;
    }

    /** One wave's attenuation by the shore at a column. */
    public static double shore(Table table, int i, SwellShore.Shore shore) {
        return shore(table.k[i], table.length[i],
                        shore.taper(), shore.depth(), shore.openness(), shore.exposure());
    }

    /**
     * How much of a wave the shore and depth leave standing: the shore's taper and exposure, the
     * depth's {@code tanh(2kh)} with the depth floor, and chop shading into swell with wavelength,
     * each scaled by the water's openness.
     */
    static double shore(double k, double length, double taper, double depth,
                    double openness, double exposure) {
        // Chop stays at least CHOP_FLOOR even over fully enclosed water, while swell can drop to
        // zero.
        double chop = CHOP_FLOOR + (1 - CHOP_FLOOR) * SwellShore.smoothstep(CHOP_OPEN_LOW, CHOP_OPEN_HIGH, openness);
        double swell = SwellShore.smoothstep(SWELL_OPEN_LOW, SWELL_OPEN_HIGH, openness);
        // Below 16 blocks a wave counts as chop, above 48 as swell, with a smooth blend between.
        double band = chop + (swell - chop) * SwellShore.smoothstep(SWELL_LENGTH_LOW, SWELL_LENGTH_HIGH, length);
        // The depth floor keeps tanh above zero in very shallow water, so the shore always leaves
        // some wave.
        return taper * exposure * Math.tanh(2 * k * Math.max(depth, MIN_DEPTH)) * band;
    }

    public record Motion(double dx, double dy, double dz,
                    /** Surface slope along x and z. */
                    double slopeX, double slopeZ,
                    /** Horizontal orbital velocity (blocks/second), used for drift. */
                    double u, double v,
                    /** -1..1: the height relative to the summed amplitude. */
                    double crest) {
        public static final Motion STILL = new Motion(0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * The displacement, slope and orbital velocity at a point, summed over all waves after the
     * shore's attenuation. Where the shore leaves nothing, the water is {@link Motion#STILL}.
     */
    public static Motion sample(Table table, float[] amplitudes, SwellShore.Shore shore,
                    double x, double z, double seconds) {
        // Returning the shared STILL lets atPoint detect it by identity.
        if (shore.taper() <= 0 || shore.exposure() <= 0) return Motion.STILL;
        double dx = 0, dz = 0, dy = 0;
        double ddx = 0, ddz = 0, u = 0, v = 0, steepness = 0, live = 0;
        for (int i = 0; i < WAVES; i++) {
            double a = amplitudes[i] * shore(table, i, shore);
            if (a <= 0) continue;
            double p = table.phase(i, x, z, seconds);
            double sin = Math.sin(p), cos = Math.cos(p);
            double ux = table.kx[i] / table.k[i], uz = table.kz[i] / table.k[i];
            dx += a * ux * cos;
            dz += a * uz * cos;
            dy += a * sin;
            ddx += a * table.kx[i] * cos;
            ddz += a * table.kz[i] * cos;
            // Horizontal orbital velocity along the wave's direction.
            u += a * table.omega[i] * ux * sin;
            v += a * table.omega[i] * uz * sin;
            steepness += table.k[i] * a;
            live += a;
        }
        // Scale the horizontal displacement so the summed steepness stays within MAX_STEEPNESS.
        double safety = Math.min(1, MAX_STEEPNESS / Math.max(steepness, 1e-4));
        return new Motion(safety * dx, dy, safety * dz, ddx, ddz, u, v,
                        live > 0 ? dy / live : 0);
    }

    /** Samples once, then again at the point shifted back by the first horizontal displacement. */
    public static Motion atPoint(Table table, float[] amplitudes, SwellShore.Shore shore,
                    double x, double z, double seconds) {
        var first = sample(table, amplitudes, shore, x, z, seconds);
        if (first == Motion.STILL) return first;
        // The second pass samples where the displaced water came from, a one-step inverse of the
        // horizontal displacement.
        return sample(table, amplitudes, shore, x - first.dx(), z - first.dz(), seconds);
    }

    /** The largest possible height: every amplitude added up. */
    public static double maxHeight(float[] amplitudes) {
        double sum = 0;
        for (float a : amplitudes) sum += a;
        return sum;
    }

    /**
     * Write the per-wave batch, anchored near the column so world coordinates never need high float
     * precision. For each wave: the wavevector, the phase about the anchor, and the wavelength.
     */
    public static void write(ByteBuffer out, Table table, double anchorX, double anchorZ,
                    double seconds) {
        for (int i = 0; i < WAVES; i++) {
            // Each wave writes 16 bytes, 512 in all, so the buffer must have that much room left.
            out.putFloat((float) table.kx[i]).putFloat((float) table.kz[i])
                            .putFloat((float) table.phase(i, anchorX, anchorZ, seconds))
                            .putFloat((float) table.length[i]);
        }
    }
}
