// Stand-in for JEI's mezz.jei.api.registration.IRecipeRegistration
package mezz.jei.api.registration;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** Where a plugin adds its recipes and information pages. */
public interface IRecipeRegistration {
    void addIngredientInfo(ItemLike item, Component... descriptions);

    /** Makes pages for the vanilla categories. */
    default mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory getVanillaRecipeFactory() {
        // The pages this factory makes keep none of their arguments.
        return new mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory() {
        };
    }

    /** Adds recipes to the category of {@code recipeType}. */
    <T> void addRecipes(mezz.jei.api.recipe.types.IRecipeType<T> recipeType, java.util.List<T> recipes);
}
