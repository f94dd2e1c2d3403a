/*
 * Pairs a resistance kind with an optional base strength and scales that strength by level. The
 * codec reads an object with a resistance name and an optional numeric strength; leaving strength
 * out makes the ailment unblockable.
 */
package com.melnevex.core.resist;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/**
 * Which resistance an ailment answers to, and how strong it is.
 *
 * @param resistance the resistance that softens it
 * @param strength   the points needed to block it at its first level; empty when it can only be
 *                   softened, never blocked
 */
public record ResistRule(ResistKind resistance, Optional<Double> strength) {

    /** Strength added per level above the first. */
    public static final double PER_LEVEL = 10.0;

    /**
     * optionalFieldOf yields an empty Optional when the field is absent and omits the field when
     * encoding an empty one.
     */
    public static final Codec<ResistRule> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResistKind.CODEC.fieldOf("resistance").forGetter(ResistRule::resistance),
            Codec.DOUBLE.optionalFieldOf("strength").forGetter(ResistRule::strength)
    ).apply(i, ResistRule::new));

    /** An ailment blocked by {@code strength} points of {@code resistance}. */
    public static ResistRule of(ResistKind resistance, double strength) {
        return new ResistRule(resistance, Optional.of(strength));
    }

    /** An ailment {@code resistance} softens but never blocks. */
    public static ResistRule unblockable(ResistKind resistance) {
        return new ResistRule(resistance, Optional.empty());
    }

    /** Whether enough resistance blocks it at all. */
    public boolean blockable() {
        return strength.isPresent();
    }

    /**
     * The strength at a zero-based level (an effect amplifier, or a condition's stage minus one);
     * infinite when unblockable.
     */
    public double strengthAt(int level) {
        // Adds 10 per level, so base 20 at level 2 gives 40. Negative levels count as 0, and an
        // empty strength returns positive infinity so ResistMath.blocks never passes.
        return strength.map(s -> s + PER_LEVEL * Math.max(0, level)).orElse(Double.POSITIVE_INFINITY);
    }
}
