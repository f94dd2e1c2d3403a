package com.melnevex.tech.travel.bell;

import com.melnevex.core.environment.Physics;

import java.util.function.DoubleUnaryOperator;

/**
 * Air in a diving bell.
 *
 * <p>An open-bottomed cylinder lowered mouth-down traps a pocket of air. The water pressure at the rim squeezes the pocket
 * and the water climbs the walls; a pump pushes more air in, up to its rated pressure. Air amounts given as
 * {@code surfaceL} are litres measured at one atmosphere. Pressure falls by one atmosphere per 10.33 metres of rise in
 * fresh water and per 10.06 metres in sea water.
 */
public final class BellAir {

    /** Metres between the rim (open mouth) and the grating: the whole interior. */
    public static final double INNER_HEIGHT = 2.5;
    /** Square metres of bell floor; the pocket holds 1000 L per column metre. */
    public static final double AREA_M2 = 1.0;
    /** Litres the interior holds: area times interior height. */
    public static final double VOLUME_L = 2500.0;
    /** Height of the grating above the mouth, in metres. */
    public static final double GRATING = 0.1875;
    /** Height of the rider's eyes above the mouth, in metres, for the rider's breath test. */
    public static final double EYE = 1.8075;
    /** Litres of air the rider breathes a minute. */
    public static final double BREATH_L_PER_MIN = 12.0;
    /** Litres of air one pump stroke delivers. */
    public static final double PUMP_STROKE_L = 40.0;
    /** Pocket pressure in atmospheres above which the pump delivers nothing. */
    public static final double PUMP_MAX_ATM = 6.5;

    private BellAir() {
    }

    /**
     * A pocket's shape: how much air, how high the water has climbed (metres above the mouth, zero at the mouth,
     * {@link #INNER_HEIGHT} at the top), and the air's pressure in atmospheres.
     */
    public record Pocket(double airL, double waterRise, double atm) {

        /** Fraction of the interior the air fills (0..1). */
        public double share() {
            return airL / VOLUME_L;
        }

        /** Height above the mouth where the air begins. */
        public double airFrom() {
            return waterRise;
        }

        /** Whether a point this far above the rim is inside the air pocket. */
        public boolean inAir(double aboveRim) {
            // The air spans from the water surface (exclusive) up to the top of the interior
            // (inclusive). With no pressure or no air, no height is in air.
            return atm > 0d && airL > 0d && aboveRim > waterRise && aboveRim <= INNER_HEIGHT;
        }

        /** Whether the rider's eyes, at {@link #EYE}, are in the air. */
        public boolean riderBreathes() {
            return inAir(EYE);
        }
    }

    /**
     * Pocket shape for a given amount of surface air and rim pressure, with the pressure falling by one atmosphere per
     * {@code metresPerAtm} metres of rise inside the bell.
     */
    public static Pocket pocket(double surfaceL, double rimAtm, double metresPerAtm) {
        // Negative rim pressure is treated as zero.
        double p = Math.max(0d, rimAtm);
        if (p == 0d) {
            return new Pocket(0d, INNER_HEIGHT, 0d); // no pressure at the rim: no pocket
        }
        // At rim pressure p, the whole 2500 L interior holds 2500 * p surface litres. Any more
        // would vent out of the mouth.
        if (surfaceL >= fullAt(p)) {
            return new Pocket(VOLUME_L, 0d, p); // enough air to fill the whole bell
        }
        if (surfaceL <= 0d) {
            // With the bell flooded, the pressure at the top is the rim pressure less the 2.5 m of
            // rise.
            return new Pocket(0d, INNER_HEIGHT, Math.max(0d, p - INNER_HEIGHT / metresPerAtm)); // no air: water fills the bell
        }
        // Air volume times its pressure equals surfaceL; this is a quadratic in the water rise.
        double a = 1d / (metresPerAtm * INNER_HEIGHT);
        double b = -(1d / metresPerAtm + p / INNER_HEIGHT);
        double c = p - surfaceL / VOLUME_L;
        // The smaller root is the physical one, since the larger lies above the interior. The
        // discriminant is floored at 0 and the root clamped so rounding cannot yield NaN or a rise
        // outside 0..2.5.
        double rise = Math.clamp((-b - Math.sqrt(Math.max(0d, b * b - 4d * a * c))) / (2d * a), 0d, INNER_HEIGHT);
        return new Pocket(VOLUME_L * (1d - rise / INNER_HEIGHT), rise, p - rise / metresPerAtm);
    }

