/*
 * Holds the immutable list of first stamps on a machine and converts it for saving (Codec) and for
 * the network (StreamCodec). The with method returns a new value rather than changing this one.
 * Both codecs write the tier by number and the beat by ordinal, and read them back through
 * Tier.clamp and FirstsLedger.beat, so out-of-range numbers land on a valid value.
 */
package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The marks a machine carries for being the one that reached an age first:
 * which age, and the company (maker) that reached it.
 */
public record FirstStamps(List<Stamp> stamps) {

    public record Stamp(Tier tier, String maker, FirstsLedger.Beat beat) {
        /**
         * beat may be absent when reading; a missing value reads as 0, the first Beat constant,
         * FIRST_LIGHT.
         */
        public static final Codec<Stamp> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("tier").forGetter(s -> s.tier().number()),
                Codec.STRING.fieldOf("maker").forGetter(Stamp::maker),
                Codec.INT.optionalFieldOf("beat", 0).forGetter(s -> s.beat().ordinal()))
                .apply(i, (t, m, b) -> new Stamp(Tier.clamp(t), m, FirstsLedger.beat(b))));

        public static final StreamCodec<ByteBuf, Stamp> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, s -> s.tier().number(),
                ByteBufCodecs.STRING_UTF8, Stamp::maker,
                ByteBufCodecs.VAR_INT, s -> s.beat().ordinal(),
                (t, m, b) -> new Stamp(Tier.clamp(t), m, FirstsLedger.beat(b)));
    }

    public static final FirstStamps EMPTY = new FirstStamps(List.of());

    public static final Codec<FirstStamps> CODEC =
            Stamp.CODEC.listOf().xmap(FirstStamps::new, FirstStamps::stamps);

    public static final StreamCodec<ByteBuf, FirstStamps> STREAM_CODEC =
            Stamp.STREAM_CODEC.apply(ByteBufCodecs.list()).map(FirstStamps::new, FirstStamps::stamps);

    public FirstStamps {
        // Copies into an unmodifiable list, so the record cannot be changed through the list it
        // was given or the list it returns.
        stamps = List.copyOf(stamps);
    }

    public boolean isEmpty() {
        return stamps.isEmpty();
    }

    /** These stamps and one more. */
    public FirstStamps with(Stamp stamp) {
        // Copies first because stamps is unmodifiable; the constructor then copies again.
        List<Stamp> out = new ArrayList<>(stamps);
        out.add(stamp);
        return new FirstStamps(out);
    }
}
