/*
 * Reads resistance points from an entity's attributes and turns them into a scaled amount, a full
 * check against a rule, or a temperature tolerance changed by thermal points. Entities without the
 * attribute count as having zero points.
 */
package com.melnevex.core.resist;

import com.melnevex.core.environment.Tolerance;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * Reads an entity's resistances and applies them.
 */
public final class Resistances {

    /** The entity's points of {@code kind}; zero when it lacks the attribute. */
    public static double value(LivingEntity entity, ResistKind kind) {
        AttributeInstance instance = entity.getAttribute(kind.attribute());
        // Zero points change nothing downstream: factor(0) is 1 and the tolerance comes back
        // unchanged.
        return instance == null ? 0.0 : instance.getValue();
    }

    /** {@code amount} after the entity's {@code kind} resistance. */
    public static double scale(LivingEntity entity, ResistKind kind, double amount) {
        // An amount of 10 becomes 5 with 100 points and 20 with -100 points.
        return amount * ResistMath.factor(value(entity, kind));
    }

    /** The entity's resistance against {@code rule} at a zero-based {@code level}. */
    public static Resisted check(LivingEntity entity, ResistRule rule, int level) {
        double points = value(entity, rule.resistance());
        double strength = rule.strengthAt(level);
        return new Resisted(rule.resistance(), points, strength, ResistMath.outcome(points, strength));
    }

    /** A body's tolerance with its temperature span widened (or narrowed) by thermal resistance. */
    public static Tolerance tolerance(LivingEntity entity, Tolerance base) {
        double widen = ResistMath.widenDegrees(value(entity, ResistKind.THERMAL));
        // Returns base itself when there is no widening, so callers may get the same object back.
        if (widen == 0.0) return base;
        Tolerance.Range t = base.temperatureC();
        // A span of 10..30 with -15 points (widening -3) becomes 13..27; with -60 points (widening
        // -12) it would be 22..18, so both ends become 20.
        double min = t.min() - widen;
        double max = t.max() + widen;
        // A weakness can at most close the span to its middle.
        if (min > max) min = max = (t.min() + t.max()) / 2.0;
        // Only the temperature range changes; breathing and the pressure values are carried over
        // from base.
        return new Tolerance(base.breathes(), base.pressureAtm(), base.comfortAtm(), new Tolerance.Range(min, max));
    }

    private Resistances() {}
}
