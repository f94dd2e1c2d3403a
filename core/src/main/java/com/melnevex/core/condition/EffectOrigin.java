package com.melnevex.core.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One application of the condition's effect, and who was responsible for it.
 *
 * <p>{@code endsAt} is the game time the application ends; a negative value means it never ends.
 */
public record EffectOrigin(int amplifier, long endsAt, Origin origin) {

    /**
     * In the ledger's own usage endsAt is -1 for never ending, but any negative value decodes and
     * reads as infinite.
     */
    public static final Codec<EffectOrigin> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("amplifier").forGetter(EffectOrigin::amplifier),
            Codec.LONG.fieldOf("ends_at").forGetter(EffectOrigin::endsAt),
            Origin.CODEC.fieldOf("origin").forGetter(EffectOrigin::origin)
    ).apply(i, EffectOrigin::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, EffectOrigin> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, EffectOrigin::amplifier,
            ByteBufCodecs.VAR_LONG, EffectOrigin::endsAt,
            Origin.STREAM_CODEC, EffectOrigin::origin,
            EffectOrigin::new
    );

    public boolean infinite() {
        return endsAt < 0;
    }

    public boolean live(long now) {
        // An entry stops being live on the exact tick endsAt equals now.
        return endsAt < 0 || endsAt > now;
    }
}
