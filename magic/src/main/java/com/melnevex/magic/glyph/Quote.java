/*
 * Shows how an effect prices one step at a place, as an immutable value built in stages. One of
 * the four factories sets the kind and the work, then times, refuse and leaves each return a copy
 * with one more part filled in. Only WORK is paid up front, and PER_TARGET work is an estimate
 * paid as the cast lands. The multiplier scales the effect's power, and a non-null refusal marks
 * the step as refused.
 */
package com.melnevex.magic.glyph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * An effect's estimate of a step on a {@link com.melnevex.magic.cast.Place}:
 * how its work is paid, the place's multiplier on it and why, a refusal, and
 * what the step leaves behind.
 *
 * @param kind       how the work is paid
 * @param work       tuft of work; taken up front for {@link Kind#WORK}, per target as the cast runs for {@link Kind#PER_TARGET}
 * @param note       what the work is, as text
 * @param multiplier the place's factor on the effect's power
 * @param cause      why the place scales it
 * @param refusal    why the place refuses the step, or null
 * @param leaves     what the step leaves behind
 */
public record Quote(Kind kind, double work, @Nullable Component note, double multiplier,
        @Nullable Component cause, @Nullable Component refusal, List<Component> leaves) {

    /** How a step's work is paid. */
    public enum Kind {
        /** No work to speak of. */
        NONE,
        /** Downhill: the world does the work. */
        FREE,
        /** Work paid up front. */
        WORK,
        /** Work paid per target as the cast lands. */
        PER_TARGET
    }

    /** Nothing: no work, no refusal, the place changes nothing. */
    public static final Quote NONE = none();

    public Quote {
        // Makes leaves unmodifiable for every path, including records built directly. A null
        // element is rejected.
        leaves = List.copyOf(leaves);
    }

    public static Quote none() {
        // A multiplier of 1.0 means the place does not scale the power at all.
        return new Quote(Kind.NONE, 0, null, 1.0, null, null, List.of());
    }

    /** Downhill work the world does for nothing. */
    public static Quote free(Component note) {
        // Work is 0 by definition, whatever the note says.
        return new Quote(Kind.FREE, 0, note, 1.0, null, null, List.of());
    }

    /** Work paid before the effect acts. */
    public static Quote work(double tuft, Component note) {
        // Negative work is clamped, so work(-3, note) holds 0.
        return new Quote(Kind.WORK, Math.max(0, tuft), note, 1.0, null, null, List.of());
    }

    /** Work paid per target reached, estimated here. */
    public static Quote perTarget(double tuft, Component note) {
        // Clamped the same way as work.
        return new Quote(Kind.PER_TARGET, Math.max(0, tuft), note, 1.0, null, null, List.of());
    }

    /** The part taken before the effect acts. */
    public double upFront() {
        // perTarget(5, note) gives 0 here, and work(5, note) gives 5.
        return kind == Kind.WORK ? work : 0;
    }

    public boolean refused() {
        return refusal != null;
    }

    /** This quote, refused by the place for {@code why}. */
    public Quote refuse(Component why) {
        // A second refuse replaces the first reason rather than adding to it.
        return new Quote(kind, work, note, multiplier, cause, why, leaves);
    }

    /** This quote with the place's multiplier and its cause. */
    public Quote times(double multiplier, Component cause) {
        // This replaces the factor rather than multiplying it, so times(2) followed by times(3)
        // leaves 3.
        return new Quote(kind, work, note, multiplier, cause, refusal, leaves);
    }

    /** This quote, leaving these things besides. */
    public Quote leaves(Component... more) {
        // Earlier leaves are kept, and the new ones follow them in order.
        List<Component> all = new ArrayList<>(leaves);
        all.addAll(List.of(more));
        return new Quote(kind, work, note, multiplier, cause, refusal, all);
    }
}
