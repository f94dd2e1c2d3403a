// Stand-in for JEI's mezz.jei.api.constants.RecipeTypes
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.types.IRecipeType;

/** JEI's own recipe types. */
public final class RecipeTypes {
    /** The information pages added with addIngredientInfo. */
    public static final IRecipeType<Object> INFORMATION = RecipeType.create("jei", "information", Object.class);

    private RecipeTypes() {}
}
