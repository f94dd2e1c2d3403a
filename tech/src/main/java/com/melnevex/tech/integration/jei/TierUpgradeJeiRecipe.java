package com.melnevex.tech.integration.jei;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TierKitItem;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierUpgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * A single tier upgrade step, derived for JEI display from the tier families.
 *
 * @param changes the stat changes from {@link TierSpec#changesTo}
 * @param part    the part this step folds in, or {@link ItemStack#EMPTY} when the step has none
 */
record TierUpgradeJeiRecipe(
        String id,
        Tier to,
        ItemStack from,
        ItemStack kit,
        ItemStack part,
        ItemStack result,
        List<Component> changes
) {
    /** Every tier step whose previous tier is in the same family, whose target tier is available,
     *  and which has a kit. */
    static List<TierUpgradeJeiRecipe> all() {
        List<TierUpgradeJeiRecipe> out = new ArrayList<>();
        for (TierFamily<?, ?> family : TierFamily.all()) {
            for (Tier to : family.tiers()) {
                // A tier with no previous tier, or whose previous tier belongs to another family,
                // has no step to show.
                Tier from = to.previous().orElse(null);
                if (from == null || !family.has(from) || !TierContent.available(to)) continue;
                Optional<DeferredItem<TierKitItem>> kit = TierContent.kit(to);
                // Steps without a kit item are skipped, since the kit is a required input slot.
                if (kit.isEmpty()) continue;

                TierSpec before = family.spec(from);
                TierSpec after = family.spec(to);
                ItemStack part = TierUpgrade.partFor(family, to)
                        .map(ItemStack::new)
                        .orElse(ItemStack.EMPTY);

                out.add(new TierUpgradeJeiRecipe(
                        family.blockPath(to),
                        to,
                        new ItemStack((ItemLike) family.item(from).orElseThrow().get()),
                        new ItemStack(kit.get().get()),
                        part,
                        new ItemStack((ItemLike) family.item(to).orElseThrow().get()),
                        List.copyOf(before.changesTo(after))));
            }
        }
        // The result is unmodifiable.
        return List.copyOf(out);
    }
}
