package com.melnevex.core.condition;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** Shared stream/codec plumbing for the condition records. Internal to the package. */
final class ConditionCodecs {
    private ConditionCodecs() {}

    /** Enums cross the wire as their ordinal; an out-of-range ordinal decodes as the first constant. */
    static <E extends Enum<E>> StreamCodec<ByteBuf, E> enumStream(E[] values) {
        // Guards against a bad ordinal from a peer instead of throwing an index error.
        return ByteBufCodecs.VAR_INT.map(i -> values[i >= 0 && i < values.length ? i : 0], Enum::ordinal);
    }

    static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_COMPONENT =
        ComponentSerialization.OPTIONAL_STREAM_CODEC;

    static final StreamCodec<ByteBuf, Optional<Identifier>> OPTIONAL_ID =
        ByteBufCodecs.optional(Identifier.STREAM_CODEC);

    /** A length-capped component list for the wire: a mis-sized packet throws rather than trusting a peer. */
    static StreamCodec<RegistryFriendlyByteBuf, List<Component>> components(int max) {
        // Decoding a list longer than max throws. Encoding one needs callers to cap it first,
        // which the Condition constructor does.
        return ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list(max));
    }

    /** An immutable copy of {@code list} truncated to {@code max} entries. */
    static <T> List<T> capped(List<T> list, int max) {
        // A short list is still copied, so the result is immutable either way.
        return List.copyOf(list.size() <= max ? list : new ArrayList<>(list.subList(0, max)));
    }
}
