package com.melnevex.core.environment;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

/**
 * One consistent reading of the air, water or rock around a position.
 *
 * @param medium       what surrounds the position
 * @param pressureKpa  ambient pressure
 * @param temperatureC temperature of the medium, in degrees Celsius
 * @param oxygenKpa    oxygen's partial pressure
 * @param depthM       depth in metres
 * @param altitudeM    altitude in metres
 * @param zone         the light zone
 * @param salt         whether the water is salt
 * @param floorM       metres to the floor
 * @param coverM       metres of cover overhead
 * @param trend        which way the pressure is moving
 */
public record Reading(
        Reading.Medium medium,
        double pressureKpa,
        double temperatureC,
        double oxygenKpa,
        double depthM,
        double altitudeM,
        Reading.LightZone zone,
        boolean salt,
        double floorM,
        double coverM,
        Reading.Trend trend) {

    /** Air at sea level on a clear day, at 15 °C. */
    public static final Reading SEA_LEVEL_AIR = new Reading(
            Medium.AIR,
            Physics.ATM_KPA,
            15.0,
            21.2275875,
            0,
            0,
            LightZone.NONE,
            false,
            0,
            0,
            Trend.STEADY);

    /**
     * For example, 202.65 kPa gives 2.0 atm.
     */
    public double pressureAtm() {
        return Physics.kpaToAtm(pressureKpa);
    }

    /** Whether the medium is water. */
    public boolean underwater() {
        return medium == Medium.WATER;
    }

    /**
     * A copy rounded for display: pressures and oxygen to 0.01 kPa, temperature to 0.1 °C,
     * distances to the metre.
     */
    public Reading rounded() {
        return new Reading(
                medium,
                round(pressureKpa, 100),
                round(temperatureC, 10),
                round(oxygenKpa, 100),
                round(depthM, 1),
                round(altitudeM, 1),
                zone,
                salt,
                round(floorM, 1),
                round(coverM, 1),
                trend);
    }

    private static double round(double v, double per) {
        // Math.round returns a long, so huge values saturate; per 100 gives 0.01 steps, as in
        // 101.3251 giving 101.33.
        return Math.round(v * per) / per;
    }

    /** Looks up an enum constant by ordinal, clamping an out-of-range ordinal to the nearest end. */
    private static <E> E enumAt(E[] values, int ordinal) {
        // Decoding tolerates bad ordinals: a negative byte maps to the first constant, and one too
        // large maps to the last.
        return values[Math.clamp(ordinal, 0, values.length - 1)];
    }

    public enum Medium {
        AIR,
        /** Fresh or salt alike. {@link Reading#salt} tells which. */
        WATER,
        LAVA,
        /** A solid block. */
        SOLID
    }

    /** Where the light runs out under water. */
    public enum LightZone {
        NONE,
        /** Surface to 200 m. */
        SUNLIT,
        /** To 1000 m. */
        TWILIGHT,
        /** Everything deeper. */
        MIDNIGHT;

        public static LightZone forDepth(double depthM) {
            // Negative depths fall in SUNLIT; NONE is never returned here.
            if (depthM < Physics.SUNLIT_DEPTH_M) return SUNLIT;
            return depthM < Physics.TWILIGHT_DEPTH_M ? TWILIGHT : MIDNIGHT;
        }
    }

    /** Which way the pressure is moving. */
    public enum Trend {
        RISING,
        STEADY,
        FALLING
    }

    public static final StreamCodec<ByteBuf, Reading> STREAM_CODEC = StreamCodec.of(
            (buf, r) -> {
                // The field order here must match the decoder below exactly; reordering either
                // side, or the enum constants, breaks the wire format.
                buf.writeByte(r.medium.ordinal());
                // The doubles go out as floats, so a decoded reading carries only about seven
                // significant digits.
                buf.writeFloat((float) r.pressureKpa);
                buf.writeFloat((float) r.temperatureC);
                buf.writeFloat((float) r.oxygenKpa);
                buf.writeFloat((float) r.depthM);
                buf.writeFloat((float) r.altitudeM);
                buf.writeByte(r.zone.ordinal());
                buf.writeBoolean(r.salt);
                buf.writeFloat((float) r.floorM);
                buf.writeFloat((float) r.coverM);
                buf.writeByte(r.trend.ordinal());
            },
            buf -> new Reading(
                    enumAt(Medium.values(), buf.readByte()),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    enumAt(LightZone.values(), buf.readByte()),
                    buf.readBoolean(),
                    buf.readFloat(),
                    buf.readFloat(),
                    enumAt(Trend.values(), buf.readByte())));
}
