package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A device's rows, one per tier, built exactly once and addressable by {@link Tier}.
 */
public final class TierTable<S extends TierSpec> {

    private final List<S> rows;

    private TierTable(final List<S> rows) {
        this.rows = rows;
    }

    /** Build and validate the table: one row per tier, each filed under its own tier. */
    public static <S extends TierSpec> TierTable<S> of(final Function<Tier, S> row) {
        // 10 is only a size hint; the row count is always the number of Tier values.
        List<S> rows = new ArrayList<>(10);
        for (Tier tier : Tier.values()) {
            S spec = row.apply(tier);
            // Rejects a row filed under the wrong tier, so get(tier) can look rows up by ordinal.
            if (spec.tier() != tier) {
                throw new IllegalArgumentException("row for " + tier + " says it is " + spec.tier());
            }
            rows.add(spec);
        }
        // Immutable copy: rows() can be handed out without callers changing the table.
        return new TierTable<>(List.copyOf(rows));
    }

    /** The row for a tier (never null, never another tier's numbers). */
    public S get(final Tier tier) {
        // Index lookup depends on rows having been added in Tier.values() order, which of
        // guarantees.
        return rows.get(tier.ordinal());
    }

    /** The row for a tier number, clamped into range. */
    public S get(final int number) {
        // Out-of-range numbers fall back to a boundary tier instead of throwing.
        return get(Tier.clamp(number));
    }

    /** All rows in tier order. */
    public List<S> rows() {
        return rows;
    }
}
