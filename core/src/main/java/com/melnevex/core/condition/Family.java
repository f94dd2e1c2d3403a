/*
 * Lists the condition families, each with a lowercase serialized name that its codec and its
 * translation key are built from.
 */
package com.melnevex.core.condition;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * The nineteen condition families.
 */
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
    COOLDOWN("cooldown"),
    WARD("ward"),
    BOND("bond"),
    SYMBIONT("symbiont"),
    HABIT("habit"),
    MARK("mark"),
    MUTATION("mutation"),
    IMPLANT("implant"),
    CLASS("class"),
    REMEDY("remedy");

    /**
     * Encodes each family by its serialized name rather than its ordinal, so changing a name
     * string breaks existing saved data.
     */
    public static final Codec<Family> CODEC =
            StringRepresentable.fromEnum(Family::values);

    public static final StreamCodec<ByteBuf, Family> STREAM_CODEC =
            ConditionCodecs.enumStream(values());

    private final String name;

    Family(String name) {
        this.name = name;
    }

    @Override public String getSerializedName() {
        return name;
    }

    /** Translation key of the family's name. */
    public String langKey() {
        // For example, AILMENT gives "melnevex_core.condition.family.ailment".
        return "melnevex_core.condition.family." + name;
    }
}
