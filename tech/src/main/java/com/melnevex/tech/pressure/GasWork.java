package com.melnevex.tech.pressure;

import com.melnevex.core.energy.EnergyScale;
import com.melnevex.core.environment.Physics;

/**
 * What real compressed gas costs: the shared arithmetic for filling,
 * boosting, drawing from and moving gas between vessels.
 *
 * <p>Gas pressure is measured in atmospheres and gas amounts in litres. Real
 * joules are turned into game joules through {@link EnergyScale} and an
 * efficiency.
 */
public final class GasWork {

    private GasWork() {
    }

    /** One atmosphere–litre in joules. */
    public static final double J_PER_ATM_L = 101.325;

    /** Game joules per real joule. */
    public static final double GAME_PER_REAL = 0.001;

    /** Helium's share of air. */
    public static final double AIR_HELIUM = 5.24e-6;

    /**
     * What a fill costs: raising a vessel of {@code volumeL} from
     * {@code fromAtm} to {@code toAtm} with gas arriving at
     * {@code intakeAtm}. The cost is the difference between the
     * {@link #held held} work at the two pressures; infinite when there is no
     * intake pressure.
     */
    public static double fillRealJ(double volumeL, double fromAtm, double toAtm, double intakeAtm) {
        // A fill that does not raise the pressure, or an empty vessel, costs nothing; this also
        // keeps the intake check below from reporting infinity for a no-op.
        if (toAtm <= fromAtm || volumeL <= 0) {
            return 0;
        }
        // Written as a negated test so a NaN intake also counts as no pressure.
        if (!(intakeAtm > 0)) {
            return Double.POSITIVE_INFINITY;
        }
        // The difference can dip just below zero through rounding when the two pressures are
        // close, so it is floored.
        return Math.max(0, held(volumeL, toAtm, intakeAtm) - held(volumeL, fromAtm, intakeAtm));
    }

    /**
     * Compression work from the intake pressure up to {@code atm}, less the
     * (p − p₀)·V the intake itself pushes in; zero at or below the intake.
     */
    private static double held(double volumeL, double atm, double intakeAtm) {
        if (atm <= intakeAtm) {
            return 0;
        }
        // Litres to cubic metres, and below that atmospheres to pascals at 101325 Pa each, so the
        // result is in joules.
        double m3 = volumeL / 1000.0;
        return Physics.compressionWorkJ(atm, m3, intakeAtm)
                - (atm - intakeAtm) * m3 * 101325.0;
    }

    /**
     * What it costs to lift {@code surfaceL} litres of gas from
     * {@code fromAtm} to {@code toAtm}; nothing when the target is not
     * higher, infinite when the source has no pressure.
     */
    public static double boostRealJ(double surfaceL, double fromAtm, double toAtm) {
        if (surfaceL <= 0) {
            return 0;
        }
        if (!(fromAtm > 0)) {
            return Double.POSITIVE_INFINITY;
        }
        if (toAtm <= fromAtm) {
            return 0;
        }
        // The gas is costed at its volume once compressed: 1000 surface litres lifted to 10 atm
        // occupy 100 L, 0.1 m³.
        return Physics.compressionWorkJ(toAtm, surfaceL / 1000.0 / toAtm, fromAtm);
    }

    /**
     * Work handed back per litre drawn at fraction {@code share}:
     * {@link #J_PER_ATM_L}·ln(1/share). Zero outside the open range (0, 1).
     */
    public static double extractRealJPerL(double share) {
        // For share 0.5 this is 101.325·ln 2 ≈ 70.2 J per litre.
        return share <= 0 || share >= 1 ? 0 : J_PER_ATM_L * Math.log(1.0 / share);
    }

    /**
     * The mixing work per litre of a two-gas air with the given oxygen share:
     * −{@link #J_PER_ATM_L}·(x ln x + (1 − x) ln(1 − x)), with the share kept
     * just inside (0, 1).
     */
    public static double splitAirRealJPerL(double oxygenShare) {
        // Clamping keeps ln from meeting zero; at share 0 or 1 the result is about 2e-6 J instead
        // of NaN.
        double x = Math.clamp(oxygenShare, 1e-9, 1 - 1e-9);
        return -J_PER_ATM_L * (x * Math.log(x) + (1 - x) * Math.log(1 - x));
    }

