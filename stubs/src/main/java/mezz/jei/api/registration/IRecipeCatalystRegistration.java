// Stand-in for JEI's mezz.jei.api.registration.IRecipeCatalystRegistration
package mezz.jei.api.registration;

import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.world.level.ItemLike;

/** Where a plugin names the blocks and items that make a category's recipes. */
public interface IRecipeCatalystRegistration {
    void addCraftingStation(IRecipeType<?> recipeType, ItemLike... items);

    /** The item makes the recipes of each of the types. */
    default void addRecipeCatalyst(ItemLike item, IRecipeType<?>... recipeTypes) {
        for (IRecipeType<?> type : recipeTypes) addCraftingStation(type, item);
    }
}
