/*
 * Holds a tank's gas mix and fill state as an immutable record; every change returns a new
 * instance. Volumes are counted as surface litres, pressure times vessel litres. fill blends in
 * added gas, breathe removes gas, and the two minutes methods turn the contents into time left at
 * a depth.
 */
package com.melnevex.core.environment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The gas in a tank: its composition, fill pressure and volume.
 *
 * Oxygen and helium are fractions of the mix; nitrogen is whatever is left, so
 * oxygen and helium may not add up to more than the whole mix. Helium defaults
 * to none. The vessel is filled to at most {@code maxFillAtm}, its rating.
 */
public record BreathingGas(
        double oxygen,
        double helium,
        double pressureAtm,
        double volumeL,
        double maxFillAtm
) {
    /** The rating of a vessel made without one, in atm: what {@link #AIR_TANK} is filled to. */
    public static final double MAX_FILL_ATM = 200.0;

    /** A vessel of the usual rating, {@link #MAX_FILL_ATM}. */
    public BreathingGas(double oxygen, double helium, double pressureAtm, double volumeL) {
        this(oxygen, helium, pressureAtm, volumeL, MAX_FILL_ATM);
    }

    /** A 12 L tank of air at 200 atm. */
    public static final BreathingGas AIR_TANK = new BreathingGas(0.2095, 0.0, 200.0, 12.0);

    /**
     * The ranges and the sum check apply only when decoding saved data; the 1e-9 allowance lets a
     * mix summing to 1 pass despite rounding.
     */
    public static final Codec<BreathingGas> CODEC = RecordCodecBuilder.<BreathingGas>create(i -> i.group(
            Codec.doubleRange(0.0, 1.0).fieldOf("oxygen").forGetter(BreathingGas::oxygen),
            Codec.doubleRange(0.0, 1.0).optionalFieldOf("helium", 0.0).forGetter(BreathingGas::helium),
            Codec.doubleRange(0.0, 1000.0).fieldOf("pressure_atm").forGetter(BreathingGas::pressureAtm),
            Codec.doubleRange(0.0, 100000.0).fieldOf("volume_l").forGetter(BreathingGas::volumeL),
            Codec.doubleRange(0.0, 1000.0).optionalFieldOf("max_fill_atm", MAX_FILL_ATM).forGetter(BreathingGas::maxFillAtm)
    ).apply(i, BreathingGas::new)).validate(g -> g.oxygen + g.helium <= 1.0 + 1e-9
            ? DataResult.success(g)
            : DataResult.error(() -> "oxygen and helium add up to more than the whole mix: " + g));

    /**
     * Sends the five raw doubles in this order, with no range or sum check.
     */
    public static final StreamCodec<ByteBuf, BreathingGas> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, BreathingGas::oxygen,
            ByteBufCodecs.DOUBLE, BreathingGas::helium,
            ByteBufCodecs.DOUBLE, BreathingGas::pressureAtm,
            ByteBufCodecs.DOUBLE, BreathingGas::volumeL,
            ByteBufCodecs.DOUBLE, BreathingGas::maxFillAtm,
            BreathingGas::new);

    /** The same gas and vessel at another pressure, never below zero. */
    public BreathingGas withPressure(double atm) {
        // Clamping means a tank drawn past empty reads 0 atm instead of a negative pressure.
        return new BreathingGas(oxygen, helium, Math.max(0.0, atm), volumeL, maxFillAtm);
    }

    /**
     * Adds {@code litres} (at surface pressure) of a gas with these oxygen and helium fractions, up to
     * {@code maxAtm}; the mix is the litre-weighted blend of what was there and what came in.
     */
    public BreathingGas fill(double litres, double addedOxygen, double addedHelium, double maxAtm) {
        // room is the surface litres that still fit below maxAtm. A 12 L tank at 100 atm with
        // maxAtm 200 has room 1200. Adding 600 L of pure oxygen to its air gives total 1800,
        // oxygen (251.4 + 600) / 1800 ≈ 0.473 and pressure 150 atm.
        double room = Math.max(0.0, (maxAtm - pressureAtm) * volumeL);
        double added = Math.clamp(litres, 0.0, room);
        double held = surfaceLitres();
        // Nothing to add, an empty result or a vessel with no volume leaves the tank unchanged.
        if (added <= 0.0 || held + added <= 0.0 || volumeL <= 0.0) return this;
        double total = held + added;
        return new BreathingGas((oxygen * held + addedOxygen * added) / total,
                (helium * held + addedHelium * added) / total, total / volumeL, volumeL, maxFillAtm);
    }

    /** Litres (at surface pressure) a regulator can still draw against this ambient pressure. */
    public double usableLitres(double ambientAtm) {
        // Only gas above the ambient pressure can be drawn: 200 atm in 12 L at 3 atm ambient gives
        // 197 × 12 = 2364 L.
        return Math.max(0.0, pressureAtm - Math.max(0.0, ambientAtm)) * volumeL;
    }

    /** The tank after {@code litres} (at surface pressure) were breathed from it. */
    public BreathingGas breathe(double litres) {
        // Breathing 120 surface litres from a 12 L tank drops it by 10 atm.
        return volumeL <= 0.0 ? this : withPressure(pressureAtm - Math.max(0.0, litres) / volumeL);
    }

    /** Minutes of usable gas left at this ambient pressure, breathing this many surface litres a minute. */
    public double minutesLeft(double ambientAtm, double litresPerMinute) {
        // Use per minute scales with ambient pressure, never below the surface rate; the 1e-6
        // guards a zero rate. At 3 atm and 20 L/min that is 60 L/min, so 2364 L lasts about 39.4
        // minutes.
        return usableLitres(ambientAtm) / Math.max(1e-6, litresPerMinute * Math.max(1.0, ambientAtm));
    }

    /** Whatever is left of the mix after oxygen and helium. */
    public double nitrogen() {
        return Math.max(0.0, 1.0 - oxygen - helium);
    }

    /** Litres the tank holds at surface pressure. */
    public double surfaceLitres() {
        return pressureAtm * volumeL;
    }

    /** Minutes left to someone at this ambient pressure, breathing this many litres a minute at the surface. */
    public double minutesAt(double ambientAtm, double litresPerMinute) {
        // Unlike minutesLeft this counts every surface litre, including what ambient pressure
        // would hold back: 2400 L at 60 L/min gives 40 minutes.
        return surfaceLitres() / Math.max(1e-6, litresPerMinute * Math.max(1.0, ambientAtm));
    }
}
