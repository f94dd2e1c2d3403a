/*
 * Records an ended condition and serialises it two ways: a Codec for saved data, tolerant of
 * missing optional fields, and a StreamCodec for the network, which always writes every field.
 */
package com.melnevex.core.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * The record kept of a condition that has ended: what it was, its level and polarity,
 * how and when it ended, and optionally who ended it.
 */
public record RecentEnd(
        Identifier id,
        boolean effect,
        int level,
        Polarity polarity,
        EndReason reason,
        long at,
        Optional<Component> by
) {
    /**
     * Only id, reason and at are required. A missing effect reads as false, a missing level as 0
     * and a missing polarity as NEUTRAL, and an empty by is left out of the output.
     */
    public static final Codec<RecentEnd> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("id").forGetter(RecentEnd::id),
            Codec.BOOL.optionalFieldOf("effect", false).forGetter(RecentEnd::effect),
            Codec.INT.optionalFieldOf("level", 0).forGetter(RecentEnd::level),
            Polarity.CODEC.optionalFieldOf("polarity", Polarity.NEUTRAL).forGetter(RecentEnd::polarity),
            EndReason.CODEC.fieldOf("reason").forGetter(RecentEnd::reason),
            Codec.LONG.fieldOf("at").forGetter(RecentEnd::at),
            ComponentSerialization.CODEC.optionalFieldOf("by").forGetter(RecentEnd::by)
    ).apply(i, RecentEnd::new));

    /**
     * Fields are written and read in exactly this order, so both sides must agree on it. Level and
     * time are variable-length integers, and the optional ender goes through
     * ConditionCodecs.OPTIONAL_COMPONENT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecentEnd> STREAM_CODEC =
            StreamCodec.composite(
                    Identifier.STREAM_CODEC, RecentEnd::id,
                    ByteBufCodecs.BOOL, RecentEnd::effect,
                    ByteBufCodecs.VAR_INT, RecentEnd::level,
                    Polarity.STREAM_CODEC, RecentEnd::polarity,
                    EndReason.STREAM_CODEC, RecentEnd::reason,
                    ByteBufCodecs.VAR_LONG, RecentEnd::at,
                    ConditionCodecs.OPTIONAL_COMPONENT, RecentEnd::by,
                    RecentEnd::new);
}
