/*
 * Simulates one entity's physiology over time. Each call to step reads the surroundings from
 * Inputs, the rules from Mode and the species traits, then advances the slow state held in the
 * fields: core temperature, acclimatisation, inert-gas tissues, bubble load, oxygen dose, frost
 * and poisoned air. It returns a fresh Assessment, which it also keeps as last. The step first
 * fixes whether the lungs take gas and at what pressure, and every later section reads those same
 * values. afterDeath clears injuries but keeps acclimatisation, and save/load persist the slow
 * state in a compound tag while the felt gases and short clocks restart from zero.
 */
package com.melnevex.environment.body;

import com.melnevex.core.environment.BadAir;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.resist.ResistMath;
import com.mojang.serialization.MapCodec;

import net.minecraft.nbt.CompoundTag;

/**
 * Tracks an entity's physiology and turns the conditions around it into an {@link Assessment}
 * on every {@link #step}.
 */
public final class Body {
    // ── What hurts, and when ──
    public static final double HYPOTHERMIA_STRENGTH = 50;
    public static final double FROSTBITE_STRENGTH = 80;
    /** How long the skin must stay fully frozen before it is frostbite rather than frost — seconds. */
    public static final double FROSTBITE_AFTER_S = 30.0;
    /** Bubble-load boundaries for bends stages 1–4. */
    public static final double[] BENDS_LOAD = { 1.0, 3.0, 6.0, 10.0 };
    /** Ambient pressure above the surface pressure that counts as recompression. */
    public static final double RECOMPRESSION_ATM = 0.80;
    /** How many times faster residual bends clear while recompressed. */
    public static final int RECOMPRESSED_CLEARING = 20;
    /**
     * Marks "no dive for a very long time". sinceDiveS starts here, returns here on load and after
     * death, and is capped here while growing. Anything at or above 600 seconds falls outside the
     * post-dive bends window.
     */
    static final double LONG_AGO_S = 1_000_000_000.0;

    // ── Blackdamp: oxygen below this fraction with at least this much mine gas. ──
    public static final double BLACKDAMP_OXYGEN = 0.195;
    /**
     * Blackdamp needs both conditions together while respiring: an oxygen fraction strictly below
     * 0.195, and methane, CO₂, CO and H₂S fractions summing to at least 0.01.
     */
    public static final double BLACKDAMP_MINE_GAS = 0.01;
    // ── Time constants, seconds, for the felt H₂S and CO₂ to follow the air. ──
    static final double H2S_FELT_S = 5.0, CO2_FELT_S = 10.0;

    // ─── slow state ───

    double coreC = 37.0, acclimM, heatAcclim;
    /**
     * Counts consecutive ticks breathing at an oxygen altitude more than one metre below the
     * acclimatised altitude. Any other step resets it to zero, and it is passed to
     * Physiology.acclimatise.
     */
    long belowTicks;
    /** Ticks out of the heat — how fast heat acclimatisation fades. */
    long heatAwayTicks = 168_000;
    /**
     * frost is skin-freezing progress from 0 to 1. frostFullS is the seconds spent at full frost,
     * and frostbiteHearts is lasting damage from 0 to 3.
     */
    double frost, frostFullS, frostbiteHearts;
    /**
     * Counts exposure toward the onset of mountain sickness, and runs back at double rate when
     * there is no risk.
     */
    long amsTicks;
    boolean ams;
    /**
     * The highest oxygen altitude seen while sick; descending 100 m below it ends the sickness.
     */
    double amsPeakM;

    /**
     * Four nitrogen and helium compartments, indexed 0–3 by save and load. The field is final, so
     * afterDeath re-equilibrates it in place.
     */
    final Tissues tissues = new Tissues();
    /**
     * While false, the next step saturates the tissues at the current breathing pressure before
     * anything else reads them.
     */
    boolean tissuesSet;
    /**
     * Grows with supersaturation above the bends gradient factor and otherwise decays by halving.
     */
    double bubbleLoad;
    /**
     * Together with residualTicks, holds the worst bends stage reached (2 or more) for a fixed
     * time after the bubble load has fallen.
     */
    int residualStage;
    long residualTicks;
    /**
     * cnsPct is an oxygen dose capped at 300. narcosisM is the lagging narcotic depth. tucS counts
     * seconds at hypoxia stage 3 or above, toward loss of useful consciousness.
     */
    double cnsPct, narcosisM, tucS;
    /** Seconds since the last dive. */
    double sinceDiveS = LONG_AGO_S;
    /**
     * cohb is a percentage, saved as cohb_pct. h2sPpm and co2Pct are the felt levels, which trail
     * the air and are not saved.
     */
    double cohb, h2sPpm, co2Pct;

    /** Seconds spent at knockdown levels of H₂S and CO₂; not saved. */
    double h2sKnockS, co2KnockS;
    /** Seconds each bad gas has been at a named stage; not saved. */
    double coWarnS, h2sWarnS, co2WarnS;

    /**
     * Null until the first step and again after death.
     */
    Assessment last;

    long lastExertTick = Long.MIN_VALUE / 2;
    /** Where the player stood at the last sample, for the activity tier; not saved. */
    double lastX, lastZ;
    boolean hasPos;
    double exertion;
    int frostHold;

    // ─── read API ───

