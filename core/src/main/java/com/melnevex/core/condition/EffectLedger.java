package com.melnevex.core.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The splicing arithmetic for the effect ledger a host keeps on each target, so a condition can tell
 * who was responsible for the effect standing.
 *
 * <p>Vanilla gives you one {@code MobEffectInstance} per effect id. Apply a second one and it either
 * raises the amplifier, extends the duration, or slots "underneath" and surfaces when the top one
 * expires. The ledger keeps the <em>stack</em> instead, newest first.
 *
 * <p>{@link #outcome} is the pure rule; {@link #record} applies it to a ledger and returns
 * {@code null} when the effect did not change, so the host only writes the ledger back when it did.
 */
public final class EffectLedger {

    private EffectLedger() {
    }

    /** One encounter: an amplifier and its duration in ticks. A duration of {@code -1} is infinite. */
    public record Dose(int amplifier, int duration) {

        public boolean infinite() {
            // Only exactly -1 counts as infinite here; any other negative duration is compared as
            // a plain number.
            return duration == -1;
        }

        public boolean shorterThan(Dose other) {
            // An infinite dose is never shorter. A finite one is shorter than anything infinite,
            // or than a longer finite one. Equal durations are not shorter either way.
            return !infinite() && (duration < other.duration || other.infinite());
        }
    }

    /** What happened when an incoming dose met the existing one. */
    public enum Outcome {
        /** Nothing there: it goes on top. */
        NEW,
        /** Stronger and at least as long: it takes over. */
        TAKES_OVER,
        /** Stronger but expiring first: it takes over and hides the old one underneath until it runs out. */
        TAKES_OVER_HIDING_OLD,
        /** Same strength and longer: it replaces the old one; the same source keeps its original onset time. */
        EXTENDS,
        /** Weaker but longer: it joins behind the top and surfaces when the top falls away. */
        JOINS_HIDDEN,
        /** Neither stronger nor longer: vanilla keeps the old one; so does the ledger. Nothing changed. */
        IGNORED
    }

    /** The outcome of {@code incoming} meeting {@code old}. {@code old == null} means none is present. */
    public static Outcome outcome(@Nullable Dose old, Dose incoming) {
        if (old == null) {
            return Outcome.NEW;
        }
        // Strength is checked before duration, so a stronger dose always takes over, even when it
        // is much shorter.
        if (incoming.amplifier() > old.amplifier()) {
            return incoming.shorterThan(old) ? Outcome.TAKES_OVER_HIDING_OLD : Outcome.TAKES_OVER;
        }
        // Only reached when the incoming dose is not stronger. It must outlast the old one to
        // change anything; a weaker or equal dose that is no longer is IGNORED.
        if (old.shorterThan(incoming)) {
            return incoming.amplifier() == old.amplifier() ? Outcome.EXTENDS : Outcome.JOINS_HIDDEN;
        }
        return Outcome.IGNORED;
    }

    /**
     * Fold a landed application into {@code ledger} and return the new ledger, or {@code null} when
     * nothing about the <em>effect</em> changed so the ledger should be left as it is.
     *
     * @param openEnded if true the new entry gets no end time, whatever the dose's duration
     */
    public static @Nullable List<EffectOrigin> record(List<EffectOrigin> ledger, @Nullable Dose old,
                                                      Dose incoming, Origin origin, long now, boolean openEnded) {
        // IGNORED is the only outcome that returns null. Every other outcome produces a new list,
        // even when it ends up equal to the old one.
        Outcome outcome = outcome(old, incoming);
        if (outcome == Outcome.IGNORED) {
            // the effect, its end and its cause are exactly as they were
            return null;
        }

        // Expired entries are dropped first, so neither the removals below nor the cap of 4 counts
        // stale applications.
        List<EffectOrigin> out = new ArrayList<>(prune(ledger, now));
        EffectOrigin replaced = null;
        switch (outcome) {
            case NEW -> out.clear(); // a leftover with no instance is stale and must not lie underneath
            // Removes just the newest entry at the old amplifier. Old entries at other amplifiers
            // stay underneath. Here old cannot be null, because NEW is the only outcome that
            // allows a null old.
            case TAKES_OVER, EXTENDS -> replaced = removeFirst(out, old.amplifier());
            // A weaker dose replaces every entry at its own amplifier, so each amplifier has at
            // most one hidden entry.
            case JOINS_HIDDEN -> out.removeIf(e -> e.amplifier() == incoming.amplifier());
            // TAKES_OVER_HIDING_OLD removes nothing, so the old top stays below the new entry.
            default -> {
            }
        }

        // the same source replacing its own entry keeps that entry's onset time
        if (replaced != null && replaced.origin().sameSource(origin)) {
            // Keeps the earlier onset time, so refreshing a dose from the same source does not
            // reset when the effect started.
            origin = origin.withWhen(replaced.origin().when());
        }
        // For example, now 1000 with duration 200 gives endsAt 1200. An open-ended or infinite
        // dose is stored as -1, which EffectOrigin treats as never ending.
        long endsAt = !openEnded && !incoming.infinite() ? now + incoming.duration() : -1L;
        // top of the stack first
        out.addFirst(new EffectOrigin(incoming.amplifier(), endsAt, origin));
        // The newest entry was added at the front, so if the cap drops anything it is presumably
        // from the oldest end.
        return ConditionCodecs.capped(out, 4);
    }

    /** {@link #record} with an end time taken from the dose. */
    public static @Nullable List<EffectOrigin> record(List<EffectOrigin> ledger, @Nullable Dose old,
                                                      Dose incoming, Origin origin, long now) {
        return record(ledger, old, incoming, origin, now, false);
    }

    /**
     * Scans from the front, which is newest first. Returns null when no entry has that amplifier.
     */
    private static @Nullable EffectOrigin removeFirst(List<EffectOrigin> list, int amplifier) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).amplifier() == amplifier) {
                return list.remove(i);
            }
        }
        return null;
    }

    /** Drop anything that has already expired (the host may not have removed it yet). */
    public static List<EffectOrigin> prune(List<EffectOrigin> ledger, long now) {
        // Keeps the original order, so the newest entry stays first.
        return ledger.stream().filter(e -> e.live(now)).toList();
    }

    /**
     * The application responsible for the effect currently standing at {@code amplifier}: the first
     * live entry at that amplifier. Falls back to the most recent expired entry at that amplifier when
     * nothing is live, so a query made just after the effect ended can still name it.
     */
    public static Optional<EffectOrigin> current(List<EffectOrigin> ledger, int amplifier, long now) {
        // Because the list is newest first, this keeps the newest expired match. A live match
        // later in the list still takes precedence over it.
        EffectOrigin any = null;
        for (EffectOrigin e : ledger) {
            if (e.amplifier() != amplifier) {
                continue;
            }
            if (e.live(now)) {
                return Optional.of(e);
            }
            if (any == null) {
                any = e;
            }
        }
        return Optional.ofNullable(any);
    }

    /** The live applications other than the one {@link #current} returns for {@code amplifier}. */
    public static List<EffectOrigin> underneath(List<EffectOrigin> ledger, int amplifier, long now) {
        Optional<EffectOrigin> top = current(ledger, amplifier, now);
        return ledger.stream()
                .filter(e -> e.live(now) && (top.isEmpty() || e != top.get()))
                .toList();
    }
}
