package com.melnevex.environment.body;

import com.melnevex.core.environment.Physics;

/**
 * <p>
 * Body temperature, breathing gas, altitude and pressure effects on the player,
 * expressed in real units.
 * </p>
 */
public final class Physiology {

    private Physiology() {}

    // -------------------------------------------------------------------------
    // Thermodynamics
    // -------------------------------------------------------------------------

    /** Normal core temperature in Celsius. */
    public static final double CORE_C = 37.0;
    /** Core temperature below which stage I hypothermia begins. */
    public static final double HYPOTHERMIA_I_C = 35.0;
    /** Core temperature below which stage II hypothermia begins. */
    public static final double HYPOTHERMIA_II_C = 32.0;
    public static final double HYPOTHERMIA_III_C = 28;
    /** Core temperature below which the body counts as chilled. */
    public static final double CHILLED_C = 36.5;
    public static final double HEAT_EXHAUSTION_C = 38.5;
    public static final double HEAT_STROKE_C = 40.0;
    /** Water temperature at which immersion neither cools nor warms the body. */
    public static final double THERMONEUTRAL_WATER_C = 33.0;
    public static final double BARE_FLOOR_C = 15.0;
    public static final double EXERTION_C = 8.0;
    public static final double COOLING_RATE = 0.1;

    // -------------------------------------------------------------------------
    // Breathing gas
    // -------------------------------------------------------------------------

    /** Alveolar water vapour pressure in atm. */
    public static final double WATER_VAPOUR_ATM = 0.0619;


    // -------------------------------------------------------------------------
    // Wind chill and wet-bulb
    // -------------------------------------------------------------------------

    /**
     * NWS/Environment Canada wind chill, in Celsius. Above 10 C or below
     * 4.8 km/h the air temperature is returned unchanged.
     *
     * @param airC calm-wind air temperature
     * @param windKmh measured wind speed
     * @return wind-chill temperature, never above the air temperature
     */
    public static double windChillC(double airC, double windKmh) {
        // The formula only holds for cool air and real wind, so outside that range the air
        // temperature is passed through.
        if (airC > 10.0 || windKmh < 4.8) return airC;
        double v = Math.pow(windKmh, 0.16);
        // The min keeps a light wind from yielding a felt temperature warmer than the air itself.
        return Math.min(airC, 13.12 + 0.6215 * airC - 11.37 * v + 0.3965 * airC * v);
    }

    /**
     * Stull approximation to wet-bulb temperature at normal pressure.
     *
     * @param t dry-bulb temperature in Celsius
     * @param rhPct relative humidity, 0..100
     * @return wet-bulb temperature in Celsius
     */
    public static double wetBulbStullC(double t, double rhPct) {
        return t * Math.atan(0.151977 * Math.sqrt(rhPct + 8.313659))
                + Math.atan(t + rhPct)
                - Math.atan(rhPct - 1.676331)
                + 0.00391838 * Math.pow(rhPct, 1.5) * Math.atan(0.023101 * rhPct)
                - 4.686035;
    }

    /** Saturation vapour pressure in kPa at temperature t in Celsius. */
    public static double saturationKpa(double t) {
        return 0.61121 * Math.exp((18.678 - t / 234.5) * (t / (257.14 + t)));
    }