    /**
     * Pocket shape for a general pressure curve (pressure at a given water rise), found by bisection on the height of the
     * air column. The closed form above is this for a linear curve.
     */
    public static Pocket pocket(double surfaceL, DoubleUnaryOperator pressureAtRise) {
        double rim = pressure(pressureAtRise, 0d);
        if (rim == 0d) {
            return new Pocket(0d, INNER_HEIGHT, 0d);
        }
        if (surfaceL >= fullAt(rim)) {
            return new Pocket(VOLUME_L, 0d, rim);
        }
        // The negated test also routes NaN here, giving a flooded bell.
        if (!(surfaceL > 0d)) {
            return new Pocket(0d, INNER_HEIGHT, pressure(pressureAtRise, INNER_HEIGHT));
        }

        double low = 0d;
        double high = INNER_HEIGHT;
        // Bisection is on the air-column height. The air held grows with height, so too little air
        // moves low up. The loop stops early once the midpoint can no longer split the interval in
        // double precision.
        for (int i = 0; i < 56; i++) {
            double height = (low + high) / 2d;
            if (height == low || height == high) {
                break;
            }
            // The air occupies the top `height` metres, so its pressure is read at a water rise of
            // 2.5 - height.
            double held = height * AREA_M2 * 1000d * pressure(pressureAtRise, INNER_HEIGHT - height);
            if (held < surfaceL) {
                low = height;
            } else {
                high = height;
            }
        }
        double height = (low + high) / 2d;
        double rise = INNER_HEIGHT - height;
        return new Pocket(height * AREA_M2 * 1000d, rise, pressure(pressureAtRise, rise));
    }

    /** Surface air the bell can hold under this pressure curve; any more vents out of the mouth. */
    public static double vent(double surfaceL, DoubleUnaryOperator pressureAtRise) {
        return Math.clamp(surfaceL, 0d, fullAt(pressure(pressureAtRise, 0d)));
    }

    /** The surface air of the pocket when the water stands {@code rise} metres above the mouth. */
    public static double surfaceAtWaterRise(double rise, DoubleUnaryOperator pressureAtRise) {
        double x = Math.clamp(rise, 0d, INNER_HEIGHT);
        return (INNER_HEIGHT - x) * AREA_M2 * 1000d * pressure(pressureAtRise, x);
    }

    /** Minutes of breathing left before the water rises past the rider's eyes. */
    public static double minutesLeft(Pocket pocket, DoubleUnaryOperator pressureAtRise, double surfaceL) {
        if (pocket.atm() <= 0d || pocket.airL() <= 0d) {
            return 0d;
        }
        // This is the surface air that keeps the water exactly at eye level. Only the air beyond
        // it counts as breathable.
        double needed = surfaceAtWaterRise(EYE, pressureAtRise);
        double spare = surfaceL - needed;
        // Breathing draws surface litres faster at depth, scaled by pressure but never below 1
        // atm.
        return spare <= 0d ? 0d : spare / (BREATH_L_PER_MIN * Math.max(1d, pocket.atm()));
    }

