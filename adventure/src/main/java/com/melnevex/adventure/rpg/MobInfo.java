/*
 * Holds a mob's level and affix mask, with a map codec whose absent fields default to 0 and a
 * network codec that writes both as var-ints; has, elite and champion all read the same mask
 * through Affix bits.
 */
package com.melnevex.adventure.rpg;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A scaled mob's level and affix mask. Level 0 is an unscaled mob; one affix makes an elite, two
 * a champion.
 */
public record MobInfo(int level, int affixes) {

    public static final MobInfo NONE = new MobInfo(0, 0);

    /**
     * Both fields are optional, so stored data lacking them decodes as NONE.
     */
    public static final MapCodec<MobInfo> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("level", 0).forGetter(MobInfo::level),
            Codec.INT.optionalFieldOf("affixes", 0).forGetter(MobInfo::affixes)
    ).apply(i, MobInfo::new));

    public static final StreamCodec<ByteBuf, MobInfo> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MobInfo::level,
            ByteBufCodecs.VAR_INT, MobInfo::affixes,
            MobInfo::new);

    /** True once the mob has been given a level. */
    public boolean scaled() {
        return level > 0;
    }

    public boolean elite() {
        return affixes != 0;
    }

    public boolean champion() {
        // Counts set bits, so a mask of 0b11 is a champion and also an elite, and every champion
        // is an elite.
        return Integer.bitCount(affixes) >= 2;
    }

    public boolean has(Affix affix) {
        return (affixes & affix.bit()) != 0;
    }
}