    public double coreC() {
        return coreC;
    }

    public double acclimatisedM() {
        return acclimM;
    }

    public double heatAcclimatisation() {
        return heatAcclim;
    }

    public double cnsPct() {
        return cnsPct;
    }

    public double bubbleLoad() {
        return bubbleLoad;
    }

    /**
     * Returns the live instance that step updates, so changes made through it affect the next
     * step.
     */
    public Tissues tissues() {
        return tissues;
    }

    public double frost() {
        return frost;
    }

    public double cohbPct() {
        return cohb;
    }

    /** The latest assessment. */
    public Assessment last() {
        // Null before the first step and after afterDeath.
        return last;
    }

    /** Advance {@code dt} real seconds with no species traits. */
    public Assessment step(Inputs in, Mode mode, double dt) {
        // Delegates with no traits, so every trait hook returns its neutral value.
        return step(in, mode, dt, BodyTraits.NONE);
    }

    /**
     * Advance {@code dt} real seconds, scaling body rates by the {@link Mode#bodyClock() body clock},
     * and apply the entity's species traits — gills, breathlessness, thin-air and pressure tolerance,
     * cold and heat tolerance, bad-air uptake.
     */
    public Assessment step(Inputs in, Mode mode, double dt, BodyTraits traits) {
        // Converts to 20-per-second game ticks, rounded. 0.05 s gives 1 tick but 0.02 s gives 0,
        // so very short steps add nothing to the tick counters while the seconds-based fields
        // still move.
        long ticks = Math.round(dt * 20.0);
        // Body-clock seconds and minutes. For example, dt 1 s with a body clock of 60 gives kin 60
        // and kinMin 1, so a per-minute core rate applies once.
        double kin = dt * mode.bodyClock();
        double kinMin = kin / 60.0;
        // Extra degrees of tolerance from thermal resistance. Later they lower the bed temperature
        // by the full amount, raise heat endurance by a quarter, and raise skin temperature by
        // half.
        double widen = ResistMath.widenDegrees(in.thermal());

        // ─── the gases the lungs can take — fixed for the whole step ───
        boolean dry = traits.breathless();
        // Breathless species never respire. Others respire when breathing, or when they have gills
        // and are immersed without breathing.
        boolean respiring = !dry && (in.breathing() || (traits.gills() && !in.breathing() && in.immersed()));
        // A gilled entity extracting from water is treated as breathing at surface pressure, so
        // its blood and tissues ignore depth; everyone else uses ambient pressure.
        double sniffAtm = !dry && traits.gills() && !in.breathing() && in.immersed()
                ? in.surfaceAtm()
                : in.ambientAtm();
        // For example, oxygen fraction 0.21 at 2 atm gives 0.42.
        double ppO2 = respiring ? in.oxygen() * sniffAtm : 0; // what the blood saturates with
        double oxygenFelt = respiring ? in.oxygen() * traits.thinAirAtm(sniffAtm) : 0;
        // Used only for the HPNS finding; narcosis below works from the sniffed pressure instead.
        double narcoticAtm = traits.pressureFeltAtm(in.ambientAtm());

        // First step: start the tissues saturated at the breathing pressure.
        if (!tissuesSet) {
            // A body that is not respiring on its first step is saturated at surface pressure.
            tissues.equilibrate(respiring ? sniffAtm : in.surfaceAtm());
            tissuesSet = true;
        }
        // Finds the altitude whose normal air would give the felt oxygen pressure, by dividing by
        // the sea-level fraction 0.2095. Felt 0.2095 gives 1 atm, roughly 0 m. The 1e-6 floor
        // keeps the argument positive. When not respiring, the previous assessment's value holds,
        // or the real altitude is used if there is none; dry bodies get 0.
        double oxyAltitudeM = dry
                ? 0
                : (respiring
                        ? Math.max(
                                0,
                                Physics.altitudeForPressureM(Math.max(1e-6, oxygenFelt) / 0.2095))
                        : (last != null ? last.oxygenAltitudeM() : Math.max(0, in.altitudeM())));

        // ── Hypoxia & altitude ──────────────────────────────────────────────
        if (oxyAltitudeM < acclimM - 1.0) belowTicks += ticks;
        else belowTicks = 0;
        acclimM = Physiology.acclimatise(acclimM, oxyAltitudeM, ticks, mode.acclimMPerDay(), belowTicks);

        // When not respiring, 0.16 is used, which is also where the hypoxia severity below is
        // zero; the stage is forced to 0 anyway.
        double feltO2 = respiring ? Physiology.feltPpO2(oxygenFelt, acclimM) : 0.16;
        int hypoxia = respiring ? Physiology.hypoxiaStage(feltO2) : 0;
        boolean tuc = false;
        // Time only accumulates at stage 3 or above. Consciousness is lost once it reaches the
        // oxygen-dependent limit scaled by the mode's factor.
        if (hypoxia >= 3) {
            tucS += dt;
            tuc = tucS >= Physiology.usefulConsciousnessS(oxygenFelt) * mode.tucFactor();
        } else {
            // Recovers four seconds per second, so 20 banked seconds clear in 5.
            tucS = Math.max(0, tucS - dt * 4); // recovery is faster than the fall
        }
        // Severity rises from 0 at felt 0.16 to 1 at 0.06; felt 0.11 gives 0.5.
        var hypoxiaF = hypoxia > 0
                ? Assessment.Finding.of(hypoxia, (0.16 - feltO2) / 0.10)
                : Assessment.Finding.NONE;

        // Acute mountain sickness.
        boolean amsRisk = respiring && oxyAltitudeM >= 627 && oxyAltitudeM - acclimM > 135;
        // Risk needs respiration, an oxygen altitude of at least 627 m, and more than 135 m above
        // the acclimatised altitude. Once sick, losing the risk or dropping 100 m below the peak
        // clears it: a 2000 m peak clears at 1900 m.
        if (ams) {
            amsPeakM = Math.max(amsPeakM, oxyAltitudeM);
            if (!amsRisk || oxyAltitudeM <= amsPeakM - 100) {
                ams = false;
                amsTicks = 0;
            }
        } else if (amsRisk) {
            amsTicks += ticks;
            if (amsTicks >= mode.amsOnsetTicks()) {
                ams = true;
                amsPeakM = oxyAltitudeM;
            }
        } else amsTicks = Math.max(0, amsTicks - ticks * 2);
        // While sick, severity grows 1 per 600 m of excess. For example, oxygen altitude 1000 with
        // acclimatisation 200 gives (1000−200−135)/600 ≈ 1.11. Before onset, stage 0 shows
        // progress toward the onset time.
        var amsF = ams
                ? Assessment.Finding.of(1, (oxyAltitudeM - acclimM - 135) / 600.0)
                : amsTicks > 0
                        ? Assessment.Finding.of(0, amsTicks / (double) mode.amsOnsetTicks())
                        : Assessment.Finding.NONE;

        // ── Narcosis & oxygen toxicity ───────────────────────────────────────
        double ambN2 = dry ? 0.0
                : Physiology.narcoticDepthM(traits.pressureFeltAtm(sniffAtm), respiring ? in.helium() : 0.0);
        // Exponential lag with a 5 s time constant: a 1 s step closes 1−e^−0.2, about 18 %, of the
        // gap.
        narcosisM += (ambN2 - narcosisM) * (1 - Math.exp(-dt / 5.0));
        // The lag never reaches zero by itself, so it snaps to 0 once the target is gone and the
        // value is under half a metre.
        if (ambN2 == 0 && narcosisM < 0.5) narcosisM = 0;
        int narcosis = Physiology.narcosisStage(narcosisM);
        // Severity runs from 0 at 30 m to 1 at 110 m.
        var narcosisF = narcosis > 0
                ? Assessment.Finding.of(narcosis, (narcosisM - 30.0) / 80.0)
                : Assessment.Finding.NONE;

        double ppO2i = respiring ? in.oxygen() * traits.pressureFeltAtm(sniffAtm) : 0;
        // Out of water and not working hard, oxygen up to 3 atm counts at a tenth, capped at 1.6 atm.
        boolean cnsDry = !in.immersed() && in.activity() != Physiology.Activity.HARD;
        // A dry dose at rest or walking, up to 3 atm, gains a tenth of the rate for min(ppO2,
        // 1.6). For example, 2.5 atm counts as a tenth of 1.6, while 3.1 atm or any immersion
        // counts in full.
        boolean cnsDryDose = cnsDry && ppO2i <= 3.0;
        double gain = cnsDryDose
                ? 0.1 * Physiology.cnsGain(Math.min(ppO2i, 1.6), kin)
                : Physiology.cnsGain(ppO2i, kin);
        // The dose builds only at 0.6 atm or above and is capped at 300; below that it decays, and
        // under 0.05 it snaps to zero.
        if (ppO2i >= 0.6) cnsPct = Math.min(300.0, cnsPct + gain);
        else cnsPct = Physiology.cnsDecay(cnsPct, kin);
        if (cnsPct < 0.05) cnsPct = 0;
        boolean cnsPastTunnel = !cnsDryDose && ppO2i > 1.6;
        boolean cnsPastRisk = !cnsDryDose && ppO2i >= 1.4;
        // Stage 3 at 100 %. Stage 2 at 80 % or above 1.6 atm outside a dry dose. Stage 1 at 50 %.
        // Stage 0 at 10 % or 1.4 atm. Otherwise there is no finding. For example, 20 % while
        // immersed at 1.7 atm gives stage 2.
        int cnsStage = cnsPct >= 100
                ? 3
                : cnsPct >= 80 || cnsPastTunnel
                        ? 2
                        : cnsPct >= 50 ? 1 : cnsPct >= 10 || cnsPastRisk ? 0 : -1;
        // Outside realistic mode a dry dose never reaches convulsions.
        if (!mode.realistic() && cnsDryDose) cnsStage = Math.min(cnsStage, 2);
        var cnsF = cnsStage >= 0 ? Assessment.Finding.of(cnsStage, cnsPct / 100.0) : Assessment.Finding.NONE;

        // ── Decompression ────────────────────────────────────────────────────
        if (in.diving()) sinceDiveS = 0;
        else sinceDiveS = Math.min(LONG_AGO_S, sinceDiveS + dt);
        // Never live for breathless species. When the mode limits bends to diving, they are live
        // only while diving or within 600 s after.
        boolean bendsLive = !dry && (!mode.bendsOnlyDiving() || in.diving() || sinceDiveS < 600);
        double minMargin = mode.minMarginAtm();
        if (respiring) {
            // Nitrogen is whatever is left after oxygen and helium, floored at zero: O₂ 0.32 with
            // no helium gives 0.68. It loads at the sniffed pressure.
            tissues.breathe(dt, sniffAtm, Math.max(0, 1.0 - in.oxygen() - in.helium()), in.helium(), mode.offFactor());
        }
        double gfPct = 0, oTolAtm = Double.NEGATIVE_INFINITY;
        // oTolAtm keeps the largest compartment supersaturation, and gfPct sums each excess over
        // gfBends. For example, with gfBends 0.8 and values 1.0, 0.7, 0.9 and 0.5, gfPct is
        // 0.2+0.1 = 0.3.
        for (int c = 0; c < 4; c++) {
            double g = tissues.supersaturation(c, in.ambientAtm(), minMargin);
            oTolAtm = Math.max(oTolAtm, g);
            gfPct += Math.max(0, g - mode.gfBends());
        }
        if (gfPct > 0 && bendsLive) bubbleLoad += gfPct * dt;
        else {
            // Breathing high oxygen clears bubbles three times faster.
            double clearTau = mode.bubbleTauS() / (respiring && ppO2 >= 0.9 ? 3 : 1);
            // Halves every clearTau seconds: with bubbleTauS 60 and dt 60 it halves, and breathing
            // ppO2 ≥ 0.9 makes the time constant 20, giving an eighth.
            bubbleLoad *= Math.pow(2.0, -dt / clearTau);
            if (bubbleLoad < 0.01) bubbleLoad = 0;
        }
        int bends = 0;
        // Counts the thresholds reached, so a load of 4.0 passes 1 and 3 and gives stage 2.
        for (double b : BENDS_LOAD) if (bubbleLoad >= b) bends++;
        // A stage of 2 or more that is no lower than the held stage refreshes the hold. In
        // realistic mode that is 72 000 ticks (an hour) for stage 3+ and 24 000 for stage 2;
        // otherwise it is 600 ticks.
        if (bends >= 2 && bends >= residualStage) {
            residualStage = bends;
            residualTicks = mode.realistic() ? (bends >= 3 ? 20 * 3600 : 20 * 1200) : 600;
        } else if (residualTicks > 0) {
            // Recompression while breathing clears the residual faster.
            boolean relieved = respiring && in.ambientAtm() >= in.surfaceAtm() + RECOMPRESSION_ATM;
            // Recompression at least 0.8 atm above surface pressure clears 20 ticks per tick, so
            // 24 000 ticks clear in 1200 ticks (60 s).
            residualTicks -= relieved ? RECOMPRESSED_CLEARING * ticks : ticks;
            if (residualTicks <= 0) {
                residualTicks = 0;
                residualStage = 0;
            }
        }
        int bendsStage = Math.max(bends, residualStage);
        double mPerAtm = in.metresPerAtm();
        double ceilM =
                tissues.ceilingDepthM(mode.gfComputer(), minMargin, in.surfaceAtm(), mPerAtm);
        // Set when the tissue ceiling is more than 0.001 atm above surface pressure, meaning a
        // direct ascent is not allowed.
        boolean atCeiling = bendsLive
                && tissues.ceilingAtm(mode.gfComputer(), minMargin) > in.surfaceAtm() + 0.001;
        // Severity is bubbleLoad/10 for bends. For the stage-0 ceiling warning it is the worst
        // supersaturation over gfBends.
        var decoF = bendsStage > 0
                ? Assessment.Finding.of(bendsStage, bubbleLoad / BENDS_LOAD[3])
                : atCeiling
                        ? Assessment.Finding.of(0, oTolAtm / mode.gfBends())
                        : Assessment.Finding.NONE;
        // Highest altitude the tissues allow at the computer's gradient factor.
        double stepTargetM = bendsLive ? tissues.safeAltitudeM(mode.gfComputer(), minMargin) : Double.POSITIVE_INFINITY;

        // Severity runs from 0 at the warning pressure to 1 at the hull-only pressure.
        var hpnsF = Physiology.hpnsStage(narcoticAtm) >= 0
                ? Assessment.Finding.of(
                        Physiology.hpnsStage(narcoticAtm),
                        (narcoticAtm - Physiology.HPNS_WARN_ATM)
                                / (Physiology.HULL_ONLY_ATM - Physiology.HPNS_WARN_ATM))
                : Assessment.Finding.NONE;

        // ── Thermal ──────────────────────────────────────────────────────────
        double tBed =
                15.0 - Math.max(0, in.floorShiftC()) - widen - traits.coldC();
        // The bed temperature above starts at 15 °C and is lowered by a positive floor shift, by
        // widen and by cold tolerance. The felt temperature is wind chill plus 0, 2 or 8 °C for
        // activity, minus 4 °C when wet.
        double chill = Physiology.windChillC(in.airC(), in.windKmh());
        double tFelt = chill;
        tFelt += switch (in.activity()) {
                    case REST -> 0;
                    case WALK -> 2;
                    case HARD -> 8;
                };
        if (in.wet()) tFelt -= 4;
        // For example, felt 0 °C with warmth 0.5 lifts to min(25, 12.5) = 12.5 °C; warmth 1
        // reaches 25 °C. Above 25 °C, warmth does nothing.
        double cloak = Math.clamp(in.warmth(), 0, 1);
        // Warmth lifts the felt temperature toward 25 °C.
        if (tFelt < 25) tFelt = Math.min(25, tFelt + 25 * cloak);

        double wb = Physiology.wetBulbC(in.airC(), in.humidityPct(), in.ambientAtm());
        double endurance = Physiology.wetBulbLimitC(in.activity(), heatAcclim) + 0.25 * widen
                + traits.heatC();
        // Wet-bulb heat stress only counts out of water.
        boolean wbStress = !in.immersed() && wb > endurance;

        double rate;
        boolean capRate = false;
        if (in.immersed()) {
            double water = in.waterC();
            // Helium scales heat loss by 1 + its fraction, so helium 0.5 makes the loss 1.5 times.
            rate = Physiology.waterRate(water, coreC, in.insulation());
            // Helium in the breathing gas speeds heat loss.
            if (rate < 0 && respiring) rate *= 1.0 + Math.clamp(in.helium(), 0, 1);
            // Water hotter than the core gives no homing back to the set-point.
            boolean overheat = water > 37 && coreC >= water;
            // When the water neither warms nor cools the core, it drifts toward 37 at +0.05 or
            // −0.1 per minute, with the cap below stopping at 37. This is skipped in water above
            // 37 °C with the core at or above it.
            if (rate == 0 && coreC != 37 && !overheat) {
                rate = coreC < 37 ? 0.05 : -0.1;
                capRate = true;
            }
        } else {
            // In air, cold loss wins over heat gain. With neither, the core drifts down at 0.1 per
            // minute or up at the rewarm rate, and both drifts are capped at 37.
            double cold = Physiology.coldAirRate(tFelt, tBed);
            double heat = Physiology.heatRate(wb, endurance);
            if (cold < 0) rate = cold;
            else if (heat > 0) rate = heat;
            else if (coreC > 37) {
                rate = -0.1;
                capRate = true;
            } else if (coreC < 37) {
                rate = Physiology.rewarmRate(tFelt, tBed, cloak);
                capRate = true;
            } else rate = 0;
        }
        // Rates are per body-clock minute: −0.2 with kinMin 0.5 lowers the core by 0.1.
        double nextCore = coreC + rate * kinMin;
        if (capRate) {
            // Stops a drift from overshooting: 36.98 with a +0.05 step ends at 37.
            nextCore = coreC < 37 ? Math.min(nextCore, 37) : Math.max(nextCore, 37);
        }
        // Thermal resistance holds the core above a floor for each level it blocks.
        if (ResistMath.blocks(in.thermal(), 70.0)) nextCore = Math.max(nextCore, 28.0);
        if (ResistMath.blocks(in.thermal(), 60.0)) nextCore = Math.max(nextCore, 32.0);
        if (ResistMath.blocks(in.thermal(), 50.0)) nextCore = Math.max(nextCore, 35.0);
        // Clamped last, so the mode's limits override the resistance floors above.
        coreC = Math.clamp(nextCore, mode.coreMinC(), mode.coreMaxC());

        // Stage 3 below 28 °C, stage 2 below 32, stage 1 below 35, and stage 0 below 36.5.
        // Severity is (37−core)/9, so 28 °C gives 1.0.
        int hypoTherm =
                coreC < 28 ? 3 : coreC < 32 ? 2 : coreC < 35 ? 1 : coreC < 36.5 ? 0 : -1;
        var hypoF = hypoTherm >= 0
                ? Assessment.Finding.of(hypoTherm, (37 - coreC) / 9.0)
                : Assessment.Finding.NONE;
        // Severity runs from 0 at 40 °C to 1 at 42 °C.
        var strokeF = coreC >= 40 ? Assessment.Finding.of(1, (coreC - 40) / 2.0) : Assessment.Finding.NONE;
        // Exhaustion is hidden while stroke is present. It is stage 1 from 38.5 °C, and stage 0 on
        // wet-bulb stress or above 37.5 °C.
        var exhF =
                strokeF.present()
                        ? Assessment.Finding.NONE
                        : coreC >= 38.5
                                ? Assessment.Finding.of(1, (coreC - 37) / 3.0)
                                : (wbStress || coreC > 37.5)
                                        ? Assessment.Finding.of(0, (coreC - 37) / 1.5)
                                        : Assessment.Finding.NONE;

        // Oppressive means the wet bulb is at or above the unacclimatised hard-work limit, shifted
        // by heat tolerance, while out of water.
        boolean oppressive =
                !in.immersed() && wb >= Physiology.wetBulbLimitC(Physiology.Activity.HARD, 0) + traits.heatC();
        heatAwayTicks = oppressive ? 0 : Math.min(Long.MAX_VALUE / 2, heatAwayTicks + ticks);
        heatAcclim = Physiology.heatAcclimatise(heatAcclim, oppressive, ticks, heatAwayTicks);

        // Skin freezing follows the wind chill, shifted by cold resistance.
        double tSkin = chill + 0.5 * widen
                + traits.coldC();
        // Converts real minutes to step seconds through the body clock: 10 minutes with clock 2
        // gives 300 s, so frost rises dt/300 per step. A non-finite time means no freezing.
        double coldT = Physiology.skinFreezeRealMinutes(tSkin) * 60.0 / mode.bodyClock();
        boolean frostBlocked = ResistMath.blocks(in.thermal(), 80.0);
        boolean boundToTongue = ResistMath.blocks(in.thermal(), 90.0);
        // Out of water with a finite freezing time, frost rises, capped at 0.99 under blocking
        // cover so it never reaches full. Otherwise it thaws 0.1 per second.
        if (!in.immersed() && Double.isFinite(coldT)) {
            // Enough cover stops frost just short of full.
            frost = Math.min(frostBlocked ? 0.99 : 1.0, frost + dt / coldT);
        } else frost = Math.max(0, frost - dt / 10.0);
        // Frostbite heals only once the frost is gone and the body feels warm; outside realistic
        // mode the frozen time wears off four times faster.
        boolean comfortable = frost == 0 && (tFelt >= 5 || cloak > 0.2);
        if (frost >= 1) {
            // Capped at 600 s, or at 29 s under the stronger cover so frostbite time is never
            // reached.
            frostFullS = Math.min(boundToTongue ? FROSTBITE_AFTER_S - 1 : 600, frostFullS + dt);
            if (mode.realistic() && frostFullS >= FROSTBITE_AFTER_S) {
                // Realistic only, and never lowered here: 1 heart at 30 s, plus 1 per further 30
                // s, up to 3 at 90 s.
                frostbiteHearts = Math.max(frostbiteHearts, Math.min(3, 1 + (frostFullS - FROSTBITE_AFTER_S) / 30.0));
            }
        } else if (comfortable) {
            // Healing needs no frost and a felt temperature of at least 5 °C or warmth above 0.2.
            // Hearts fade one per minute.
            frostFullS = Math.max(0, frostFullS - dt * (mode.realistic() ? 1 : 4));
            frostbiteHearts = Math.max(0, frostbiteHearts - dt / 60.0);
        }
        // Stage 2 also appears outside realistic mode once full frost has lasted 30 s, even with
        // no hearts.
        int frostbiteStage = frostFullS >= FROSTBITE_AFTER_S || frostbiteHearts > 0
                ? 2
                : frost >= 1 ? 1 : frost > 0 ? 0 : -1;
        var frostbiteF = switch (frostbiteStage) {
            case 2 -> Assessment.Finding.of(2, Math.max(frostbiteHearts / 3.0, (frostFullS - FROSTBITE_AFTER_S) / 90.0));
            case 1 -> Assessment.Finding.of(1, frostFullS / FROSTBITE_AFTER_S);
            case 0 -> Assessment.Finding.of(0, frost);
            default -> Assessment.Finding.NONE;
        };

        // ── Poisoned air ─────────────────────────────────────────────────────
        double bague = traits.badAir();
        // The reported CO level is converted to its one-atmosphere equivalent. Uptake below
        // instead uses the partial pressure scaled by the bad-air trait.
        double coAtm = respiring ? BadAir.ppmAtOneAtm(in.carbonMonoxide(), in.ambientAtm()) : 0;
        if (respiring) {
            double carbonPressure = in.carbonMonoxide() * bague * in.ambientAtm();
            double alveolarO2 = BadAir.alveolarO2Atm(in.oxygen(), in.ambientAtm());
            double vent = ventilation(in.activity());
            // Uptake and clearing time are in minutes, each scaled by its own mode clock.
            cohb = BadAir.cohbStep(
                    cohb,
                    carbonPressure,
                    alveolarO2,
                    vent,
                    dt * mode.coUptakeClock() / 60.0,
                    dt * mode.coClearClock() / 60.0);
            if (cohb < 0.05 && carbonPressure <= 0) cohb = 0;
        } else if (dry && cohb > 0) {
            // A breathless body with CO still in its blood clears it as if breathing sea-level
            // air, with no uptake.
            cohb = BadAir.cohbStep(
                    cohb, 0, BadAir.alveolarO2Atm(0.2095, 1.0), ventilation(in.activity()), 0, dt * mode.coClearClock() / 60.0);
            if (cohb < 0.05) cohb = 0;
        }

        // The felt H₂S and CO₂ follow the air with a short lag.
        double h2sTarget = respiring ? BadAir.ppmAtOneAtm(in.hydrogenSulfide() * bague, in.ambientAtm()) : 0;
        // Lags of 5 s for H₂S and 10 s for CO₂. Only H₂S snaps to zero, below 0.1 ppm once the
        // target is gone.
        h2sPpm += (h2sTarget - h2sPpm) * (1 - Math.exp(-dt / H2S_FELT_S));
        if (h2sTarget == 0 && h2sPpm < 0.1) h2sPpm = 0;
        // Percent of one atmosphere: a fraction of 0.04 at 1 atm gives 4 %.
        double co2Target = respiring ? 100.0 * in.carbonDioxide() * bague * in.ambientAtm() : 0;
        co2Pct += (co2Target - co2Pct) * (1 - Math.exp(-dt / CO2_FELT_S));

        // Knockdown clocks count at the knockdown levels and run back at double rate outside them.
        int coStage = BadAir.stage(cohb, BadAir.COHB_PCT);
        int h2sStage = BadAir.stage(h2sPpm, BadAir.H2S_PPM);
        int co2Stage = BadAir.stage(co2Pct, BadAir.CO2_PCT);
        // Knockdown clocks run back at double rate, so 300 banked seconds clear in 150.
        h2sKnockS = h2sStage >= 2 ? h2sKnockS + dt : Math.max(0, h2sKnockS - dt * 2);
        co2KnockS = co2Stage >= 3 ? co2KnockS + dt : Math.max(0, co2KnockS - dt * 2);
        // Realistic only. Knockdown comes at once on H₂S stage 3, after 300 s at H₂S stage 2, or
        // after 90 s at CO₂ stage 3.
        boolean knockedDown = mode.realistic()
                && (h2sStage >= 3
                        || (h2sStage >= 2 && h2sKnockS >= 300.0)
                        || (co2Stage >= 3 && co2KnockS >= 90.0));

        // Warning clocks run while each gas is at a named stage.
        coWarnS = coStage >= 0 ? coWarnS + dt : 0;
        h2sWarnS = h2sStage >= 0 ? h2sWarnS + dt : 0;
        co2WarnS = co2Stage >= 0 ? co2WarnS + dt : 0;

        // Warning clocks reset to zero as soon as a gas drops below stage 0.
        double blindS = mode.badAirWarningS();
        // Severities are COHb out of 50 %, H₂S out of 1000 ppm and CO₂ out of 12 %.
        var coF = badAir(coStage, coWarnS, blindS, cohb / 50.0);
        var h2sF = badAir(h2sStage, h2sWarnS, blindS, h2sPpm / 1000.0);
        var co2F = badAir(co2Stage, co2WarnS, blindS, co2Pct / 12.0);

        // ── Blackdamp: low oxygen with mine gas present ──────────────────────
        double tracedGas = in.methane() + in.carbonDioxide() + in.carbonMonoxide() + in.hydrogenSulfide();
        boolean blackdamp = respiring
                && in.oxygen() < BLACKDAMP_OXYGEN
                && tracedGas >= BLACKDAMP_MINE_GAS;

        // ── Hunger — exposure feeds on the body ──────────────────────────────
        double hungerMult = 1.0;
        // Altitude hunger applies when hypoxic or above a 1000 m oxygen altitude.
        if (hypoxiaF.present() || oxyAltitudeM > 1000) {
            hungerMult *= altitudeHunger(mode, oxyAltitudeM, acclimM, hypoxiaF.present());
        }
        if (amsF.atLeast(1)) hungerMult *= 1.5;
        if (hypoF.atLeast(1)) hungerMult *= 1.5;
        if (exhF.present() || strokeF.present()) hungerMult *= 1.3;
        if (co2F.atLeast(1)) hungerMult *= 1.3;
        // The multipliers stack and are capped: 1.5 × 1.5 × 1.3 × 1.3 ≈ 3.8 becomes 2.5.
        hungerMult = Math.min(2.5, hungerMult);

        // Positional, so the order must match the Assessment constructor. When not respiring, the
        // oxygen fraction is reported as 0.2095.
        last = new Assessment(
                mode,
                respiring,
                in.ambientAtm(),
                ppO2,
                feltO2,
                in.altitudeM(),
                oxyAltitudeM,
                acclimM,
                traits.hypoxiaCeilingM(Physiology.hypoxiaCeilingM(acclimM)),
                tuc,
                narcosisM,
                cnsPct,
                oTolAtm,
                ceilM,
                stepTargetM,
                bubbleLoad,
                coreC,
                in.immersed(),
                in.waterC(),
                in.airC(),
                tFelt,
                tBed,
                wb,
                endurance,
                tSkin,
                frost,
                frostbiteHearts,
                heatAcclim,
                hungerMult,
                bendsLive,
                hypoxiaF,
                amsF,
                narcosisF,
                cnsF,
                decoF,
                hypoTherm >= 0 ? hypoF : Assessment.Finding.NONE,
                frostbiteF,
                exhF,
                strokeF,
                hpnsF,
                cohb,
                coAtm,
                h2sPpm,
                co2Pct,
                respiring ? in.oxygen() : 0.2095,
                blackdamp,
                knockedDown,
                coF,
                h2sF,
                co2F);
        return last;
    }

