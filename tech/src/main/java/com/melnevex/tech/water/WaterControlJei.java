/*
 * Adds a JEI info page for each of the six water-control items, including the hose. The pump,
 * siphon end, hose and outlet pages pass fixed numbers as arguments to their translated texts.
 * register calls get() on each item holder, so it must run after item registration.
 */
package com.melnevex.tech.water;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;

/** Registers JEI info pages for the water-control items. */
public final class WaterControlJei {

    private WaterControlJei() {
    }

    public static void register(IRecipeRegistration registry) {
        registry.addIngredientInfo(WaterControlContent.SLUICE_GATE_ITEM.get(),
                Component.translatable("jei.melnevex_tech.sluice_gate_info"));
        registry.addIngredientInfo(WaterControlContent.PITCHER_PUMP_ITEM.get(),
                Component.translatable("jei.melnevex_tech.pitcher_pump_info", 7,
                        125, 625,
                        250));
        registry.addIngredientInfo(WaterControlContent.SIPHON_END_ITEM.get(),
                Component.translatable("jei.melnevex_tech.siphon_end_info", 24,
                        8, 2000));
        registry.addIngredientInfo(WaterControlContent.SIPHON_HOSE.get(),
                Component.translatable("jei.melnevex_tech.siphon_hose_info", 24, 50));
        registry.addIngredientInfo(WaterControlContent.WATER_OUTLET_ITEM.get(),
                Component.translatable("jei.melnevex_tech.water_outlet_info",
                        2000, 4000));
        registry.addIngredientInfo(WaterControlContent.WATER_GAUGE_ITEM.get(),
                Component.translatable("jei.melnevex_tech.water_level_gauge_info"));
    }
}
