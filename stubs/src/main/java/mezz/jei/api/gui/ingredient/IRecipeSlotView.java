// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotView
package mezz.jei.api.gui.ingredient;

import java.util.Optional;

import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

/** One slot of a recipe as JEI shows it. */
public interface IRecipeSlotView {
    /**
     * JEI's slot view also exposes the slot's ingredients and the one it shows; this stub keeps
     * only the role and emptiness.
     */
    RecipeIngredientRole getRole();

    /** Whether the slot shows nothing. */
    boolean isEmpty();

}