    /**
     * Pressure-dependent psychrometric wet-bulb temperature. Solves
     * es(Tw) - gamma * (T - Tw) = ea by bisection, with gamma proportional to
     * the local pressure. Humidity is clamped to 1..100.
     *
     * @param t dry-bulb temperature in Celsius
     * @param rhPct relative humidity, 0..100
     * @param pressureAtm local total atmospheric pressure in atm
     * @return wet-bulb temperature in Celsius
     */
    public static double wetBulbC(double t, double rhPct, double pressureAtm) {
        // Humidity is clamped to at least 1 % so ea stays positive; otherwise the target vapour
        // pressure would be zero.
        double rh = Math.clamp(rhPct, 1, 100) / 100.0;
        double ea = rh * saturationKpa(t);
        // Pressure is floored at 0.05 atm so gamma stays positive and the bisection still has a
        // crossing near vacuum.
        double gamma = 0.000665 * Physics.atmToKpa(Math.max(0.05, pressureAtm));
        // The lower bound starts at -60 C or the dry-bulb, whichever is colder, so the root lies
        // between lo and hi for any air not colder than that.
        double lo = Math.min(t, -60.0), hi = t;
        // Fifty halvings narrow a bracket of about 100 C to well under a micro-degree, so the
        // midpoint is effectively exact.
        for (int i = 0; i < 50; i++) {
            double mid = (lo + hi) / 2.0;
            // f is increasing. Positive means too warm, so lower the upper bound.
            double f = saturationKpa(mid) - gamma * (t - mid) - ea;
            if (f > 0) hi = mid; else lo = mid;
        }
        return (lo + hi) / 2.0;
    }

    /** Effort level used to pick a wet-bulb limit. */
    public enum Activity {REST, WALK, HARD}

    /**
     * Approximate heat stress wet-bulb limits by effort, raised by heat acclimatisation.
     *
     * @param activity effort level
     * @param heatAcclim 0.0–1.0 acclimatisation; fully acclimatised goes up by +4 °C.
     * @return  cutoff wet-bulb temperature
     */
    public static double wetBulbLimitC(Activity activity, double heatAcclim) {
        double base = switch (activity) {
            case REST -> 31.0;
            case WALK -> 27.5;
            case HARD -> 25.0;
        };
        // Acclimatisation is clamped to 0..1, so the limit rises at most 4 C, for example HARD
        // goes from 25 to 29 C.
        return base + 4.0 * Math.clamp(heatAcclim, 0, 1);
    }

    /**
     * Temperature change from immersion, in Celsius per second. Water below the
     * thermoneutral temperature cools, divided by insulation; water above core
     * temperature warms while the core is still cooler than the water.
     * @param waterC water temperature in Celsius
     * @param coreC body core temperature in Celsius
     * @param insulation equipment factor, at least 1; divides the cooling rate.
     * @return temperature change per second
     */
    public static double waterRate(double waterC, double coreC, double insulation) {
        double r = 0;
        if (waterC < THERMONEUTRAL_WATER_C) {
            // Cooling grows linearly with how far the water is below 33 C; at 0 C water and
            // insulation 1 this is -0.15 C per second.
            r = -0.15 * (THERMONEUTRAL_WATER_C - waterC) / THERMONEUTRAL_WATER_C
                    / Math.max(1.0, insulation);
        }
        else if (waterC > CORE_C && coreC < waterC) {
            // The warming scale is measured from the thermoneutral point, not from core, so 40 C
            // water gives 0.15 * 7 / 33, about 0.032 C per second.
            r = 0.15 * (waterC - THERMONEUTRAL_WATER_C) / THERMONEUTRAL_WATER_C;
        }
        return r;
    }

    /**
     * Cooling from cold air, in Celsius per second, much weaker than in water.
     * @param felt wind-chill-corrected effective air temperature
     * @param surfaceC floor temperature below which cooling starts
     * @return temperature change per second
     */
    public static double coldAirRate(double felt, double surfaceC) {
        // Two thousandths of a degree per second for every degree below the surface temperature;
        // 10 C below gives -0.02 C per second.
        return felt < surfaceC ? -0.002 * (surfaceC - felt) : 0;
    }

    /**
     * Heating when wet-bulb temperature exceeds the limit, in Celsius per second.
     * @param wetBulbC measured wet-bulb temperature in Celsius
     * @param limitC cutoff wet-bulb temperature in Celsius
     * @return positive temperature change per second, or 0
     */
    public static double heatRate(double wetBulbC, double limitC) {
        return wetBulbC > limitC ? 0.02 * (wetBulbC - limitC) : 0.0;
    }