    /**
     * Pump work for gas at one pressure, {@code volumeM3} of it from
     * {@code insideAtm} to {@code outsideAtm}. Pushing against more pressure
     * costs the difference times the volume; pushing downhill costs nothing.
     */
    public static double pumpRealJ(double volumeM3, double insideAtm, double outsideAtm) {
        if (outsideAtm <= insideAtm || volumeM3 <= 0) {
            return 0;
        }
        return (outsideAtm - insideAtm) * 101325.0 * volumeM3;
    }

    /**
     * Pump work for a fluid whose density and transported potential are
     * supplied; infinite for invalid or overflowing input.
     *
     * @param densityKgM3        density in kg/m³
     * @param potentialJPerKg    transported potential in J/kg
     */
    public static double pumpRealJ(double volumeM3, double insideAtm, double outletAtm,
                                   double densityKgM3, double potentialJPerKg) {
        if (volumeM3 <= 0) {
            return 0;
        }
        if (!Double.isFinite(volumeM3) || !Double.isFinite(insideAtm) || insideAtm < 0
                || !Double.isFinite(outletAtm) || outletAtm < 0
                || !Double.isFinite(densityKgM3) || densityKgM3 < 0
                || !Double.isFinite(potentialJPerKg)) {
            return Double.POSITIVE_INFINITY;
        }
        // Pressure term in pascals plus density times potential, both in J/m³; a negative sum,
        // fluid helped along, is floored to zero below.
        double perM3 = (outletAtm - insideAtm) * 101325.0
                + densityKgM3 * potentialJPerKg;
        // Two huge finite terms can still sum to infinity or NaN.
        if (!Double.isFinite(perM3)) {
            return Double.POSITIVE_INFINITY;
        }
        double work = Math.max(0, perM3) * volumeM3;
        return Double.isFinite(work) ? work : Double.POSITIVE_INFINITY;
    }

    /**
     * Real joules in game energy, divided by the efficiency (kept within
     * [1e-6, 1]).
     */
    public static double gameJ(double realJ, double efficiency) {
        // An efficiency of 0 or below would divide by zero or flip the sign, so it is held at 1e-6
        // at least.
        return EnergyScale.game(realJ) / Math.clamp(efficiency, 1e-6, 1.0);
    }

