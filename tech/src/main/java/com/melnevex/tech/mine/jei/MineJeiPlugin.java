/*
 * Registers the JEI content for the mine machines: one geothermal category, its fixed temperature
 * pages, and info pages for fans, coolers, exchangers, ducts, outlets and probes.
 * registerCategories builds the category with a probe icon and JEI's recipe arrow. registerRecipes
 * adds the category's pages and writes the info text, mostly from each tier's spec.
 * registerRecipeCatalysts links the exchanger items and the probe item to the same recipe type.
 */
package com.melnevex.tech.mine.jei;

import com.melnevex.core.energy.EnergyScale;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.mine.MineContent;
import com.melnevex.tech.mine.geo.GeoPhysics;
import com.melnevex.tech.mine.geo.GeoTier;
import com.melnevex.tech.mine.vent.CoolerTier;
import com.melnevex.tech.mine.vent.FanTier;
import com.melnevex.tech.mine.vent.VentPhysics;
import com.melnevex.tech.tier.TierStat;

import java.util.Locale;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * JEI support. The geothermal chain is shown as a machine recipe: probes draw heat out
 * of the ground, the heat boils steam, and the turbine runs on it.
 */
@JeiPlugin
public final class MineJeiPlugin implements IModPlugin {
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_tech", "mine");

    @Override public Identifier getPluginUid() { return UID; }

    @Override
    public void registerCategories(IRecipeCategoryRegistration reg) {
        IGuiHelper gui = reg.getJeiHelpers().getGuiHelper();
        reg.addRecipeCategories(new GeothermalCategory(
                gui.createDrawableItemLike(MineContent.GEOTHERMAL_PROBE_ITEM.get()),
                gui.getRecipeArrow()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration reg) {
        // The pages are the fixed list held by the category's Rock record, not read from recipe
        // data.
        reg.addRecipes(GeothermalCategory.TYPE, GeothermalCategory.Rock.PAGES);

        // Fan and cooler: info pages with their numbers.
        for (Tier t : MineContent.MINE_FANS.tiers()) {
            FanTier spec = MineContent.MINE_FANS.spec(t);
            // The fan text shows efficiency as a whole percent, so 0.72 becomes 72. orElseThrow
            // fails registration for any listed tier that has no block.
            reg.addIngredientInfo(MineContent.MINE_FANS.block(t).orElseThrow().get(),
                    Component.translatable("jei.melnevex_tech.mine_fan_info",
                            t.label(),
                            TierStat.number(spec.flowM3s()),
                            spec.ratedDuct(),
                            Math.round(spec.pressurePa()),
                            TierStat.number(spec.watts()),
                            Math.round(spec.efficiency() * 100)));
        }
        for (Tier t : MineContent.AIR_COOLERS.tiers()) {
            CoolerTier spec = MineContent.AIR_COOLERS.spec(t);
            // The latent load is the electrical power plus the cooling that power buys at the
            // tier's COP, which is power times (1 + COP). For example, 1000 W at COP 3 gives 4000
            // W.
            double latentW = EnergyScale.real(spec.watts()) * (1 + spec.cop());
            // The per-second evaporation rate is scaled by 3600 to an hourly figure, which the
            // text then rounds.
            double evaporatedPerHour = VentPhysics.evaporatedKgPerS(latentW) * 3600;
            // The sixth argument is a fixed 26, the same value as the cooler's default set point.
            reg.addIngredientInfo(MineContent.AIR_COOLERS.block(t).orElseThrow().get(),
                    Component.translatable("jei.melnevex_tech.air_cooler_info",
                            t.label(),
                            TierStat.number(spec.coolingWatts()),
                            TierStat.number(spec.watts()),
                            TierStat.number(spec.cop()),
                            Math.round(26.0),
                            Math.round(evaporatedPerHour)));
        }

        // Exchanger figures are quoted at a rock temperature of 150 with the same 15.0 second
        // argument, matching the category's 150 page. Steam is rounded to whole mb per second, and
        // the turbine power is computed from the unrounded rate.
        for (Tier t : MineContent.GEO_EXCHANGERS.tiers()) {
            GeoTier spec = MineContent.GEO_EXCHANGERS.spec(t);
            reg.addIngredientInfo(MineContent.GEO_EXCHANGERS.block(t).orElseThrow().get(),
                    Component.translatable("jei.melnevex_tech.geothermal_exchanger_info",
                            t.label(),
                            spec.probes(),
                            TierStat.number(spec.heatW(150.0, 15.0)),
                            Math.round(spec.steamMbPerS(150.0, 15.0)),
                            TierStat.number(GeoPhysics.turbineW(
                                    spec.steamMbPerS(150.0, 15.0)))));
        }

        // The duct resistance is printed with two decimals.
        reg.addIngredientInfo(MineContent.VENT_DUCT_ITEM.get(), Component.translatable(
                "jei.melnevex_tech.vent_duct_info",
                String.format(Locale.ROOT, "%.2f", VentPhysics.ductResistance())));
        reg.addIngredientInfo(MineContent.VENT_OUTLET_ITEM.get(), Component.translatable(
                "jei.melnevex_tech.vent_outlet_info"));
        // The probe's per-kelvin rate is printed with two decimals, and 16 is passed as a fixed
        // second argument.
        reg.addIngredientInfo(MineContent.GEOTHERMAL_PROBE_ITEM.get(), Component.translatable(
                "jei.melnevex_tech.geothermal_probe_info",
                String.format(Locale.ROOT, "%.2f", GeoPhysics.PROBE_W_PER_K),
                16));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration reg) {
        // Each exchanger tier and the bare probe become stations, so looking up any of them opens
        // the geothermal pages.
        for (Tier t : MineContent.GEO_EXCHANGERS.tiers())
            reg.addCraftingStation(GeothermalCategory.TYPE,
                    MineContent.GEO_EXCHANGERS.item(t).orElseThrow().get());
        reg.addCraftingStation(GeothermalCategory.TYPE, MineContent.GEOTHERMAL_PROBE_ITEM.get());
    }
}