    /**
     * Rewarming rate in Celsius per second.
     * @param feltC effective air temperature in Celsius
     * @param floorC cold floor temperature in Celsius
     * @param warmth warmth from nearby sources, 0..1
     * @return a base rate of 0.05..0.15 plus up to 0.25 from warmth
     */
    public static double rewarmRate(double feltC, double floorC, double warmth) {
        // The base rises 0.01 per degree the air is above the floor temperature, held between 0.05
        // and 0.15, so 5 C above gives 0.10.
        double base = Math.clamp(
                0.05 + 0.01 * (feltC - floorC), 0.05, 0.15);
        return base + 0.25 * Math.clamp(warmth, 0, 1);
    }

    // -------------------------------------------------------------------------
    // Central nervous system oxygen exposure
    // -------------------------------------------------------------------------

    public static final double CNS_MIN_PPO2 = 0.6;
    public static final double CNS_TABLE_TOP_PPO2 = 1.6;
    public static final double DRY_REST_CNS_SHARE = 0.1;
    public static final double DRY_PPO2_CEILING = 3.0;

    /**
     * NOAA single-exposure oxygen limits, in minutes, for ppO2 in 0.1 steps
     * from 0.6 to 1.6 atm.
     */
    private static final double[] CNS_PPO2 =
            {0.6, 0.7, 0.8, 0.9, 1.0, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6};
    private static final double[] CNS_LIMIT_MIN =
            {720, 570, 450, 360, 300, 240, 210, 180, 150, 120, 45};

    /**
     * Interpolates the single-exposure oxygen limit
     * @param ppO2 partial pressure of oxygen in atm
     * @return limit in minutes; infinite below the table
     */
    public static double cnsLimitMinutes(double ppO2) {
        if (ppO2 < CNS_MIN_PPO2) return Double.POSITIVE_INFINITY;
        // At and above the table top the 45-minute limit applies, so a value past 1.6 never
        // extrapolates.
        if (ppO2 >= CNS_TABLE_TOP_PPO2) return CNS_LIMIT_MIN[CNS_LIMIT_MIN.length - 1];
        // The table must be sorted ascending in ppO2, and both arrays must have the same length.
        for (int i = 1; i < CNS_PPO2.length; i++) {
            if (ppO2 <= CNS_PPO2[i]) {
                double f = (ppO2 - CNS_PPO2[i - 1]) / (CNS_PPO2[i] - CNS_PPO2[i - 1]);
                // Linear interpolation, e.g. 1.05 atm lies halfway between 300 and 240, giving 270
                // minutes.
                return CNS_LIMIT_MIN[i - 1] + f * (CNS_LIMIT_MIN[i] - CNS_LIMIT_MIN[i - 1]);
            }
        }
        return CNS_LIMIT_MIN[CNS_LIMIT_MIN.length - 1];
    }

    /**
     * CNS percentage added by one body-exposure interval
     * @param ppO2 partial pressure of oxygen in atm
     * @param bodySeconds exposure in body seconds
     * @return CNS percentage to add; above the table a quarter percent per second
     */
    public static double cnsGain(double ppO2, double bodySeconds) {
        if (ppO2 < CNS_MIN_PPO2) return 0;
        // Above the table a fixed 0.25 % per second replaces the limit, so 1.7 atm for 60 seconds
        // adds 15 %.
        if (ppO2 > CNS_TABLE_TOP_PPO2) {
            return bodySeconds / 4.0;
        }
        // One full table limit of exposure adds exactly 100 %; at 1.0 atm, 300 minutes is 18,000
        // seconds.
        return 100.0 * bodySeconds / (cnsLimitMinutes(ppO2) * 60.0);
    }

    /**
     * Exponential CNS clearance over body time (5,400-second half-life).
     * @param cnsPct current CNS percentage
     * @param bodySeconds elapsed body seconds
     * @return CNS percentage after decay
     */
    public static double cnsDecay(double cnsPct, double bodySeconds) {
        // After 5,400 seconds half remains and after 10,800 seconds a quarter.
        return cnsPct * Math.pow(0.5, bodySeconds / 5400.0);
    }

    // -------------------------------------------------------------------------
    // Altitude
    // -------------------------------------------------------------------------

