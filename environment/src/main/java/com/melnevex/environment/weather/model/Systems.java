/*
 * Generates pressure systems as a pure function of seed, slot and generation, so any clock can be
 * answered without stored history. The slot count follows planet area, each slot has a seeded
 * period and phase, and a clock's generation picks the system the slot holds. make draws every
 * property from one stream in fixed order, so changing the number or order of draws changes every
 * system for the same seed.
 */
package com.melnevex.environment.weather.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The seeded procession of surface pressure systems. A fixed number of slots each live through
 * generations of one system followed by a quiet gap; everything about a generation follows
 * from the seed, the slot and the generation number, so any clock can be asked directly.
 */
public final class Systems {
    /** Blocks of planet area per slot. */
    private static final double AREA_PER_SLOT = 2048.0 * 2048.0;
    private static final int MIN_SLOTS = 2;
    private static final int MAX_SLOTS = 24;

    private final long seed;
    private final Winds winds;
    private final double warmth;
    private final int slots;
    private final long[] period;
    private final long[] phase;
    /**
     * Scratch for the steering vector, shared by every make call on this instance.
     */
    private final double[] tmp = new double[2];

    /**
     * @param warmth the climate's warmth, 0 for a frozen world up to 1 for a hot one; scales the
     *               thunder the systems' fronts raise
     */
    public Systems(long seed, Winds winds, double warmth) {
        this.seed = seed;
        this.winds = winds;
        this.warmth = Periodic.unit(warmth);
        // For example an 8192 x 8192 world gives 67108864 / 4194304 = 16 slots; tiny worlds still
        // get 2 and huge ones at most 24.
        this.slots = (int) Math.clamp(Math.round((double) winds.width() * winds.depth() / AREA_PER_SLOT),
                MIN_SLOTS, MAX_SLOTS);
        this.period = new long[slots];
        this.phase = new long[slots];
        for (int s = 0; s < slots; s++) {
            // Period lies in [48000, 96000) ticks and phase in [0, period).
            period[s] = 48_000 + (long) (48_000 * Seeded.unit(Seeded.hash(seed, 301, s)));
            phase[s] = (long) (period[s] * Seeded.unit(Seeded.hash(seed, 302, s)));
        }
    }

    private long generation(int s, long clock) {
        // floorDiv keeps negative clocks in the correct generation instead of rounding toward
        // zero.
        return Math.floorDiv(clock + phase[s], period[s]);
    }

    /** The systems alive at a clock. */
    public List<WeatherSystem> at(long clock) {
        List<WeatherSystem> out = new ArrayList<>(slots);
        for (int s = 0; s < slots; s++) {
            WeatherSystem system = make(s, generation(s, clock));
            if (system.strength(clock) > 0) out.add(system);
        }
        return out;
    }

    /** Changes whenever a system is born or dies. */
    public long version(long clock) {
        long[] parts = new long[slots];
        for (int s = 0; s < slots; s++) {
            long g = generation(s, clock);
            WeatherSystem system = make(s, g);
            boolean alive = clock - system.birth() < system.life();
            // Encodes both generation and alive flag, so the hash changes at each generation
            // boundary and again when a system's life ends.
            parts[s] = g * 2 + (alive ? 1 : 0);
        }
        return Seeded.hash(parts);
    }

    private WeatherSystem make(int s, long g) {
        // Inverts generation: every clock of generation g lies in [birth, birth + period).
        long birth = g * period[s] - phase[s];
        Seeded.Stream r = new Seeded.Stream(Seeded.hash(seed, 304, s, g));
        // Life is 70 to 90 percent of the period, leaving a quiet gap; with period 60000 and
        // factor 0.8 the system lives 48000 ticks and the slot stays empty for 12000.
        int life = (int) (period[s] * r.range(0.7, 0.9));
        double roll = r.next();
        // The roll gives LOW with chance 0.5, HIGH 0.3 and WAVE 0.2.
        SystemKind kind = roll < 0.5 ? SystemKind.LOW : roll < 0.8 ? SystemKind.HIGH : SystemKind.WAVE;
        boolean north = r.next() < 0.5;
        double z0;
        if (winds.belts()) {
            // Lows ride the westerlies, highs sit in the subtropics, waves run with the trades.
            double f = switch (kind) {
                case LOW -> r.range(0.4, 0.75);
                case HIGH -> r.range(0.2, 0.45);
                case WAVE -> r.range(0.03, 0.3);
            };
            z0 = winds.row(f, north);
        } else {
            z0 = r.range(0, winds.depth());
            // Without belts the hemisphere follows the chosen row, overwriting the earlier
            // hemisphere draw.
            north = winds.north(z0);
        }
        double x0 = r.range(0, winds.width());
        winds.steering(z0, birth, tmp);
        double pace = r.range(0.8, 1.2);
        double vx = tmp[0] * pace, vz = tmp[1] * pace;
        double radius, depth, frontal, zShift = 0;
        switch (kind) {
            case LOW -> {
                radius = r.range(350, 700);
                depth = -r.range(0.015, 0.04);
                frontal = r.range(0.6, 1.0);
                // Lows wander poleward as they age.
                zShift = (north ? -1 : 1) * r.range(0.03, 0.1) * winds.depth();
            }
            case HIGH -> {
                radius = r.range(500, 900);
                depth = r.range(0.01, 0.025);
                frontal = 0;
            }
            default -> {
                radius = r.range(250, 450);
                depth = -r.range(0.005, 0.012);
                frontal = r.range(0.4, 0.8);
            }
        }
        // Scales the climate warmth by a factor in [0.6, 1.2) and clamps to 1, so hot climates can
        // saturate.
        double systemWarmth = Periodic.unit(warmth * r.range(0.6, 1.2));
        return new WeatherSystem(s, birth, life, kind, x0, z0, vx, vz, zShift, radius, depth, north,
                frontal, systemWarmth);
    }
}
