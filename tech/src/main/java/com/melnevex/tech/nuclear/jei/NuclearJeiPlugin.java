/*
 * Describes the graphite pile to JEI: one recipe category, two fixed display recipes, an info page
 * for each of nine nuclear items, and two catalysts. The PILE recipe type ties these together. The
 * category returns it from getRecipeType, registerRecipes files both recipes under it, and each
 * catalyst points at it. Every item and block comes from NuclearContent suppliers, which are only
 * read inside JEI's registration callbacks.
 */
package com.melnevex.tech.nuclear.jei;

import com.melnevex.tech.nuclear.NuclearContent;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

@JeiPlugin
public final class NuclearJeiPlugin implements IModPlugin {
    /**
     * PileRecipeCategory.getRecipeType returns this same constant, which is how JEI matches the
     * recipes below to that category's layout.
     */
    public static final RecipeType<PileJeiRecipe> PILE =
            RecipeType.create("melnevex_tech", "graphite_pile", PileJeiRecipe.class);

    /**
     * This id names the plugin itself and is separate from the recipe type's graphite_pile id.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_tech", "nuclear");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        // The icon draws NuclearContent.PILE_CONTROLLER as an item, and the arrow is JEI's stock
        // recipe arrow, which the category draws at x=76 between its two slots.
        registration.addRecipeCategories(new PileRecipeCategory(gui.createDrawableItemLike(NuclearContent.PILE_CONTROLLER.get()), gui.getRecipeArrow()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Each id becomes the path of the recipe's identifier in PileRecipeCategory.getIdentifier,
        // for example graphite_pile/burn, so "burn" and "activate" give two distinct identifiers.
        // "activate" shows one graphite block giving a stack of four activated graphite. Each
        // recipe carries three lines, which the category draws at y=26, 36 and 46.
        registration.addRecipes(PILE, List.of(
                new PileJeiRecipe(
                        "burn",
                        new ItemStack(NuclearContent.URANIUM_SLUG.get()),
                        new ItemStack(NuclearContent.SPENT_SLUG.get()),
                        List.of(
                                Component.translatable("jei.melnevex_tech.graphite_pile.burn.1"),
                                Component.translatable("jei.melnevex_tech.graphite_pile.burn.2"),
                                Component.translatable("jei.melnevex_tech.graphite_pile.burn.3"))
                ),
                new PileJeiRecipe(
                        "activate",
                        new ItemStack(NuclearContent.GRAPHITE_BLOCK_ITEM.get()),
                        new ItemStack(NuclearContent.ACTIVATED_GRAPHITE.get(), 4),
                        List.of(
                                Component.translatable("jei.melnevex_tech.graphite_pile.activate.1"),
                                Component.translatable("jei.melnevex_tech.graphite_pile.activate.2"),
                                Component.translatable("jei.melnevex_tech.graphite_pile.activate.3"))
                )
        ));

        // Each key here becomes the lang key "jei.melnevex_tech.<key>_info"; a missing lang entry
        // shows the raw key.
        info(registration, NuclearContent.GRAPHITE.get(), "graphite");
        info(registration, NuclearContent.GRAPHITE_BLOCK_ITEM.get(), "graphite_block");
        info(registration, NuclearContent.FUEL_CHANNEL_ITEM.get(), "fuel_channel");
        info(registration, NuclearContent.CONTROL_ROD_ITEM.get(), "control_rod");
        info(registration, NuclearContent.PILE_CONTROLLER_ITEM.get(), "pile_controller");
        info(registration, NuclearContent.URANIUM_SLUG.get(), "uranium_slug");
        // The key need not match the constant's name: here it gives the lang key
        // jei.melnevex_tech.spent_uranium_slug_info.
        info(registration, NuclearContent.SPENT_SLUG.get(), "spent_uranium_slug");
        info(registration, NuclearContent.ACTIVATED_GRAPHITE.get(), "activated_graphite");
        info(registration, NuclearContent.GEIGER_COUNTER.get(), "geiger_counter");
    }

    /**
     * Attaches one translatable component to the item as its JEI information page, so each item
     * gets a single line of info text.
     */
    private static void info(IRecipeRegistration registration, ItemLike item, String key) {
        registration.addIngredientInfo(
                item,
                Component.translatable("jei.melnevex_tech." + key + "_info")
        );
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Both the pile controller and the fuel channel are catalysts, so asking JEI for the uses
        // of either one opens the graphite pile category.
        registration.addRecipeCatalyst(NuclearContent.PILE_CONTROLLER.get(), PILE);
        registration.addRecipeCatalyst(NuclearContent.FUEL_CHANNEL.get(), PILE);
    }
}
