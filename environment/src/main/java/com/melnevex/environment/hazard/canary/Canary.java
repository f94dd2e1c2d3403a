package com.melnevex.environment.hazard.canary;

import com.melnevex.core.environment.BadAir;
import com.melnevex.core.environment.GasMix;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * The canary in its cage. Its mood is read off two channels: the estimated
 * carboxyhaemoglobin in its blood (carbon monoxide) and the partial pressure of
 * oxygen it breathes. Whichever is worse sets the mood.
 */
public final class Canary {

    /** Uptake time scale per second of exposure, passed to the COHb step. */
    public static final double UPTAKE_MIN_PER_S = 1.85;
    /** Clearance time scale per second of exposure, passed to the COHb step. */
    public static final double CLEAR_MIN_PER_S = 5.5;

    /** Goes quiet (%COHb). */
    public static final double QUIET_PCT = 5.0;
    /** Sways on the perch (%COHb). */
    public static final double SWAYING_PCT = 15.0;
    /** Off the perch (%COHb). */
    public static final double FAINTED_PCT = 30.0;

    /**
     * Oxygen thresholds in atm of partial pressure, compared with a strict less-than, so exactly
     * 0.175 still sings; at 1 atm, 17.5% oxygen is the quiet line.
     */
    public static final double QUIET_PPO2 = 0.175;
    public static final double SWAYING_PPO2 = 0.16;
    public static final double FAINTED_PPO2 = 0.14;

    /**
     * Holds only constants and pure functions; never instantiated.
     */
    private Canary() {
    }

    /** The four moods, in order of bad news. */
    public enum Mood implements StringRepresentable {
        /**
         * Declaration order is the severity order: mood() compares ordinals, so inserting or
         * reordering constants changes which distress wins.
         */
        SINGING,
        QUIET,
        SWAYING,
        FAINTED;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Unknown or null names fall back to SINGING rather than failing, so a bad stored string
         * reads as a healthy bird.
         */
        public static Mood of(String name) {
            for (Mood m : values()) {
                if (m.getSerializedName().equals(name)) {
                    return m;
                }
            }
            return SINGING;
        }
    }

    /**
     * Advances the COHb estimate by the canary's own uptake/clearance rates.
     * Pure; the block entity and the held cage both call this.
     */
    public static double step(double cohbPct, GasMix air, double pressureAtm, double seconds) {
        // Carbon monoxide fraction times total pressure gives its partial pressure; 0.001 CO at 2
        // atm is 0.002 atm.
        double ppCo = air.carbonMonoxide() * pressureAtm;
        double pAO2 = BadAir.alveolarO2Atm(air.oxygen(), pressureAtm);
        // Both time scales grow with the step length, so a two-second step passes 3.7 and 11.0.
        double next = BadAir.cohbStep(cohbPct, ppCo, pAO2, 1.0,
            seconds * UPTAKE_MIN_PER_S, seconds * CLEAR_MIN_PER_S);
        // Snap to zero once the blood is nearly clear and there is no CO left.
        return next < 0.05 && ppCo <= 0.0 ? 0.0 : next;
    }

    /** The mood a cage in this air would settle on at equilibrium. */
    public static Mood settledMood(GasMix air, double pressureAtm) {
        // Uses the equilibrium COHb rather than stepping, so the answer ignores the bird's current
        // blood.
        double cohb = BadAir.cohbEquilibriumPct(air.carbonMonoxide() * pressureAtm,
            BadAir.alveolarO2Atm(air.oxygen(), pressureAtm));
        return mood(cohb, air.oxygen() * pressureAtm);
    }

    /** Whichever of the two distresses is the more urgent wins. */
    public static Mood mood(double cohbPct, double ppO2Atm) {
        // COHb bands use greater-or-equal: exactly 15.0% already sways.
        Mood co = cohbPct >= FAINTED_PCT ? Mood.FAINTED
            : cohbPct >= SWAYING_PCT ? Mood.SWAYING
            : cohbPct >= QUIET_PCT ? Mood.QUIET
            : Mood.SINGING;
        Mood o2 = ppO2Atm < FAINTED_PPO2 ? Mood.FAINTED
            : ppO2Atm < SWAYING_PPO2 ? Mood.SWAYING
            : ppO2Atm < QUIET_PPO2 ? Mood.QUIET
            : Mood.SINGING;
        // On a tie the CO mood is returned, which is the same mood either way.
        return co.ordinal() >= o2.ordinal() ? co : o2;
    }
}
