package com.melnevex.environment.body;

import com.melnevex.core.environment.Physics;

/**
 * The snapshot of the world a body reacts to.
 *
 * @param breathing       false while holding the breath
 * @param ambientAtm      ambient pressure around the body
 * @param oxygen          oxygen mole fraction of what it breathes
 * @param helium          helium mole fraction of what it breathes (0 = plain air)
 * @param surfaceAtm      the surface pressure this mix decompresses to on return
 * @param metresPerAtm    metres of depth per atmosphere of pressure
 * @param altitudeM       metres above sea level (negative below it)
 * @param immersed        true while in water
 * @param waterC          water temperature around the body
 * @param airC            the surrounding air temperature
 * @param windKmh         the ambient wind speed
 * @param wet             true while soaked
 * @param warmth          how cold what the body touches is, &gt; 0 near snow and ice
 * @param humidityPct     relative humidity of the surrounding air
 * @param activity        what the body is doing
 * @param thermal         proximity to a heat source
 * @param floorShiftC     how far the rock under the feet is off the surface-normal temperature
 * @param insulation      how much outside heat still reaches the body (1.0 bare)
 * @param diving          true while underwater or breathing a diving mix
 * @param methane         methane (CH₄) fraction of what it breathes; 0 in clean air
 * @param carbonDioxide   carbon-dioxide (CO₂) fraction of what it breathes; 0 in clean air
 * @param carbonMonoxide  carbon-monoxide (CO) fraction of what it breathes; 0 in clean air
 * @param hydrogenSulfide hydrogen-sulphide (H₂S) fraction of what it breathes; 0 in clean air
 */
