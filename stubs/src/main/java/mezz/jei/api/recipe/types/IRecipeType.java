// Stand-in for JEI's mezz.jei.api.recipe.types.IRecipeType
package mezz.jei.api.recipe.types;

import net.minecraft.resources.Identifier;

/** A kind of recipe JEI shows, by id and recipe class. */
public interface IRecipeType<T> {
    Identifier getUid();

    static <T> IRecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return mezz.jei.api.recipe.RecipeType.create(namespace, path, recipeClass);
    }
}
