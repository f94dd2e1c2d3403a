// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotsView
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;

/** The slots of a recipe as JEI shows it. */
public interface IRecipeSlotsView {
    List<IRecipeSlotView> getSlotViews();

    /** The slots of one role, in order. */
    default List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
        return getSlotViews().stream().filter(slot -> slot.getRole() == role).toList();
    }
}
