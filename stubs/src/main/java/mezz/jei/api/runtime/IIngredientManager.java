// Stand-in for JEI's mezz.jei.api.runtime.IIngredientManager
package mezz.jei.api.runtime;

import java.util.Collection;

import mezz.jei.api.ingredients.IIngredientType;
import net.minecraft.world.item.ItemStack;

/** The ingredients JEI lists. */
public interface IIngredientManager {
    Collection<ItemStack> getAllItemStacks();

    /** Takes ingredients out of the list while JEI runs. */
    <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> ingredients);
}
