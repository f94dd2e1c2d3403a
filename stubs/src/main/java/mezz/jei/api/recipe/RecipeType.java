// Stand-in for JEI's mezz.jei.api.recipe.RecipeType
package mezz.jei.api.recipe;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.resources.Identifier;

/** A recipe type made by a mod for its own category. */
public record RecipeType<T>(Identifier uid, Class<? extends T> recipeClass) implements IRecipeType<T> {
    /** A type whose recipes are game recipe holders. */
    @SuppressWarnings("unchecked")
    public static <R extends net.minecraft.world.item.crafting.Recipe<?>> RecipeType<net.minecraft.world.item.crafting.RecipeHolder<R>> createRecipeHolderType(
            Identifier uid) {
        return new RecipeType<>(uid, (Class<? extends net.minecraft.world.item.crafting.RecipeHolder<R>>)
                (Class<?>) net.minecraft.world.item.crafting.RecipeHolder.class);
    }

    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(Identifier.fromNamespaceAndPath(namespace, path), recipeClass);
    }

    @Override
    public Identifier getUid() {
        return uid;
    }

}
