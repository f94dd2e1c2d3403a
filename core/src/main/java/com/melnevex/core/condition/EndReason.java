package com.melnevex.core.condition;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** Why a run of a condition ended. */
public enum EndReason implements StringRepresentable {
    /** Its duration ran out. */
    EXPIRED("expired"),
    /**
     * Each serialized name also ends the translation key built by langKey.
     */
    CURED("cured"), REMOVED("removed"), REPLACED("replaced"), DIED("died"),
    /** The host's provider ended it. */
    PROVIDER("provider"),
    /** A resistance kept it from landing. */
    RESISTED("resisted");

    public static final Codec<EndReason> CODEC = StringRepresentable.fromEnum(EndReason::values);
    /**
     * ConditionCodecs.enumStream is given values(), so the order of the constants may matter on
     * the wire.
     */
    public static final StreamCodec<ByteBuf, EndReason> STREAM_CODEC = ConditionCodecs.enumStream(values());

    private final String name;

    EndReason(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /** The translation key for this reason. */
    public String langKey() {
        // For example, DIED gives melnevex_core.condition.ended.died.
        return "melnevex_core.condition.ended." + name;
    }
}
