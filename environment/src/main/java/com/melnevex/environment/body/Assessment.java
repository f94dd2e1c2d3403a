package com.melnevex.environment.body;

/**
 * One tick's read of a player's body against their surroundings, computed together so the readings stay consistent.
 * Pure data: no effects are applied here.
 */
public record Assessment(
        // mode
        Mode mode,
        // oxygen / pressure
        boolean breathing, double ambientAtm, double ppO2, double feltPpO2,
        double altitudeM, double oxygenAltitudeM, double acclimM, double hypoxiaCeilingM,
        boolean blackout, double narcoticDepthM, double cnsPct, double supersaturation, double ceilingDepthM,
        double safeAltitudeM,
        // decompression, thermal, hunger
        double bubbleLoad, double coreC, boolean immersed, double waterC, double airC, double feltC,
        double floorC, double wetBulbC, double wetBulbLimitC, double skinWctC, double frost,
        double frostbiteHearts, double heatAcclim, double hunger,
        boolean canBend,
        // the findings — level (-1 = none) + a 0..1 position inside it
        Finding hypoxia, Finding mountainSickness, Finding narcosis, Finding oxygenToxicity,
        Finding decompression, Finding hypothermia, Finding frostbite, Finding heatExhaustion,
        Finding heatStroke, Finding hpns,
        // chemistry
        double cohbPct, double coPpm, double h2sPpm, double co2Pct, double gasOxygen,
        boolean blackdamp, boolean knockdown,
        Finding carbonMonoxide, Finding hydrogenSulfide, Finding hypercapnia) {

    /** Level (-1 = none) and position inside it (0..1). */
    public record Finding(int stage, float severity) {
        /**
         * Sentinel for no finding: both stage and severity are -1, so present() and every
         * atLeast(s) with s >= 0 are false.
         */
        public static final Finding NONE = new Finding(-1, -1.0f);

        /**
         * Severity is clamped into 0..1, so an out-of-range reading such as 1.4 is stored as 1.0
         * and -0.2 as 0.0.
         */
        public static Finding of(int stage, double severity) {
            return new Finding(stage, (float) Math.clamp(severity, 0.0, 1.0));
        }

        public boolean present() {
            return stage >= 0;
        }

        public boolean atLeast(int s) {
            return stage >= s;
        }
    }

    /**
     * True only at HPNS stage 3 or higher, the stage at which BodyEffects stuns every frame and
     * deals pressure damage.
     */
    public boolean abyss() {
        return hpns.atLeast(3);
    }
}
