/*
 * Removes tree features from a placed feature, looking inside random selectors at any depth. A
 * bare tree feature is removed entirely (null), and any other non-selector feature is returned
 * untouched. A selector is rebuilt from its entries and its default, each stripped the same way.
 * Holders are compared by reference, so a selector with no tree anywhere below it comes back as
 * the very same holder. A rebuilt selector keeps the original placement modifiers and is wrapped
 * in direct holders.
 */
package com.melnevex.portals.dim.planet.flora;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.RandomSelectorFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.WeightedPlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.jspecify.annotations.Nullable;

/** Finds vanilla trees inside placed features, so a tall planet can grow its own forest instead. */
public final class VanillaTrees {
    private VanillaTrees() {
    }

    /**
     * The feature with its vanilla trees taken out: the same holder when it has none, null when
     * nothing but trees was in it, and otherwise a random selector over what remains.
     */
    public static @Nullable Holder<PlacedFeature> strip(Holder<PlacedFeature> holder) {
        PlacedFeature placed = holder.value();
        Feature feature = placed.feature().value();
        if (feature instanceof TreeFeature) {
            return null;
        }
        if (!(feature instanceof RandomSelectorFeature selector)) {
            return holder;
        }
        List<WeightedPlacedFeature> kept = new ArrayList<>();
        boolean changed = false;
        for (WeightedPlacedFeature entry : selector.features()) {
            Holder<PlacedFeature> inner = strip(entry.feature());
            // strip returns the identical holder only when nothing was removed, so any other
            // result (null or a new holder) means a tree was found below this entry.
            changed |= inner != entry.feature();
            if (inner != null) {
                // An untouched entry keeps its own weighted record; a rebuilt one keeps the
                // entry's chance.
                kept.add(inner == entry.feature() ? entry : new WeightedPlacedFeature(inner, entry.chance()));
            }
        }
        Holder<PlacedFeature> fallback = strip(selector.defaultFeature());
        changed |= fallback != selector.defaultFeature();
        // With no tree anywhere below, the original holder is returned and its registry reference
        // is kept.
        if (!changed) {
            return holder;
        }
        if (fallback == null) {
            // Without a default the first remaining entry stands in for it.
            if (kept.isEmpty()) {
                return null;
            }
            // Example: entries [A, B] with a tree as the default give default A and entries [B].
            // A's chance no longer applies, because A now plays whenever no entry is picked.
            fallback = kept.removeFirst().feature();
        }
        Feature rebuilt = new RandomSelectorFeature(List.copyOf(kept), fallback);
        // Only the feature is rebuilt; the placement modifiers of the original placed feature
        // carry over unchanged.
        return Holder.direct(new PlacedFeature(Holder.direct(rebuilt), placed.placement()));
    }
}