    /**
     * Surface air one stroke adds under a general pressure curve, limited to what the bell can hold without the pocket
     * going past the pump's rated pressure. Nothing if even the top of the bell is above that rating.
     */
    public static double stroke(double surfaceL, double intakeAtm, DoubleUnaryOperator pressureAtRise) {
        Pocket before = pocket(surfaceL, pressureAtRise);
        double offered = stroke(before.atm(), intakeAtm);
        if (!(offered > 0d)) {
            return 0d;
        }
        double surfaceAtCeiling = fullAt(pressure(pressureAtRise, 0d));
        // If the rim pressure exceeds the pump rating, a full bell is beyond reach. The cap then
        // becomes the air held at the lowest water rise where the pressure is within the rating.
        if (pressure(pressureAtRise, 0d) > PUMP_MAX_ATM) {
            double airAtCeiling = pressure(pressureAtRise, INNER_HEIGHT);
            if (airAtCeiling > PUMP_MAX_ATM) {
                return 0d;
            }
            // Find the lowest water rise at which the pressure is within the pump's rating.
            double low = 0d;
            double high = INNER_HEIGHT;
            for (int i = 0; i < 56; i++) {
                double rise = (low + high) / 2d;
                if (rise == low || rise == high) {
                    break;
                }
                // Pressure is assumed to fall as the rise grows, so too high a pressure moves low
                // up.
                if (pressure(pressureAtRise, rise) > PUMP_MAX_ATM) {
                    low = rise;
                } else {
                    high = rise;
                }
            }
            surfaceAtCeiling = surfaceAtWaterRise(high, pressureAtRise);
        }
        // The stroke never pushes past the ceiling, and a negative surfaceL counts as 0.
        return Math.min(offered, Math.max(0d, surfaceAtCeiling - Math.max(0d, surfaceL)));
    }

    private static double pressure(DoubleUnaryOperator pressureAtRise, double rise) {
        double value = pressureAtRise.applyAsDouble(rise);
        // A non-finite curve value is rejected because it would poison the bisections. Negative
        // values clamp to 0.
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("finite bell pressure required");
        }
        return Math.max(0d, value);
    }

    /** Surface air a bell with this rim pressure can hold; any more vents out of the mouth. */
    public static double vent(double surfaceL, double rimAtm) {
        return Math.min(surfaceL, fullAt(rimAtm));
    }

    /** Surface air that fills the whole bell at this rim pressure. */
    public static double fullAt(double rimAtm) {
        return VOLUME_L * rimAtm;
    }

    /** Water pressure at the bell's rim, in atmospheres. */
    public static double rimAtm(double surfaceAtm, double depth, boolean sea) {
        return Physics.waterPressureAtm(surfaceAtm, depth, sea);
    }

    /** Metres of water per atmosphere: less in denser sea water than in fresh water. */
    public static double metresPerAtm(boolean sea) {
        return sea ? 10.06 : 10.33;
    }

    /** Litres of surface air the rider breathes a tick at this pressure. */
    public static double breathPerTick(double atm) {
        // For example, 0.01 L a tick is 12 L a minute at 20 ticks a second, matching
        // BREATH_L_PER_MIN at or above 1 atm.
        return atm <= 0d ? 0d : 0.01d * Math.max(1d, atm);
    }

    /** Litres out per stroke at pocket atmosphere {@code atm}: the rating, or nothing. */
    public static double stroke(double atm) {
        return atm > PUMP_MAX_ATM ? 0d : PUMP_STROKE_L;
    }

    /** One stroke scaled by the pump's intake pressure; nothing without intake. */
    public static double stroke(double atm, double intakeAtm) {
        // Intake pressure scales the stroke linearly. For example, 2 atm intake gives 80 L.
        return intakeAtm > 0d ? stroke(atm) * intakeAtm : 0d;
    }

    /** Minutes of breathing left before the water rises past the rider's eyes, for a linear pressure curve. */
    public static double minutesLeft(Pocket p, double rimAtm, double metresPerAtm, double surfaceL) {
        if (p.atm() <= 0d || p.airL() <= 0d) {
            return 0d;
        }
        double needed = surfaceAtWaterRise(EYE, rimAtm, metresPerAtm);
        double spare = surfaceL - needed;
        return spare <= 0d ? 0d : spare / (BREATH_L_PER_MIN * Math.max(1d, p.atm()));
    }

    /** Surface litres that put the water {@code rise} metres above the mouth. */
    public static double surfaceAtWaterRise(double rise, double rimAtm, double metresPerAtm) {
        double x = Math.clamp(rise, 0d, INNER_HEIGHT);
        // Pressure is floored at 0 so a rise beyond the zero-pressure height holds no air.
        return VOLUME_L * (1d - x / INNER_HEIGHT)
                * Math.max(0d, rimAtm - x / metresPerAtm);
    }
}
