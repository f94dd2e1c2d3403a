package com.melnevex.adventure.gear;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The inlay on a piece of gear: its material kind (see {@link Inlays}) and how many grains of it
 * have been worked in. The bonuses belong to the kind; the grains only set their share.
 */
public record Inlay(String kind, int grains) {

    /** Grains needed for a bonus at half strength. */
    public static final int HALF = 8;

    /** The most grains one inlay can hold. */
    public static final int MAX_GRAINS = 9999;

    /** The grain count from which the piece gets the enchantment glint. */
    public static final int GLINT_AT = 16;

    /** One tempering level is this many grains. */
    public static final int GRAINS_PER_LEVEL = 8;

    public static final Codec<Inlay> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("kind").forGetter(Inlay::kind),
            Codec.intRange(1, MAX_GRAINS).fieldOf("grains").forGetter(Inlay::grains))
            .apply(i, Inlay::new));

    public static final StreamCodec<ByteBuf, Inlay> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Inlay::kind, ByteBufCodecs.VAR_INT, Inlay::grains, Inlay::new);

    /** The grain count is clamped to 1..{@link #MAX_GRAINS}. */
    public Inlay {
        // A record of 0 grains is impossible; even a zero or negative count becomes 1.
        grains = Math.clamp(grains, 1, MAX_GRAINS);
    }

    /**
     * Share of a bonus' full value at {@code grains}. {@link #HALF} buys half, and nothing ever
     * buys all: the curve approaches full and never arrives.
     */
    public static double share(int grains) {
        // Worked values: 8 grains gives 8/16 = 0.5, 24 gives 0.75, and MAX_GRAINS gives about
        // 0.9992.
        return grains <= 0 ? 0 : (double) grains / (grains + HALF);
    }

    /** Share of this inlay's full bonus values. */
    public double share() {
        return share(grains);
    }

    /** Tempering levels an add is worth, never less than one. */
    public static int levels(int added) {
        // Rounds up: 1 to 8 grains costs 1 level and 9 costs 2. A zero or negative add still costs
        // 1.
        return Math.max(1, (added + GRAINS_PER_LEVEL - 1) / GRAINS_PER_LEVEL);
    }
}
