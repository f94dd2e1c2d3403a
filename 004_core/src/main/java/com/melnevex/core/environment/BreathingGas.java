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
 * to none.
 */
public record BreathingGas(
        double oxygen,
        double helium,
        double pressureAtm,
        double volumeL
) {
    /** A 12 L tank of air at 200 atm. */
    public static final BreathingGas AIR_TANK = new BreathingGas(0.2095, 0.0, 200.0, 12.0);

    public static final Codec<BreathingGas> CODEC = RecordCodecBuilder.<BreathingGas>create(i -> i.group(
            Codec.doubleRange(0.0, 1.0).fieldOf("oxygen").forGetter(BreathingGas::oxygen),
            Codec.doubleRange(0.0, 1.0).optionalFieldOf("helium", 0.0).forGetter(BreathingGas::helium),
            Codec.doubleRange(0.0, 1000.0).fieldOf("pressure_atm").forGetter(BreathingGas::pressureAtm),
            Codec.doubleRange(0.0, 100000.0).fieldOf("volume_l").forGetter(BreathingGas::volumeL)
    ).apply(i, BreathingGas::new)).validate(g -> g.oxygen + g.helium <= 1.0 + 1e-9
            ? DataResult.success(g)
            : DataResult.error(() -> "oxygen and helium add up to more than the whole mix: " + g));

    public static final StreamCodec<ByteBuf, BreathingGas> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, BreathingGas::oxygen,
            ByteBufCodecs.DOUBLE, BreathingGas::helium,
            ByteBufCodecs.DOUBLE, BreathingGas::pressureAtm,
            ByteBufCodecs.DOUBLE, BreathingGas::volumeL,
            BreathingGas::new);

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
        return surfaceLitres() / Math.max(1e-6, litresPerMinute * Math.max(1.0, ambientAtm));
    }
}