    public static final double HYPOXIA_MILD = 0.16;
    public static final double HYPOXIA_MODERATE = 0.133;
    public static final double HYPOXIA_SEVERE = 0.09;

    /**
     * Atmospheric ppO2 at a block altitude.
     * @param altitudeM block altitude in metres
     * @return ambient ppO2 in atmospheres
     */
    public static double airPpO2(double altitudeM) {
        return Physics.ppO2Atm(Physics.airPressureAtm(altitudeM));
    }

    /**
     * The ppO2 the body perceives after acclimatisation: scaled so that the
     * acclimatised altitude feels like the mild hypoxia threshold at worst.
     *
     * @param ppO2 current environment ppO2, atm
     * @param acclimM acclimatised altitude in metres
     * @return perceived ppO2, atm
     */
    public static double feltPpO2(double ppO2, double acclimM) {
        // The reference ppO2 is capped at the mild threshold, so acclimatisation below that
        // altitude leaves the felt value unchanged.
        double own = Math.min(HYPOXIA_MILD, airPpO2(Math.max(0, acclimM)));
        // Scaling by mild/own means standing at the acclimatised altitude reads exactly the mild
        // threshold, which is stage 0.
        return ppO2 * HYPOXIA_MILD / own;
    }

    /**
     * Discrete hypoxia states. Thresholds are in ppO2 rather than height so that
     * different atmospheric pressures are handled alike.
     * @param felt perceived ppO2, in atm (from {@link #feltPpO2})
     * @return 0 (none) to 3 (severe)
     */
    public static int hypoxiaStage(double felt) {
        // The small tolerance keeps rounding in feltPpO2 from turning an exact mild reading into
        // stage 1.
        if (felt >= HYPOXIA_MILD - 1e-9) return 0;
        if (felt >= HYPOXIA_MODERATE) return 1;
        if (felt >= HYPOXIA_SEVERE) return 2;
        return 3;
    }

    /**
     * Highest altitude without hypoxia symptoms: the acclimatised altitude, or
     * the altitude where air ppO2 reaches the mild threshold, whichever is higher.
     * @param acclimM acclimatised altitude in metres
     * @return altitude in metres
     */
    public static double hypoxiaCeilingM(double acclimM) {
        // total pressure at which 20.95 % oxygen gives HYPOXIA_MILD
        return Math.max(Math.max(0, acclimM), Physics.altitudeForPressureM(0.7637231503579953));
    }

    // -------------------------------------------------------------------------
    // Survival and useful consciousness
    // -------------------------------------------------------------------------

    private static final double[] TUC_PPO2 = {0.039, 0.049, 0.062, 0.068, 0.078, 0.088, 0.105};
    private static final double[] TUC_S = {17.5, 45, 90, 165, 240, 600, 1500};

    /** 
     * Time of useful consciousness, interpolated log-linearly between table points
     * and clamped to the table ends.
     * @param ppO2 partial pressure of oxygen in atm
     * @return time of useful consciousness in seconds
     */
    public static double usefulConsciousnessS(double ppO2) {
        // Below and above the table the end times are held rather than extrapolated.
        if (ppO2 <= TUC_PPO2[0]) return TUC_S[0];
        if (ppO2 >= TUC_PPO2[TUC_PPO2.length - 1]) return TUC_S[TUC_S.length - 1];
        for (int i = 1; i < TUC_PPO2.length; i++) {
            if (ppO2 <= TUC_PPO2[i]) {
                double f = (ppO2 - TUC_PPO2[i - 1]) / (TUC_PPO2[i] - TUC_PPO2[i - 1]);
                // Interpolation runs on the logarithm of the time, since the times change by
                // nearly two orders of magnitude across the table.
                return Math.exp(Math.log(TUC_S[i - 1])
                        + f * (Math.log(TUC_S[i]) - Math.log(TUC_S[i - 1])));
            }
        }
        return TUC_S[TUC_S.length - 1];
    }

    // -------------------------------------------------------------------------
    // Inert-gas narcosis
    // -------------------------------------------------------------------------

