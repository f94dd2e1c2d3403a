// Stand-in for JEI's mezz.jei.api.runtime.IJeiRuntime
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;

/** JEI while it is running. */
public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IRecipesGui getRecipesGui();

    IJeiHelpers getJeiHelpers();

    IIngredientManager getIngredientManager();
}
