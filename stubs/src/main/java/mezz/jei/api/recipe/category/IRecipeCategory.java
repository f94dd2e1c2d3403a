// Stand-in for JEI's mezz.jei.api.recipe.category.IRecipeCategory
package mezz.jei.api.recipe.category;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.network.chat.Component;

/** One tab of recipes in JEI. */
public interface IRecipeCategory<T> {
    IRecipeType<T> getRecipeType();

    Component getTitle();
}