    /**
     * Equivalent narcotic depth thresholds for the four narcosis stages, in metres.
     */
    public static final double[] NARCOSIS_END_M = {30, 50, 70, 90};

    /**
     * Equivalent narcotic depth in metres, treating helium as non-narcotic.
     * @param ambientAtm total atmospheric pressure, in atm
     * @param helium active helium fraction, 0..1
     * @return equivalent narcotic depth in metres, never negative
     */
    public static double narcoticDepthM(double ambientAtm, double helium) {
        // Only the non-helium share of the ambient pressure counts as narcotic.
        double nn2 = ambientAtm * (1 - Math.clamp(helium, 0, 1));
        // About 10.06 metres of sea water per atmosphere above one; at 4 atm with no helium this
        // is 30.18 m, stage 1.
        return Math.max(0, (nn2 - 1) * 10.06);
    }

    /** 0 at the surface, up to 4 from END 90 m. */
    public static int narcosisStage(double endM) {
        int s = 0;
        // The thresholds must stay ascending so that the count equals the stage.
        for (double t : NARCOSIS_END_M) if (endM >= t) s++;
        return s;
    }

    // -------------------------------------------------------------------------
    // High-pressure nervous syndrome
    // -------------------------------------------------------------------------

    /** Sea depths for the HPNS stages, in metres; the warning begins HPNS_WARN_M above onset. */
    public static final double HPNS_ONSET_M = 150;
    public static final double HPNS_SEVERE_M = 250;
    public static final double HPNS_WARN_M = 10;
    public static final double HULL_ONLY_M = 300;
    /* The same thresholds as ambient pressure. */
    public static final double HPNS_WARN_ATM = Physics.seaPressureAtm(140.0);
    public static final double HPNS_ONSET_ATM = Physics.seaPressureAtm(HPNS_ONSET_M);
    public static final double HPNS_SEVERE_ATM = Physics.seaPressureAtm(HPNS_SEVERE_M);
    public static final double HULL_ONLY_ATM = Physics.seaPressureAtm(HULL_ONLY_M);

    /** -1 above the warning depth, else 0 warning / 1 onset / 2 severe / 3 hull-only. **/
    public static int hpnsStage(double ambientAtm) {
        if (ambientAtm >= HULL_ONLY_ATM) return 3;
        // Severe begins strictly past the severe pressure, while the other stages include their
        // own boundary.
        if (ambientAtm > HPNS_SEVERE_ATM) return 2;
        if (ambientAtm >= HPNS_ONSET_ATM) return 1;
        if (ambientAtm >= HPNS_WARN_ATM) return 0;
        return -1;
    }
    public static double seaDepthM(double ambientAtm) { return (ambientAtm - 1) * 10.06; }

    // -------------------------------------------------------------------------
    // Wind-chill freezing
    // -------------------------------------------------------------------------

    public static final double FROSTBITE_WCT_C = -28.0;

    /**
     * Wind-chill temperatures and matching naked-skin freezing times in real
     * minutes, interpolated linearly between points.
     */
    private static final double[] FREEZE_WCT =
            {-70, -55, -48, -40, -28};
    private static final double[] FREEZE_REAL_MIN =
            {0.5, 2, 5, 10, 30};

    /**
     * Real minutes from first naked-skin exposure to freezing at a given wind-chill
     * temperature.
     * @param wct wind-chill temperature in Celsius
     * @return freezing time in real minutes; infinite above the frostbite threshold
     */
    public static double skinFreezeRealMinutes(double wct) {
        if (wct > FROSTBITE_WCT_C) return Double.POSITIVE_INFINITY;
        // Colder than the table start, the shortest time applies; the table runs ascending from
        // -70 to -28 C.
        if (wct <= FREEZE_WCT[0]) return FREEZE_REAL_MIN[0];
        for (int i = 1; i < FREEZE_WCT.length; i++) {
            if (wct <= FREEZE_WCT[i]) {
                // For example -44 C lies halfway between -48 and -40, giving 7.5 minutes.
                double f = (wct - FREEZE_WCT[i - 1]) / (FREEZE_WCT[i] - FREEZE_WCT[i - 1]);
                return FREEZE_REAL_MIN[i - 1]
                        + f * (FREEZE_REAL_MIN[i] - FREEZE_REAL_MIN[i - 1]);
            }
        }
        return FREEZE_REAL_MIN[FREEZE_REAL_MIN.length - 1];
    }

