/*
 * Adds JEI ingredient information pages for the zip line, water-balance lift and diving bell
 * items. Each tier's page fills its translation with that tier's own figures. The trolley and car
 * pages have no arguments. The pump and bell pages take their figures from the BellAir constants.
 * Numbers are formatted with Locale.ROOT so the decimal mark stays the same in every client
 * language.
 */
package com.melnevex.tech.travel;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.travel.bell.BellAir;
import com.melnevex.tech.travel.bell.BellContent;
import com.melnevex.tech.travel.waterlift.BalanceContent;
import com.melnevex.tech.travel.waterlift.BalanceTier;
import com.melnevex.tech.travel.zipline.ZipContent;
import com.melnevex.tech.travel.zipline.ZipTier;

import java.util.Locale;

import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.network.chat.Component;

/**
 * JEI information pages for the travel blocks the main plugin does not list:
 * zip line anchors and trolleys, water-balance heads and cars, bellows pumps
 * and the diving bell. Tiered blocks get one page per tier, with that tier's
 * figures as the text's format arguments.
 */
public final class TravelJei {

    private TravelJei() {
    }

    /** Every item here must already be registered, because get() is called on each holder. */
    public static void register(IRecipeRegistration registration) {
        // Each tier's ZipTier gives the span, the top speed (no decimals) and the minimum grade
        // (one decimal) for that tier's page.
        for (Tier t : ZipContent.ANCHORS.tiers()) {
            ZipTier z = ZipTier.of(t);
            // A tier with no registered anchor item is skipped silently, because ifPresent does
            // nothing for it.
            ZipContent.ANCHORS.item(t).ifPresent(item -> registration.addIngredientInfo(item.get(),
                    Component.translatable("jei.melnevex_tech.zip_anchor_info", z.span(),
                            String.format(Locale.ROOT, "%.0f", z.topSpeed()),
                            String.format(Locale.ROOT, "%.1f", z.minGradePercent()))));
        }
        // The trolley is a single untiered item, so it gets one page with no arguments.
        registration.addIngredientInfo(ZipContent.TROLLEY_ITEM.get(),
                Component.translatable("jei.melnevex_tech.zip_trolley_info"));

        // Each head page gets the tier's tank litres, rope and speed. The speed is given to one
        // decimal place.
        for (Tier t : BalanceContent.HEADS.tiers()) {
            BalanceTier b = BalanceTier.of(t);
            BalanceContent.HEADS.item(t).ifPresent(item -> registration.addIngredientInfo(item.get(),
                    Component.translatable("jei.melnevex_tech.balance_head_info", b.tankL(), b.rope(),
                            String.format(Locale.ROOT, "%.1f", b.speed()))));
        }
        registration.addIngredientInfo(BalanceContent.CAR_ITEM.get(),
                Component.translatable("jei.melnevex_tech.balance_car_info"));

        // Every pump tier shows the same stroke and maximum pressure, because these come from the
        // BellAir constants and not from the tier.
        for (Tier t : BellContent.PUMPS.tiers()) {
            BellContent.PUMPS.item(t).ifPresent(item -> registration.addIngredientInfo(item.get(),
                    Component.translatable("jei.melnevex_tech.bellows_pump_info",
                            String.format(Locale.ROOT, "%.0f", BellAir.PUMP_STROKE_L),
                            String.format(Locale.ROOT, "%.1f", BellAir.PUMP_MAX_ATM))));
        }
        // The bell page shows the bell's air volume in whole litres.
        registration.addIngredientInfo(BellContent.BELL_ITEM.get(),
                Component.translatable("jei.melnevex_tech.diving_bell_info",
                        String.format(Locale.ROOT, "%.0f", BellAir.VOLUME_L)));
    }
}
