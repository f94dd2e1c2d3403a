package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * One row of a tier table: everything a tiered device is stamped with.
 *
 * <p>{@link #stats()} is that row seen from the outside: its numbers, in an order and with a
 * meaning, for display.
 */
public interface TierSpec {

    /** The tiers form an ordered enum; every spec states which of them it is. */
    Tier tier();

    /** The stats a player should see, most important first (the summary shows at most three). */
    List<TierStat> stats();

    /**
     * The header line of a tooltip or an overview page: the first three stats, in {@link #stats()}
     * order, with a separator between them.
     */
    default MutableComponent summary() {
        MutableComponent out = Component.empty();
        List<TierStat> stats = stats();
        // Fewer than three stats give a shorter summary; no stats give an empty component.
        for (int i = 0; i < Math.min(3, stats.size()); i++) {
            if (i > 0) {
                out.append(Component.translatable("tier.melnevex_tech.separator"));
            }
            out.append(stats.get(i).shortText());
        }
        return out;
    }

    /**
     * The changed lines of an upgrade from this spec to {@code next}, in this spec's stat order.
     * A stat only appears if its value really moved.
     */
    default List<MutableComponent> changesTo(TierSpec next) {
        List<MutableComponent> out = new ArrayList<>();
        List<TierStat> now = stats();
        List<TierStat> then = next.stats();
        // Stats are paired by position, not by key, so both specs must list the same stats in the
        // same order; any extras on the longer list are ignored.
        for (int i = 0; i < Math.min(now.size(), then.size()); i++) {
            // Exact double comparison: any difference at all counts as a change, even one too
            // small to show.
            if (now.get(i).value() != then.get(i).value()) {
                out.add(TierStat.change(now.get(i), then.get(i)));
            }
        }
        return out;
    }
}
