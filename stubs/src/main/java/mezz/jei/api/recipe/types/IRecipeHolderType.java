// Stand-in for JEI's mezz.jei.api.recipe.types.IRecipeHolderType
package mezz.jei.api.recipe.types;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/** A JEI recipe type whose recipes are a game recipe type's holders. */
public interface IRecipeHolderType<T extends Recipe<?>> extends IRecipeType<RecipeHolder<T>> {
    static <T extends Recipe<?>> IRecipeHolderType<T> create(Identifier uid) {
        return new Made<>(uid);
    }

    /** The plain holder type. */
    record Made<T extends Recipe<?>>(Identifier getUid) implements IRecipeHolderType<T> {
    }
}
