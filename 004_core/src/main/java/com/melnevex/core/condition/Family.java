package com.melnevex.core.condition;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** The kinds of condition, each with a translation key for its name. */
public enum Family implements StringRepresentable {
    EFFECT("effect"),
    ENVIRONMENT("environment"),
    AILMENT("ailment"),
    DISEASE("disease"),
    CURSE("curse"),
    AFFLICTION("affliction"),
    PACT("pact"),
    TIME("time"),
    DREAM("dream"),
    COOLDOWN("cooldown");

    public static final Codec<Family> CODEC = StringRepresentable.fromEnum(Family::values);
    /**
     * Built from values(), so reordering the constants may change the network encoding.
     */
    public static final StreamCodec<ByteBuf, Family> STREAM_CODEC = ConditionCodecs.enumStream(values());

    private final String name;

    Family(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /** The translation key for this family's name. */
    public String langKey() {
        // For example, CURSE gives melnevex_core.condition.family.curse.
        return "melnevex_core.condition.family." + name;
    }
}