    // -------------------------------------------------------------------------
    // Acclimatisation
    // -------------------------------------------------------------------------

    public static final double AMS_ALTITUDE_M = 627;
    public static final double AMS_MARGIN_M = 135;
    public static final double AMS_DESCENT_M = 100;
    /** Altitude up to which acclimatisation gains this many metres per day. */
    public static final double ACCLIM_FAST_M = 773;
    /** Acclimatisation lost per day after a week below the acclimatised altitude. */
    public static final double ACCLIM_LOSS_M_PER_DAY = 135;
    public static final long DAY_TICKS = 24000;
    public static final long WEEK_TICKS = 168000;

    /**
     * Moves the acclimatised altitude toward the current altitude over the given
     * ticks. Below ACCLIM_FAST_M it rises by ACCLIM_FAST_M metres per day, above
     * it by perDayM per day, never past the current altitude. After a week below
     * the acclimatised altitude it falls by ACCLIM_LOSS_M_PER_DAY per day, never
     * below the current altitude.
     * @param acclimM previous acclimatised altitude in metres
     * @param altitudeM current altitude in metres
     * @param ticks ticks since the last update
     * @param perDayM metres gained per day beyond the fast window
     * @param belowTicks continuous ticks spent below the acclimatised altitude
     * @return updated acclimatised altitude in metres
     */
    public static double acclimatise(double acclimM, double altitudeM,
                                     long ticks, double perDayM, long belowTicks) {
        // Negative altitudes count as sea level for both acclimatisation and position.
        double acclim = Math.max(0, acclimM);
        double alt = Math.max(0, altitudeM);
        // One day is 24,000 ticks, so 12,000 ticks adds half of a day's rate.
        double days = ticks / (double) DAY_TICKS;
        if (alt > acclim) {
            if (acclim < ACCLIM_FAST_M) {
                double fast = acclim + ACCLIM_FAST_M * days;
                // If the fast window isn't passed, or the target lies inside it, only the fast
                // rate applies.
                if (fast <= ACCLIM_FAST_M || alt <= ACCLIM_FAST_M) {
                    return Math.min(alt, fast);
                }
                // The share of a day left over after reaching the fast ceiling continues at the
                // slower perDayM rate.
                double left = (fast - ACCLIM_FAST_M) / ACCLIM_FAST_M;
                return Math.min(alt, ACCLIM_FAST_M + perDayM * left);
            }
            return Math.min(alt, acclim + perDayM * days);
        }
        // Loss only starts once belowTicks reaches a week; a shorter stay below keeps the value.
        if (alt < acclim && belowTicks >= WEEK_TICKS) {
            return Math.max(alt, acclim - ACCLIM_LOSS_M_PER_DAY * days);
        }
        return acclim;
    }

    /**
     * Builds heat acclimatisation by 0.2 per day of exposure up to 1, and loses
     * it at the same rate down to 0 after a week away from heat.
     * @param acclim previous heat acclimatisation, 0..1
     * @param exposed whether the body was exposed to heat during these ticks
     * @param ticks ticks since the last update
     * @param awayTicks continuous ticks away from heat
     * @return updated heat acclimatisation
     */
    public static double heatAcclimatise(double acclim, boolean exposed,
                                         long ticks, long awayTicks) {
        double days = ticks / (double) DAY_TICKS;
        // Exposure always builds acclimatisation, whatever awayTicks says.
        if (exposed) return Math.min(1, acclim + 0.2 * days);
        if (awayTicks >= WEEK_TICKS) return Math.max(0, acclim - 0.2 * days);
        return acclim;
    }
}
