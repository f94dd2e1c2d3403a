package com.melnevex.environment.dive;

import com.melnevex.environment.body.Mode;
import com.melnevex.environment.body.Tissues;

/**
 * The paced planner behind the dive computer. The bare ceiling is not a usable recipe, so the computer works in whole stops
 * (0, 3, 6 … m): stop depth is the ceiling rounded up to the next 3 m, the no-stop time counts the time left at the current
 * depth before a stop is owed (capped at {@link #MAX_S}), and the time to surface walks the stop ladder up at
 * {@link #ASCENT_MPS}, holding at any owed stop until it clears.
 */
public final class DiveComputer {

    /** Spacing of the stop ladder (m). */
    public static final double STOP_STEP_M = 3.0;
    /** Planned ascent rate (m/s). */
    public static final double ASCENT_MPS = 3.0;
    public static final double FAST_ASCENT_MPS = 6.0;
    /** Hold time at a stop before re-checking (s). */
    static final double STOP_STEP_S = 5.0;
    /** No-stop probe resolution (s). */
    static final double NDL_STEP_S = 10.0;
    /** Horizon for planning math. */
    public static final int MAX_S = 99 * 60;

    public record Plan(double ceilingM, double stopM, int noStopS, int toSurfaceS, double safeAltitudeM) {}

    private DiveComputer() {}

    /** The served stop: ceiling rounded up to the next 3 m (0 when none is owed). */
    public static double stopM(double ceilingM) {
        // A ceiling at or above the surface (zero or negative depth) owes no stop.
        if (ceilingM <= 0) return 0;
        // The small epsilon keeps an exact multiple from rounding up a whole rung, so a 6.0 m
        // ceiling gives 6 m; any positive ceiling owes at least 3 m, e.g. 0.4 m gives 3 m.
        return Math.max(STOP_STEP_M, Math.ceil(ceilingM / STOP_STEP_M - 1.0e-9) * STOP_STEP_M);
    }

    public static Plan plan(Tissues tissues, Mode mode, double depthM, double surfaceAtm, double metresPerAtm, double fN2, double fHe) {
        double gfComputer = mode.gfComputer();
        double gfFloor = mode.minMarginAtm();
        double ceilingM = tissues.ceilingDepthM(gfComputer, gfFloor, surfaceAtm, metresPerAtm);
        double stopM = stopM(ceilingM);
        // The no-stop time is only probed when no stop is owed; with a stop it is 0 and the
        // readout shows the stop instead.
        int noStopS = stopM > 0 ? 0 : noStopSeconds(tissues, mode, Math.max(0, depthM), surfaceAtm, metresPerAtm, fN2, fHe);
        int toSurfaceS = toSurfaceSeconds(tissues, mode, Math.max(0, depthM), surfaceAtm, metresPerAtm, fN2, fHe);
        return new Plan(ceilingM, stopM, noStopS, toSurfaceS, tissues.safeAltitudeM(gfComputer, gfFloor));
    }

    /** Deco ceiling depth (m; 0 = free of deco). */
    public static double ceilingM(Tissues tissues, Mode mode, double surfaceAtm, double metresPerAtm) {
        return tissues.ceilingDepthM(mode.gfComputer(), mode.minMarginAtm(), surfaceAtm, metresPerAtm);
    }

    static boolean free(Tissues tissues, Mode mode, double surfaceAtm) {
        // The epsilon lets a ceiling that equals the surface pressure count as free.
        return tissues.ceilingAtm(mode.gfComputer(), mode.minMarginAtm()) <= surfaceAtm + 1.0e-9;
    }

    /**
     * The no-stop time: seconds you may stay at {@code depthM} before the ascent needs a deco stop.
     * Capped at the horizon {@link #MAX_S}.
     */
    public static int noStopSeconds(Tissues tissues, Mode mode, double depthM, double surfaceAtm, double metresPerAtm, double fN2, double fHe) {
        // Already owing a stop means no time is left.
        if (!free(tissues, mode, surfaceAtm)) return 0;
        double pModelAmb = surfaceAtm + depthM / metresPerAtm;
        Tissues sim = tissues.copy();
        // Probes in 10 s slices on a copy, so the caller's tissues are never changed.
        for (double t = 0; t < MAX_S; t += NDL_STEP_S) {
            // Keeps the state before the slice so the crossing can be searched inside it.
            Tissues prev = sim.copy();
            sim.breathe(NDL_STEP_S, pModelAmb, fN2, fHe, mode.offFactor());
            if (!free(sim, mode, surfaceAtm)) {
                // bisect the last step for the moment a stop becomes owed
                double lo = 0, hi = NDL_STEP_S;
                // Twelve halvings narrow the 10 s slice to about 2.4 ms.
                for (int i = 0; i < 12; i++) {
                    double mid = (lo + hi) / 2.0;
                    Tissues probe = prev.copy();
                    probe.breathe(mid, pModelAmb, fN2, fHe, mode.offFactor());
                    if (free(probe, mode, surfaceAtm)) lo = mid; else hi = mid;
                }
                // Floors the crossing, e.g. t = 120 and lo = 7.6 gives 127 s.
                return (int) Math.min(MAX_S, Math.floor(t + lo));
            }
        }
        return MAX_S;
    }

    /**
     * Seconds to the surface: climbs in steps of at most one stop interval at {@link #ASCENT_MPS}, breathing at the mean
     * depth of each step, and holds at an owed stop in {@link #STOP_STEP_S} slices until it clears. Capped at {@link #MAX_S}.
     */
    public static int toSurfaceSeconds(Tissues tissues, Mode mode, double depthM, double surfaceAtm, double metresPerAtm, double fN2, double fHe) {
        Tissues sim = tissues.copy();
        double d = Math.max(0, depthM);
        double t = 0;
        // The time check stops the loop even when a stop never clears.
        while (d > 1.0e-6 && t < MAX_S) {
            double stopM = stopM(ceilingM(sim, mode, surfaceAtm, metresPerAtm));
            // At or below the owed stop nothing may be climbed, so the loop holds 5 s at this
            // depth and asks again.
            if (stopM >= d - 1.0e-6) {
                // at or below the owed stop: hold and re-check
                sim.breathe(STOP_STEP_S, surfaceAtm + d / metresPerAtm, fN2, fHe, mode.offFactor());
                t += STOP_STEP_S;
                continue;
            }
            // climb to the next ladder rung above, but not past the owed stop
            stopM = Math.max(stopM, Math.floor((d - 1.0e-6) / STOP_STEP_M) * STOP_STEP_M);
            // Never climbs more than one 3 m interval, so the ceiling is re-read at each rung.
            double climbM = Math.min(d - stopM, STOP_STEP_M);
            double climbS = climbM / ASCENT_MPS;
            // Breathes at the mid-depth of the climb; 3 m at 3 m/s takes 1 s.
            sim.breathe(climbS, surfaceAtm + (d - climbM / 2.0) / metresPerAtm, fN2, fHe, mode.offFactor());
            d -= climbM;
            t += climbS;
        }
        // Rounds up so any part second counts, with the epsilon keeping an exact whole number from
        // gaining one.
        return (int) Math.min(MAX_S, Math.ceil(t - 1.0e-9));
    }
}
