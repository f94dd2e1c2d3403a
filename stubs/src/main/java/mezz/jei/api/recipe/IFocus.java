// Stand-in for JEI's mezz.jei.api.recipe.IFocus
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

/** What the player looks up: an ingredient in a role. */
public interface IFocus<V> {
}
