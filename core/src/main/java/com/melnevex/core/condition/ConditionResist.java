/*
 * Connects condition landing to the resistance system: resist checks the holder through
 * Resistances.check, posts a ResistedEvent, and then either rejects the condition or records the
 * reading in a copy of its data. factor and stageTicks read that recorded value back, so their
 * softening stays as it was at landing even when the holder's attribute changes later. openStage
 * instead reads the holder's current points each time it is called.
 */
package com.melnevex.core.condition;

import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistMath;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.core.resist.Resisted;
import com.melnevex.core.resist.ResistedEvent;
import com.melnevex.core.resist.Resistances;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Resistance applied to conditions. A kind with a {@link ConditionKind#resist() resist rule} is
 * checked when it lands: blocked, it never lands; otherwise the holder's resistance is stored on
 * the condition ({@value #KEY} in its data: {@code resistance}, {@code value}, {@code percent}) and
 * softens it from then on: slower stages, stages held back, and a factor for its harm.
 */
public final class ConditionResist {

    /** The data key the resistance is stored under. */
    public static final String KEY = "melnevex_core.resist";

    /** The slowest a resisted stage clock may run, as a factor of its own length. */
    private static final double MIN_FACTOR = 0.1;

    private ConditionResist() {
    }

    /**
     * Checks an incoming condition against the holder's resistance and posts a
     * {@link ResistedEvent}.
     *
     * @return the condition with its resistance recorded, or empty when blocked
     */
    static Optional<Condition> resist(LivingEntity holder, ConditionKind kind, Condition condition) {
        Optional<ResistRule> rule = kind.resist();
        // Conditions that already carry a resistance (a provider's own reading) keep it.
        if (rule.isEmpty() || condition.data().contains(KEY)) {
            return Optional.of(condition);
        }
        // The level is zero-based: stage 1 checks level 0, and a stage of 0 or below also checks
        // 0. openStage uses the same offset through strengthAt(s - 1).
        int level = Math.max(0, condition.stage() - 1);
        Resisted result = Resistances.check(holder, rule.get(), level);
        // The event is posted for every checked condition, whether it is blocked, softened or left
        // untouched.
        NeoForge.EVENT_BUS.post(new ResistedEvent(holder, condition.kind(), level, result));
        if (result.blocked()) {
            return Optional.empty();
        }
        // A zero reading adds no tag; value() reads a missing tag as 0 anyway, so the result is
        // the same.
        if (result.value() == 0.0) {
            return Optional.of(condition);
        }
        CompoundTag resist = new CompoundTag();
        resist.putString("resistance", result.resistance().id());
        resist.putDouble("value", result.value());
        resist.putInt("percent", ResistMath.percent(result.value()));
        // The data is copied before the key is added, so the incoming condition's tag is left
        // unchanged.
        CompoundTag data = condition.data().copy();
        data.put(KEY, resist);
        return Optional.of(condition.withData(data));
    }

    /** The resistance points recorded on the condition; zero when none. */
    static double value(Condition condition) {
        // A missing tag and a missing "value" entry both read as 0.
        return condition.data().getCompound(KEY).map(t -> t.getDoubleOr("value", 0.0)).orElse(0.0);
    }

    /** The multiplier the recorded resistance puts on the condition's harm (1 when none). */
    public static double factor(Condition condition) {
        return ResistMath.factor(value(condition));
    }

    /** A stage length stretched by the recorded resistance (shortened by a weakness). */
    public static int stageTicks(int stageTicks, Condition condition) {
        if (stageTicks <= 0) {
            return stageTicks;
        }
        // Divides by the factor: at 100 ticks, a factor of 0.5 gives 200, and 0.05 is raised to
        // 0.1, giving 1000, so resistance can stretch a stage at most tenfold. A factor above 1
        // shortens the stage, but never below 1 tick; a length of zero or less is returned
        // unchanged.
        return (int) Math.max(1, Math.round(stageTicks / Math.max(MIN_FACTOR, factor(condition))));
    }

    /**
     * The stage the condition may climb to: resistance that blocks a higher stage's strength
     * holds it below that stage. Never lower than the stage it already has.
     */
    public static int openStage(LivingEntity holder, Condition condition, int stage) {
        if (stage <= condition.stage()) {
            return stage;
        }
        // The kind is looked up again by id; an unregistered kind, or one with no rule, climbs to
        // the requested stage freely.
        Optional<ResistRule> rule = ConditionKinds.get(condition.kind()).flatMap(ConditionKind::resist);
        if (rule.isEmpty()) {
            return stage;
        }
        double points = Resistances.value(holder, rule.get().resistance());
        // Checks each new stage in turn and stops at the first one blocked. With the test venom,
        // climbing from 1 to 3 with 55 points checks strengthAt(1) = 50, which blocks, so the
        // result is 1.
        for (int s = condition.stage() + 1; s <= stage; s++) {
            if (ResistMath.blocks(points, rule.get().strengthAt(s - 1))) {
                return s - 1;
            }
        }
        return stage;
    }

    /** What blocked an ailment, for its recent-end line. */
    public static Component blockedBy(Resisted result) {
        // The resistance value is rounded to a whole number for display.
        return Component.translatable("melnevex_core.condition.blocked_by", name(result.resistance()),
                Math.round(result.value()));
    }

    /** A resistance's display name. */
    static Component name(ResistKind kind) {
        return Component.translatable("attribute.melnevex_core." + kind.id() + "_resistance");
    }
}