    /** A bad-air finding: held at stage 0 until the gas has been present longer than the warning time. */
    private static Assessment.Finding badAir(int stage, double warnS, double blindS, double pct) {
        if (stage < 0) return Assessment.Finding.NONE;
        // While the gas has lasted no longer than the warning time, any stage shows as 0. For
        // example, stage 2 held for 5 s with a 10 s warning time shows stage 0.
        return Assessment.Finding.of(warnS <= blindS ? Math.min(stage, 0) : stage, pct);
    }

    /** Relative breathing volume for each activity. */
    static double ventilation(Physiology.Activity activity) {
        // Scales CO uptake in cohbStep.
        return switch (activity) {
            case REST -> 1.0;
            case WALK -> 1.6;
            case HARD -> 2.5;
        };
    }

    /** Hunger multiplier from altitude; halved cost when acclimatised to it. */
    static double altitudeHunger(Mode mode, double oxygenAltitudeM, double acclimM, boolean hypoxic) {
        // Outside realistic mode, this is only 1.2 when hypoxic, else 1.
        if (!mode.realistic()) return hypoxic ? 1.2 : 1.0;
        double p = Physics.airPressureAtm(oxygenAltitudeM);
        // Inverts the standard-atmosphere pressure formula to get kilometres of equivalent
        // altitude.
        double earthKm = (1 - Math.pow(p, 0.1902630958088845)) / 2.25577e-5 / 1000.0;
        // Adds 0.1 per km above 1.5 km. At 4.5 km that is 0.3, giving 1.3, or 1.15 when
        // acclimatised; the minimum is 1.2 when hypoxic.
        double extra = 0.1 * Math.max(0, earthKm - 1.5);
        if (acclimM >= oxygenAltitudeM - 1) extra *= 0.5;
        return Math.max(hypoxic ? 1.2 : 1.0, 1 + extra);
    }

