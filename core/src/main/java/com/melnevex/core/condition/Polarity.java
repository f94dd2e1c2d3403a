/*
 * Classifies a condition as helping, harming or neither. It serialises by lowercase name in saved
 * data and through ConditionCodecs.enumStream on the network, and maps vanilla effect categories
 * one to one.
 */
package com.melnevex.core.condition;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Whether a condition helps, harms, or does neither.
 */
public enum Polarity implements StringRepresentable {
    BOON("boon"),
    BANE("bane"),
    NEUTRAL("neutral");

    public static final Codec<Polarity> CODEC = StringRepresentable.fromEnum(Polarity::values);

    public static final StreamCodec<ByteBuf, Polarity> STREAM_CODEC =
            ConditionCodecs.enumStream(values());

    private final String name;

    Polarity(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /** Translation key for the polarity's own name. */
    public String langKey() {
        // For BANE this gives "melnevex_core.condition.polarity.bane".
        return "melnevex_core.condition.polarity." + name;
    }

    public static Polarity of(MobEffectCategory category) {
        // The switch covers every category, so it needs no default.
        return switch (category) {
            case BENEFICIAL -> BOON;
            case HARMFUL -> BANE;
            case NEUTRAL -> NEUTRAL;
        };
    }
}