    /**
     * How far a vessel fills: the highest pressure up to {@code toAtm} whose
     * {@link #fillRealJ fill cost} in game joules stays within
     * {@code gameJ}, found by bisection. Returns {@code fromAtm} when there is
     * nothing to fill or no intake pressure.
     */
    public static double fillReach(double volumeL, double fromAtm, double toAtm,
                                   double intakeAtm, double gameJ, double efficiency) {
        if (toAtm <= fromAtm || volumeL <= 0 || !(intakeAtm > 0)) {
            return fromAtm;
        }
        // Checking the full fill first skips the search when the budget already reaches the
        // target.
        if (gameJ(fillRealJ(volumeL, fromAtm, toAtm, intakeAtm), efficiency) <= gameJ) {
            return toAtm;
        }
        double lo = fromAtm;
        double hi = toAtm;
        // Bisection relies on the fill cost rising with the target pressure; 60 halvings of any
        // realistic span fall below the 1e-7 atm tolerance.
        for (int i = 0; i < 60 && hi - lo > 1e-7; i++) {
            double mid = (lo + hi) / 2;
            if (gameJ(fillRealJ(volumeL, fromAtm, mid, intakeAtm), efficiency) <= gameJ) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // Returns the low end, so the fill returned never costs more than the budget.
        return lo;
    }

    /**
     * Work to move {@code surfaceL} litres from a source vessel into another,
     * by midpoint quadrature: the transfer is split into equal steps, each
     * boosted between the pressures the two vessels have at that point.
     */
    public static double transferRealJ(double surfaceL,
                                       double sourceL, double sourceAtm,
                                       double vesselL, double vesselAtm) {
        if (surfaceL <= 0) {
            return 0;
        }
        if (!(sourceAtm > 0)) {
            return Double.POSITIVE_INFINITY;
        }
        // Sixteen midpoint steps; for example 160 L moves in 10 L steps, the first costed at 5 L
        // moved.
        final int steps = 16;
        double dl = surfaceL / steps;
        double total = 0;
        for (int i = 0; i < steps; i++) {
            double moved = (i + 0.5) * dl;
            // Pressure falls by litres moved over vessel volume; the 1e-9 floor keeps a zero
            // volume from dividing by zero.
            double from = sourceAtm - moved / Math.max(1e-9, sourceL);
            double to = vesselAtm + moved / Math.max(1e-9, vesselL);
            // Floored above zero, since a source drawn below empty would make the boost infinite.
            total += boostRealJ(dl, Math.max(1e-6, from), to);
        }
        return total;
    }

    /**
     * Work to move {@code surfaceL} litres between two fixed-volume vessels.
     *
     * <p>The part that flows on its own until both pressures are equal costs
     * nothing; the rest is costed in closed form from the equalized
     * pressures. Infinite for invalid input or more gas than the source
     * holds.
     */
    public static double physicalTransferRealJ(double surfaceL,
                                               double sourceL, double sourceAtm,
                                               double vesselL, double vesselAtm) {
        if (surfaceL <= 0) {
            return 0;
        }
        if (!Double.isFinite(surfaceL) || !Double.isFinite(sourceL) || sourceL <= 0
                || !Double.isFinite(sourceAtm) || sourceAtm <= 0
                || !Double.isFinite(vesselL) || vesselL <= 0
                || !Double.isFinite(vesselAtm) || vesselAtm < 0
                || surfaceL > sourceL * sourceAtm) {
            return Double.POSITIVE_INFINITY;
        }
        // Litres that pass on their own before both pressures meet: with 10 L at 5 atm and 10 L at
        // 1 atm, 4/(0.2) = 20 L flow free and both end at 3 atm.
        double equalization = Math.max(0,
                (sourceAtm - vesselAtm) / (1 / sourceL + 1 / vesselL));
        if (surfaceL <= equalization) {
            return 0;
        }
        double source = sourceAtm - equalization / sourceL;
        double destination = vesselAtm + equalization / vesselL;
        double amount = surfaceL - equalization;
        double up = amount / vesselL / destination;
        // Capped at 1 so the source's log term never sees a share above its whole contents.
        double down = Math.min(1, amount / sourceL / source);
        // An exact match skips the logs, which would be NaN if both were zero.
        double initialLog = destination == source
                ? 0
                : Math.log(destination) - Math.log(source);
        double integral = amount * initialLog
                + vesselL * destination * integratedLog(up, true)
                + sourceL * source * integratedLog(down, false);
        double work = Math.max(0, integral) * J_PER_ATM_L;
        return Double.isFinite(work) ? work : Double.POSITIVE_INFINITY;
    }

    /**
     * (1 + x)·ln(1 + x) − x when increasing, x + (1 − x)·ln(1 − x) otherwise;
     * a short series for tiny x.
     */
    private static double integratedLog(double x, boolean increase) {
        // Exact endpoints; at x = 1 the decreasing form is 1 + 0·ln 0, so 1 is returned directly
        // rather than as NaN.
        if (x == 0) {
            return 0;
        }
        if (!increase && x == 1) {
            return 1;
        }
        // Below 1e-4 the closed form cancels badly, so the series Σ xⁿ/(n(n−1)) is used, with odd
        // terms negated in the increasing case.
        if (x < 1.0e-4) {
            double power = x * x;
            double sum = 0;
            for (int n = 2; n <= 8; n++) {
                sum += (increase && (n & 1) == 1 ? -power : power)
                        / (n * (n - 1));
                power *= x;
            }
            return sum;
        }
        return increase
                ? (1 + x) * Math.log1p(x) - x
                : x + (1 - x) * Math.log1p(-x);
    }
}