public record Inputs(
        boolean breathing,
        double ambientAtm,
        double oxygen,
        double helium,
        double surfaceAtm,
        double metresPerAtm,
        double altitudeM,
        boolean immersed,
        double waterC,
        double airC,
        double windKmh,
        boolean wet,
        double warmth,
        double humidityPct,
        Physiology.Activity activity,
        double thermal,
        double floorShiftC,
        double insulation,
        boolean diving,
        double methane,
        double carbonDioxide,
        double carbonMonoxide,
        double hydrogenSulfide
) {
    /** Without mine gases: all four gas fractions default to 0. */
    public Inputs(boolean breathing, double ambientAtm, double oxygen, double helium,
                  double surfaceAtm, double metresPerAtm, double altitudeM, boolean immersed,
                  double waterC, double airC, double windKmh, boolean wet, double warmth,
                  double humidityPct, Physiology.Activity activity, double thermal, double floorShiftC,
                  double insulation, boolean diving) {
        // The four trailing zeros are the mine gases, so every factory that goes through this
        // constructor resets them to clean air.
        this(breathing, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm, altitudeM,
                immersed, waterC, airC, windKmh, wet, warmth, humidityPct, activity, thermal,
                floorShiftC, insulation, diving, 0, 0, 0, 0);
    }

    /** An untroubled surface day. */
    public static Inputs calm() {
        // Plain air at 1 atm on the surface, resting, bare, out of water; 10.06 metres of depth
        // per atmosphere is the sea-water figure also used by diving.
        return new Inputs(true, 1.0, 0.2095, 0.0, 1.0, 10.06, 0.0, false,
                15.0, 20.0, 0.0, false, 0.0, 50.0, Physiology.Activity.REST, 0.0, 0.0, 1.0, false);
    }

    /** This scene, breathing fresh air at the given altitude and air temperature. */
    public Inputs atAltitude(double altitudeM, double airC) {
        // Surface pressure equals ambient, so a body at altitude has nothing to decompress from
        // and the mine gases reset through the short constructor.
        double p = Physics.airPressureAtm(altitudeM);
        return new Inputs(true, p, 0.2095, 0.0, p, metresPerAtm, altitudeM,
                false, waterC, airC, windKmh, wet, warmth, humidityPct, activity, thermal,
                floorShiftC, insulation, false);
    }

    /** This scene with the body submerged at the given water temperature. */
    public Inputs inWater(double waterC) {
        // Gas and pressure are kept as they are.
        return new Inputs(breathing, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm,
                altitudeM, true, waterC, airC, windKmh, wet, warmth, humidityPct, activity,
                thermal, floorShiftC, insulation, true,
                methane, carbonDioxide, carbonMonoxide, hydrogenSulfide);
    }

    /** This scene in a still, humid air pocket at the given pressure, breathing fresh air;
     *  the depth follows from the pressure above 1 atm. */
    public Inputs airPocket(double ambientAtm) {
        // Depth is negative metres below the surface: at 1.5 atm with 10.06 m/atm the altitude is
        // -5.03. Wind is zeroed and humidity fixed at 90, and diving stays true because the pocket
        // sits underwater.
        return new Inputs(true, ambientAtm, 0.2095, 0.0, 1.0, metresPerAtm,
                -(ambientAtm - 1.0) * metresPerAtm, false, waterC, airC, 0.0, wet, warmth,
                90.0, activity, thermal, floorShiftC, insulation, true);
    }

    /** This scene at a fixed pressure breathing fresh air, as in a pressurised cell; the
     *  surface it returns to is capped at 1 atm. */
    public Inputs pressurised(double ambientAtm) {
        // Capping the return surface at 1 atm means a cell below 1 atm decompresses to its own
        // pressure, while one above it returns to 1 atm.
        return new Inputs(true, ambientAtm, 0.2095, 0.0, Math.min(ambientAtm, 1.0),
                metresPerAtm, 0.0, false, waterC, airC, 0.0, wet, warmth, 50.0, activity,
                thermal, floorShiftC, insulation, false);
    }

    /** This scene with the body submerged at depth, breathing the given bottle mix. */
    public Inputs diving(double depthM, double oxygen, double helium, double waterC) {
        // Altitude is the negative depth, and metresPerAtm is reset to 10.06 to match sea pressure
        // rather than keeping this scene's value.
        double p = Physics.seaPressureAtm(depthM);
        // Dry, no wind, fully humid and not touching ice; the mine gases drop to 0.
        return new Inputs(true, p, oxygen, helium, 1.0, 10.06, -depthM, true,
                waterC, airC, 0.0, false, 0.0, 100.0, activity, thermal, floorShiftC, insulation, true);
    }

    /** This scene with the surrounding air measured. */
    public Inputs withAir(double airC, double windKmh, double humidityPct) {
        // Every field but the three air readings is carried through unchanged, including the mine
        // gases.
        return new Inputs(breathing, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm,
                altitudeM, immersed, waterC, airC, windKmh, wet, warmth, humidityPct, activity,
                thermal, floorShiftC, insulation, diving,
                methane, carbonDioxide, carbonMonoxide, hydrogenSulfide);
    }

    /** This scene with the body doing work of the given kind. */
    public Inputs withActivity(Physiology.Activity activity) {
        // Only the activity changes; the mine gases are kept.
        return new Inputs(breathing, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm,
                altitudeM, immersed, waterC, airC, windKmh, wet, warmth, humidityPct, activity,
                thermal, floorShiftC, insulation, diving,
                methane, carbonDioxide, carbonMonoxide, hydrogenSulfide);
    }

    /** This scene with the nearby heat measured. */
    public Inputs withThermal(double thermal) {
        // Only the heat proximity changes; the mine gases are kept.
        return new Inputs(breathing, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm,
                altitudeM, immersed, waterC, airC, windKmh, wet, warmth, humidityPct, activity,
                thermal, floorShiftC, insulation, diving,
                methane, carbonDioxide, carbonMonoxide, hydrogenSulfide);
    }

    /** This scene with the cold of nearby ice and snow measured. */
    public Inputs withWarmth(double warmth) {
        // Only the ice and snow cold changes; the mine gases are kept.
        return new Inputs(breathing, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm,
                altitudeM, immersed, waterC, airC, windKmh, wet, warmth, humidityPct, activity,
                thermal, floorShiftC, insulation, diving,
                methane, carbonDioxide, carbonMonoxide, hydrogenSulfide);
    }

    /** This scene breathing the given oxygen/helium mix; the mine gases drop back to 0. */
    public Inputs withGas(double oxygen, double helium) {
        // Breathing is forced back on, since a chosen mix is being breathed, and the short
        // constructor clears the mine gases.
        return new Inputs(true, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm,
                altitudeM, immersed, waterC, airC, windKmh, wet, warmth, humidityPct, activity,
                thermal, floorShiftC, insulation, diving);
    }

    /** This scene breathing a mine's measured mix; helium is cleared. */
    public Inputs withMineAir(double oxygen, double methane, double carbonDioxide, double carbonMonoxide, double hydrogenSulfide) {
        // Helium is zeroed because mine air is taken as having none; breathing is forced on.
        return new Inputs(true, ambientAtm, oxygen, 0.0, surfaceAtm, metresPerAtm,
                altitudeM, immersed, waterC, airC, windKmh, wet, warmth, humidityPct, activity,
                thermal, floorShiftC, insulation, diving,
                methane, carbonDioxide, carbonMonoxide, hydrogenSulfide);
    }

    /** This scene with the body wearing the given insulation. */
    public Inputs withInsulation(double insulation) {
        // Only the insulation changes; the mine gases are kept.
        return new Inputs(breathing, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm,
                altitudeM, immersed, waterC, airC, windKmh, wet, warmth, humidityPct, activity,
                thermal, floorShiftC, insulation, diving,
                methane, carbonDioxide, carbonMonoxide, hydrogenSulfide);
    }

    /** A held breath underwater: not breathing, submerged at the given pressure, with the
     *  depth measured from the given surface pressure. */
    public Inputs breathHold(double ambientAtm, double surfaceAtm, double waterC) {
        // The mine gases drop back to 0; diving stays set.
        return new Inputs(false, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm,
                -(ambientAtm - surfaceAtm) * metresPerAtm, true, waterC, airC, 0.0, wet, warmth,
                humidityPct, activity, thermal, floorShiftC, insulation, true);
    }
}