    // ─── lifecycle ───

    /** Reset after death; altitude and heat acclimatisation are kept. */
    public void afterDeath() {
        // acclimM, belowTicks, heatAcclim and heatAwayTicks are left untouched.
        coreC = 37;
        frost = frostbiteHearts = frostFullS = 0;
        amsTicks = 0;
        ams = false;
        tissues.equilibrate(1.0);
        // Cleared, so the next step re-saturates the tissues at its own breathing pressure rather
        // than at the 1 atm just set.
        tissuesSet = false;
        bubbleLoad = 0;
        residualStage = 0;
        residualTicks = 0;
        cnsPct = 0;
        narcosisM = 0;
        tucS = 0;
        sinceDiveS = LONG_AGO_S;
        co2WarnS = h2sWarnS = coWarnS = 0;
        co2KnockS = h2sKnockS = 0;
        co2Pct = 0;
        h2sPpm = 0;
        cohb = 0;
        last = null;
    }

    // ─── serialisation ───

    public static final MapCodec<Body> MAP_CODEC =
            CompoundTag.CODEC.xmap(Body::load, Body::save).fieldOf("state");

    /**
     * MAP_CODEC stores this tag under the key "state" and rebuilds a body through load.
     */
    CompoundTag save() {
        var t = new CompoundTag();
        t.putDouble("core_c", coreC);
        t.putDouble("acclim_m", acclimM);
        t.putLong("below_ticks", belowTicks);
        t.putDouble("heat_acclim", heatAcclim);
        t.putLong("heat_away_ticks", heatAwayTicks);
        t.putDouble("frost", frost);
        t.putDouble("frost_full_s", frostFullS);
        t.putDouble("frostbite_hearts", frostbiteHearts);
        t.putLong("ams_ticks", amsTicks);
        t.putBoolean("ams", ams);
        t.putDouble("ams_peak_m", amsPeakM);
        t.putBoolean("tissues_set", tissuesSet);
        for (int c = 0; c < 4; c++) {
            t.putDouble("n2_" + c, tissues.n2[c]);
            t.putDouble("he_" + c, tissues.he[c]);
        }
        t.putDouble("bubble_load", bubbleLoad);
        t.putInt("residual_stage", residualStage);
        t.putLong("residual_ticks", residualTicks);
        t.putDouble("cns_pct", cnsPct);
        t.putDouble("narcosis_m", narcosisM);
        t.putDouble("tuc_s", tucS);
        t.putDouble("since_dive_s", sinceDiveS);
        t.putDouble("cohb_pct", cohb);
        // The felt H₂S and CO₂ and the knockdown and warning clocks are not saved.
        return t;
    }

