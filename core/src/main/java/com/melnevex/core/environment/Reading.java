package com.melnevex.core.environment;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

/**
 * The whole environment of one point: the medium it is in, the quantities an instrument reads,
 * the sky above it, and the gas mix of the air.
 *
 * <p>Immutable; {@link #rounded()} gives a copy at display precision.
 */
public record Reading(
        Medium medium,
        double pressureKpa,
        double temperatureC,
        double oxygenKpa,
        double depthM,
        double altitudeM,
        LightZone zone,
        boolean salt,
        double floorM,
        double coverM,
        Trend trend,
        GasMix gas,
        Sky sky) {
    /** Still air at sea level, without a sky. */
    public static final Reading SEA_LEVEL_AIR =
            new Reading(
                    Medium.AIR,
                    101.325,
                    15.0,
                    21.2275875,
                    0.0,
                    0.0,
                    LightZone.NONE,
                    false,
                    0.0,
                    0.0,
                    Trend.STEADY);

    /**
     * Fields go out in record order, with the sky's five values after the gas mix; the decoder
     * reads them back in the same order, so any change must be made on both sides at once.
     */
    public static final StreamCodec<ByteBuf, Reading> STREAM_CODEC =
            StreamCodec.of(
                    (buf, r) -> {
                        // Enums travel as one byte each, holding their ordinal, so reordering or
                        // inserting constants changes what older data decodes to.
                        buf.writeByte(r.medium.ordinal());
                        // Doubles are narrowed to float on the wire, so a decoded reading keeps
                        // only float precision.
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
                        GasMix.STREAM_CODEC.encode(buf, r.gas);
                        buf.writeFloat((float) r.sky.windMs);
                        buf.writeFloat((float) r.sky.windFromDeg);
                        buf.writeFloat((float) r.sky.humidityPct);
                        buf.writeFloat((float) r.sky.precipitation);
                        buf.writeFloat((float) r.sky.cloud);
                    },
                    buf ->
                            new Reading(
                                    pick(Medium.values(), buf.readByte()),
                                    buf.readFloat(),
                                    buf.readFloat(),
                                    buf.readFloat(),
                                    buf.readFloat(),
                                    buf.readFloat(),
                                    pick(LightZone.values(), buf.readByte()),
                                    buf.readBoolean(),
                                    buf.readFloat(),
                                    buf.readFloat(),
                                    pick(Trend.values(), buf.readByte()),
                                    GasMix.STREAM_CODEC.decode(buf),
                                    new Sky(
                                            buf.readFloat(),
                                            buf.readFloat(),
                                            buf.readFloat(),
                                            buf.readFloat(),
                                            buf.readFloat())));

    /** A reading without a sky over it. */
    public Reading(Medium medium, double pressureKpa, double temperatureC, double oxygenKpa, double depthM, double altitudeM, LightZone zone, boolean salt, double floorM, double coverM, Trend trend, GasMix gas) {
        // Sky.NONE leaves the wind direction and the humidity as NaN, so the matching accessors
        // answer NaN until a sky is added.
        this(medium, pressureKpa, temperatureC, oxygenKpa, depthM, altitudeM, zone, salt, floorM, coverM, trend, gas, Sky.NONE);
    }

    /**
     * A reading in plain air and without a sky. A sky can be added through {@link #withSky}.
     */
    public Reading(Medium medium, double pressureKpa, double temperatureC, double oxygenKpa,
                   double depthM, double altitudeM, LightZone zone, boolean salt,
                   double floorM, double coverM, Trend trend) {
        // GasMix.AIR is used whatever the medium, and the oxygen value passed in is kept as given
        // rather than computed from the mix.
        this(medium, pressureKpa, temperatureC, oxygenKpa, depthM, altitudeM, zone, salt,
                floorM, coverM, trend, GasMix.AIR);
    }

    public double pressureAtm() {
        return Physics.kpaToAtm(pressureKpa);
    }

    /** The wind here, in m/s. */
    public double windMs() {
        return sky.windMs;
    }

    /** The compass degree the wind blows from: 0 = N, 90 = E. */
    public double windFromDeg() {
        return sky.windFromDeg;
    }

    /** Relative humidity in percent, or NaN if unknown. */
    public double humidityPct() {
        return sky.humidityPct;
    }

    /** Precipitation falling on this point, 0..1. */
    public double precipitation() {
        return sky.precipitation;
    }

    /** The cloud cover above, 0..1. */
    public double cloud() {
        return sky.cloud;
    }

    /** The air density at this pressure and temperature. */
    public double airDensityKgM3() {
        return Physics.airDensity(pressureAtm(), temperatureC);
    }

    /**
     * This reading under the given sky.
     *
     * <p>Returns {@code this} when the sky is unchanged, so that case does not allocate.
     */
    public Reading withSky(Sky sky) {
        // Both the equals check and the field reads dereference sky, so a null sky fails here.
        if (sky.equals(this.sky)) return this;
        return new Reading(medium, pressureKpa, temperatureC, oxygenKpa, depthM, altitudeM, zone, salt, floorM, coverM, trend, gas, sky);
    }

    /** True when the medium is water. */
    public boolean underwater() {
        return medium == Medium.WATER;
    }

    /**
     * This reading, but with the air reported as {@code gas} and the oxygen partial pressure
     * recomputed from it.
     *
     * <p>Only air carries a gas mix; any other medium, or an unchanged mix, returns the reading
     * unchanged.
     */
    public Reading withGas(GasMix gas) {
        // Only air gets its oxygen recomputed; water, lava and solid readings keep their oxygen
        // and their mix.
        if (medium != Medium.AIR || gas.equals(this.gas)) {
            return this;
        }
        // The oxygen partial pressure is derived from the total pressure, so a new mix changes it
        // even though the pressure stays the same.
        return new Reading(medium, pressureKpa, temperatureC,
                gas.oxygenKpa(pressureKpa), depthM, altitudeM, zone, salt,
                floorM, coverM, trend, gas, sky);
    }

    /** {@code share} of this pressure, in atmospheres. */
    public double atOneAtm(double share) {
        // A share of 0.21 at 101.325 kPa gives 0.21 times the pressure in atmospheres.
        return share * pressureAtm();
    }

    /**
     * Round each component to its displayable precision (pressures to two decimals, temperature to
     * one, lengths to whole metres), so small jitter does not count as a change.
     */
    public Reading rounded() {
        // Medium, zone, salt and trend are kept as they are; gas and sky round themselves.
        return new Reading(medium,
                round(pressureKpa, 100.0),
                round(temperatureC, 10.0),
                round(oxygenKpa, 100.0),
                round(depthM, 1.0),
                round(altitudeM, 1.0),
                zone, salt,
                round(floorM, 1.0),
                round(coverM, 1.0),
                trend, gas.rounded(), sky.rounded());
    }

    private static double round(double v, double per) {
        // A factor of 100 keeps two decimals, so 101.3249 becomes 101.32; a factor of 1 rounds to
        // whole metres.
        return Math.round(v * per) / per;
    }

    /** The enum constant at {@code ordinal}, clamped to the valid range. */
    private static <E> E pick(E[] values, int ordinal) {
        // An out-of-range ordinal from a stream picks the nearest end constant instead of
        // throwing.
        return values[Math.clamp(ordinal, 0, values.length - 1)];
    }

    /**
     * The sky over one point: wind speed and direction, humidity, precipitation and cloud cover.
     */
    public record Sky(double windMs, double windFromDeg, double humidityPct, double precipitation,
            double cloud) {
        /** No sky: no wind, unknown direction and humidity, no precipitation or cloud. */
        public static final Sky NONE = new Sky(0.0, Double.NaN, Double.NaN, 0.0, 0.0);

        /** Whether the humidity is known. */
        public boolean knowsHumidity() {
            // Written positively because a NaN humidity must fail this, not pass it.
            return Double.isFinite(humidityPct);
        }

        /**
         * The same sky with the wind and precipitation taken away; humidity and cloud are kept.
         */
        public Sky sheltered() {
            // The direction goes to NaN along with the wind, which matches Sky.NONE.
            return new Sky(0.0, Double.NaN, this.humidityPct, 0.0, this.cloud);
        }

        /**
         * A direction of 356 rounds to 36 tens and wraps to 0, so north is always stored as 0 and
         * never as 360; NaN fields stay NaN.
         */
        public Sky rounded() {
            // Wind speed to 0.5 m/s, direction to 10 degrees, humidity to whole percent,
            // precipitation and cloud to 0.05.
            double from = Double.isFinite(windFromDeg)
                    ? Math.floorMod(Math.round(windFromDeg / 10.0), 36L) * 10.0
                    : Double.NaN;
            // Math.round turns NaN into 0, so unknown humidity is carried through separately.
            double humidity = Double.isFinite(humidityPct) ? Math.round(humidityPct) : Double.NaN;
            return new Sky(round(windMs, 2.0), from, humidity,
                    Math.round(precipitation * 20.0) / 20.0, Math.round(cloud * 20.0) / 20.0);
        }
    }

    /**
     * The ordinals are sent as bytes in STREAM_CODEC, so the order of the constants is part of the
     * wire format.
     */
    public enum Medium { AIR, WATER, LAVA, SOLID }

    /**
     * NONE is never returned by forDepth; it marks readings that are not wet.
     */
    public enum LightZone {
        NONE, SUNLIT, TWILIGHT, MIDNIGHT;

        /** The light zone for a wet reading at {@code depth} meters. */
        public static LightZone forDepth(double depth) {
            // The bands are 0 to below 200 m, 200 to below 1000 m, and 1000 m or more; a negative
            // depth counts as sunlit.
            if (depth < 200.0) return SUNLIT;
            return depth < 1000.0 ? TWILIGHT : MIDNIGHT;
        }
    }

    /**
     * The order is fixed by the byte encoding in STREAM_CODEC.
     */
    public enum Trend { RISING, STEADY, FALLING }
}
