package com.melnevex.environment.body;

import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Tolerance;
import com.melnevex.core.trait.PlayerTraits;

import java.util.Optional;

import net.minecraft.world.entity.Entity;

/// The tolerances a player's traits add to the body.
///
/// [#NONE] changes nothing.
public record BodyTraits(double heatC, double coldC, double thinAir, boolean gills, boolean breathless,
        double pressureAtm, double badAir) {
    /**
     * The shorter constructor sets bad-air uptake to 1, the neutral value, so NONE passes none().
     */
    public static final BodyTraits NONE = new BodyTraits(0, 0, 0, false, false, 0);

    public BodyTraits(double heatC, double coldC, double thinAir, boolean gills, boolean breathless,
            double pressureAtm) {
        this(heatC, coldC, thinAir, gills, breathless, pressureAtm, 1);
    }

    /// Replaces NaN values with neutral ones and clamps the rest into range.
    public BodyTraits {
        // Bad-air uptake is a multiplier, so its neutral value is 1 and it may exceed 1; thin air
        // is a fraction kept in 0 to 1.
        badAir = Double.isNaN(badAir) ? 1 : Math.max(0, badAir);
        thinAir = Double.isNaN(thinAir) ? 0 : Math.clamp(thinAir, 0, 1);
        pressureAtm = Double.isNaN(pressureAtm) ? 0 : Math.max(0, pressureAtm);
        if (Double.isNaN(heatC)) {
            heatC = 0;
        }
        if (Double.isNaN(coldC)) {
            coldC = 0;
        }
    }

    /// Reads the traits off the entity.
    public static BodyTraits of(Entity entity) {
        return new BodyTraits(
                PlayerTraits.value(entity, PlayerTraits.HEAT_TOLERANCE, 0),
                PlayerTraits.value(entity, PlayerTraits.COLD_TOLERANCE, 0),
                PlayerTraits.value(entity, PlayerTraits.THIN_AIR, 0),
                PlayerTraits.has(entity, PlayerTraits.GILLS),
                PlayerTraits.has(entity, PlayerTraits.BREATHLESS),
                PlayerTraits.value(entity, PlayerTraits.PRESSURE_TOLERANCE, 0),
                PlayerTraits.value(entity, PlayerTraits.BAD_AIR_UPTAKE, 1)
        );
    }

    public boolean none() {
        return heatC == 0 && coldC == 0 && thinAir == 0 && !gills && !breathless && pressureAtm == 0
                && badAir == 1;
    }

    /// The pressure the lungs are given below one atmosphere: the thin-air trait closes that fraction of
    /// the gap to one atmosphere.
    public double thinAirAtm(double atm) {
        // With half the trait, 0.6 atm becomes 0.6 + 0.5 × 0.4 = 0.8 atm.
        return atm < 1 ? atm + thinAir * (1 - atm) : atm;
    }

    /// The pressure that is felt, once the pressure tolerance has been subtracted; never below zero.
    ///
    /// Distinct from [#thinAirAtm]: that one decides what the lungs take in, this one what pressure the
    /// body feels.
    public double pressureFeltAtm(double atm) {
        return Math.max(0, atm - pressureAtm);
    }

    /// The altitude at which hypoxia sets in for this build. Breathless builds and a full thin-air trait
    /// have no ceiling.
    public double hypoxiaCeilingM(double ceilingM) {
        if (breathless || thinAir >= 1) {
            return Double.POSITIVE_INFINITY;
        }
        if (thinAir <= 0) {
            return ceilingM;
        }
        // the pressure needed at the base ceiling, re-read as the altitude where the trait gives that much
        double needed = Physics.airPressureAtm(ceilingM);
        // A ceiling at or below sea-level pressure is left alone, since the trait does nothing at
        // or above one atmosphere.
        if (needed >= 1) {
            return ceilingM;
        }
        // This inverts thinAirAtm: needing 0.7 atm with a trait of 0.4 gives (0.7 − 0.4) / 0.6 =
        // 0.5 atm actual pressure; a result at or below zero means no altitude is too high.
        double atm = (needed - thinAir) / (1 - thinAir);
        return atm <= 0 ? Double.POSITIVE_INFINITY : Physics.altitudeForPressureM(atm);
    }

    /// The base tolerance widened by the traits. Temperature limits move by the heat and cold tolerance;
    /// a band that would end up inside-out collapses to its midpoint.
    ///
    /// For a gas-free body the pressure ceilings become [Physiology#HULL_ONLY_ATM] and
    /// [Physiology#HPNS_ONSET_ATM]. The pressure tolerance raises both ceilings, and the thin-air trait
    /// lowers the floors.
    public Tolerance band(Tolerance base, boolean gasFree) {
        // Without traits the base band is returned as it is, unless the gas-free ceilings must be
        // put in.
        if (none() && !gasFree) {
            return base;
        }
        var t = base.temperatureC();
        double upper = t.max() + heatC;
        double lower = t.min() - coldC;
        if (lower > upper) {
            double mid = (lower + upper) / 2;
            // Heat tolerance of −10 on a band from 0 to 5 gives lower 0 and upper −5, which
            // collapse to −2.5.
            lower = upper = mid;
        }
        var p = base.pressureAtm();
        var comfort = base.comfort();
        // Breathless builds need no pressure at all, so both floors drop to zero.
        double sub = breathless ? 0 : thinAirLimit(p.min());
        double wellSub = breathless ? 0 : thinAirLimit(comfort.min());
        double over = gasFree ? Physiology.HULL_ONLY_ATM : p.max();
        double wellOver = gasFree ? Physiology.HPNS_ONSET_ATM : comfort.max();
        over += pressureAtm;
        wellOver += pressureAtm;
        // keep comfort inside the limits
        wellSub = Math.min(wellSub, wellOver);
        sub = Math.min(sub, wellSub);
        over = Math.max(over, wellOver);
        // gills let an air breather breathe water as well
        var breathes = breathless ? Tolerance.Breathes.NONE
                : gills && base.breathes() == Tolerance.Breathes.AIR ? Tolerance.Breathes.BOTH
                : base.breathes();
        return new Tolerance(breathes, new Tolerance.Range(sub, over),
                Optional.of(new Tolerance.Range(wellSub, wellOver)),
                new Tolerance.Range(lower, upper));
    }

    /// A pressure floor under the thin-air trait. A full trait puts it at exactly zero.
    private double thinAirLimit(double atm) {
        if (thinAir <= 0 || atm >= 1) {
            return atm;
        }
        if (thinAir >= 1) {
            return 0;
        }
        // The same inversion as in hypoxiaCeilingM: a floor of 0.5 atm with a trait of 0.5 becomes
        // 0; results below zero are clamped there.
        return Math.max(0, (atm - thinAir) / (1 - thinAir));
    }
}