    static Body load(CompoundTag t) {
        var b = new Body();
        // Each default matches the field's initial value, so missing keys load as a fresh body.
        b.coreC = t.getDoubleOr("core_c", 37);
        b.acclimM = t.getDoubleOr("acclim_m", 0);
        b.belowTicks = t.getLongOr("below_ticks", 0);
        b.heatAcclim = t.getDoubleOr("heat_acclim", 0);
        b.heatAwayTicks = t.getLongOr("heat_away_ticks", 168_000);
        b.frost = t.getDoubleOr("frost", 0);
        b.frostFullS = t.getDoubleOr("frost_full_s", 0);
        b.frostbiteHearts = t.getDoubleOr("frostbite_hearts", 0);
        b.amsTicks = t.getLongOr("ams_ticks", 0);
        b.ams = t.getBooleanOr("ams", false);
        b.amsPeakM = t.getDoubleOr("ams_peak_m", 0);
        b.tissuesSet = t.getBooleanOr("tissues_set", false);
        for (int c = 0; c < 4; c++) {
            // A missing nitrogen key keeps the value a new Tissues starts with.
            b.tissues.n2[c] = t.getDoubleOr("n2_" + c, b.tissues.n2[c]);
            b.tissues.he[c] = t.getDoubleOr("he_" + c, 0);
        }
        b.bubbleLoad = t.getDoubleOr("bubble_load", 0);
        b.residualStage = t.getIntOr("residual_stage", 0);
        b.residualTicks = t.getLongOr("residual_ticks", 0);
        b.cnsPct = t.getDoubleOr("cns_pct", 0);
        b.narcosisM = t.getDoubleOr("narcosis_m", 0);
        b.tucS = t.getDoubleOr("tuc_s", 0);
        b.sinceDiveS = t.getDoubleOr("since_dive_s", LONG_AGO_S);
        b.cohb = t.getDoubleOr("cohb_pct", 0);
        return b;
    }
}
