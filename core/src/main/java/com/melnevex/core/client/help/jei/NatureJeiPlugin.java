/*
 * Registers a JEI plugin that attaches translated information text to four items: bark, birch
 * bark, pulp and rubber planks. JEI calls registerRecipes during its recipe registration pass, and
 * each item is fetched from its holder then.
 */
package com.melnevex.core.client.help.jei;

import com.melnevex.core.nature.CoreNature;
import com.melnevex.core.nature.RubberWood;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

/**
 * Adds JEI information pages for the nature items.
 */
@JeiPlugin
public final class NatureJeiPlugin implements IModPlugin {

    /**
     * JEI tells plugins apart by this UID, so it shares the guide plugin's namespace but uses a
     * different path.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_core", "nature");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // The cast picks the ItemLike overload of addIngredientInfo, and the translation key
        // supplies the page text.
        registration.addIngredientInfo((ItemLike) CoreNature.BARK.get(),
                Component.translatable("jei.melnevex_core.bark_info"));
        registration.addIngredientInfo((ItemLike) CoreNature.BIRCH_BARK.get(),
                Component.translatable("jei.melnevex_core.birch_bark_info"));
        registration.addIngredientInfo((ItemLike) CoreNature.PULP.get(),
                Component.translatable("jei.melnevex_core.pulp_info"));
        // Planks come from the rubber wood set rather than CoreNature, but are registered the same
        // way.
        registration.addIngredientInfo((ItemLike) RubberWood.PLANKS_ITEM.get(),
                Component.translatable("jei.melnevex_core.rubber_planks_info"));
    }
}
