package com.melnevex.tech.integration.jei;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TierKitItem;
import com.melnevex.tech.tier.TierSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * A tier kit as a recipe: previous tier item + the kit = the next tier, together
 * with the stat changes between the two tiers.
 */
record TierUpgradeJeiRecipe(String id, Tier to, ItemStack from, ItemStack kit, ItemStack result,
                            List<Component> changes) {

    /** Every upgrade step of every family whose target tier is available and has a kit. */
    static List<TierUpgradeJeiRecipe> all() {
        // Families are visited in TierFamily.all() order, then tiers in family order, so JEI shows
        // recipes in that order.
        List<TierUpgradeJeiRecipe> out = new ArrayList<>();
        for (TierFamily<?, ?> family : TierFamily.all()) {
            for (Tier to : family.tiers()) {
                // The lowest tier has no predecessor and so gets no upgrade recipe.
                Tier from = to.previous().orElse(null);
                // The family must own the previous tier too, otherwise there is no item to show as
                // the input.
                if (from == null || !family.has(from) || !TierContent.available(to)) continue;
                Optional<DeferredItem<TierKitItem>> kit = TierContent.kit(to);
                if (kit.isEmpty()) continue;
                TierSpec before = family.spec(from);
                TierSpec after = family.spec(to);
                // The casts assume each family item is an ItemLike; a family whose items are not
                // would fail here with a ClassCastException.
                out.add(new TierUpgradeJeiRecipe(family.blockPath(to), to,
                        new ItemStack((ItemLike) family.item(from).orElseThrow().get()),
                        new ItemStack(kit.get().get()),
                        new ItemStack((ItemLike) family.item(to).orElseThrow().get()),
                        List.copyOf(before.changesTo(after))));
            }
        }
        // Returned as an immutable copy, so callers cannot add to or change the list.
        return List.copyOf(out);
    }
}
