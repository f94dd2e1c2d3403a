// Stand-in for JEI's mezz.jei.api.recipe.IRecipeCategoriesLookup
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.stream.Stream;

import mezz.jei.api.recipe.category.IRecipeCategory;

public interface IRecipeCategoriesLookup {
    IRecipeCategoriesLookup limitFocus(Collection<? extends IFocus<?>> foci);

    Stream<IRecipeCategory<?>> get();
}
