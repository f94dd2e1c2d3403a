/*
 * Connects the leach machines to JEI: registerCategories builds the leach and adsorber categories,
 * registerRecipes fills them and attaches info pages, and registerRecipeCatalysts lists the
 * machines as stations. Leach recipes come from the client's synced recipe map under the LEACH
 * holder type, so the category has content only once server recipes have arrived. Each tier is
 * checked with TierContent.available before it gets an info page or a station slot.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.core.material.CoreMaterials;
import com.melnevex.core.material.Metal;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.leach.LeachContent;
import com.melnevex.tech.machine.leach.LeachRecipe;
import com.melnevex.tech.machine.leach.LeachTier;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierStat;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.types.IRecipeHolderType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.common.Internal;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.crafting.RecipeMap;

/** JEI registration for the registry-built leach tiers. */
@JeiPlugin
public final class LeachJeiPlugin implements IModPlugin {

    /**
     * Plugin id; it uses the same namespace and path as LEACH but is a separate key.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_tech", "leach");

    /**
     * Keys the leach category, its recipes and its crafting stations; all three registrations pass
     * this same object so JEI ties them together.
     */
    static final IRecipeHolderType<LeachRecipe> LEACH = IRecipeHolderType.create(
            Identifier.fromNamespaceAndPath("melnevex_tech", "leach"));

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        // The category icon is the FIRST tier's block item; orElseThrow fails registration if that
        // tier has no item.
        BlockItem first = LeachContent.LEACHES.item(LeachTier.FIRST).orElseThrow().get();
        registration.addRecipeCategories(
                new LeachRecipeCategory(LEACH, gui.createDrawableItemLike(first), gui.getRecipeArrow()),
                new AdsorberCategory(gui.createDrawableItemLike(LeachContent.ADSORBER_MAT_ITEM.get()), gui.getRecipeArrow()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Leach recipes are the ones the client has received from the server.
        RecipeMap synced = Internal.getClientSyncedRecipes();
        // Only recipes of the leach type that the server has synced are listed; with none synced
        // the category is registered but empty.
        registration.addRecipes(LEACH, synced.byType(LeachContent.RECIPE_TYPE.get()).stream().toList());

        // The adsorber category gets one fixed entry rather than data-driven recipes.
        registration.addRecipes(AdsorberCategory.TYPE, List.of(AdsorberCategory.Field.DAY));

        for (Tier tier : LeachContent.LEACHES.tiers()) {
            // Tiers that fail TierContent.available get no info page here and no station in
            // registerRecipeCatalysts, so they stay out of JEI entirely.
            if (!TierContent.available(tier)) continue;
            LeachTier spec = LeachContent.LEACHES.spec(tier);
            // Joules per unit are divided by 1000 so the page shows kilojoules; for example,
            // 12,000 J reads as 12.
            registration.addIngredientInfo(LeachContent.LEACHES.block(tier).orElseThrow().get(),
                    Component.translatable("jei.melnevex_tech.leach_info", tier.label(),
                            TierStat.number(spec.secondsPerUnit()), TierStat.number(spec.joulesPerUnit() / 1000.0),
                            TierStat.number(spec.watts()), 85));
        }
        registration.addIngredientInfo(LeachContent.CRUSHED_URANIUM.get(),
                Component.translatable("jei.melnevex_tech.crushed_uranium_info"));
        registration.addIngredientInfo(LeachContent.YELLOWCAKE.get(),
                Component.translatable("jei.melnevex_tech.yellowcake_info"));
        registration.addIngredientInfo(LeachContent.SULFURIC_ACID.get(),
                Component.translatable("jei.melnevex_tech.sulfuric_acid_info"));
        registration.addIngredientInfo(LeachContent.ADSORBER_MAT_ITEM.get(),
                Component.translatable("jei.melnevex_tech.adsorber_mat_info", 25, 8));
        registration.addIngredientInfo(CoreMaterials.URANIUM.item(Metal.Form.RAW).get(),
                Component.translatable("jei.melnevex_tech.raw_uranium_info"));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Same availability filter as registerRecipes, so each station listed has a matching info
        // page.
        for (Tier tier : LeachContent.LEACHES.tiers()) {
            if (TierContent.available(tier)) {
                registration.addCraftingStation(LEACH, LeachContent.LEACHES.item(tier).orElseThrow().get());
            }
        }
        registration.addCraftingStation(AdsorberCategory.TYPE, LeachContent.ADSORBER_MAT_ITEM.get());
    }
}
