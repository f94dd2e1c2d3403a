// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.world.level.Level;

/** The server's loaded recipes. The stand-in starts empty; tests may {@link #add} recipes. */
public class RecipeManager implements RecipeAccess {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /** Adds a recipe, as loading a data pack would. */
    public void add(RecipeHolder<?> holder) {
        recipes.add(holder);
    }

    /** Every loaded recipe. */
    public Collection<RecipeHolder<?>> getRecipes() {
        return List.copyOf(recipes);
    }

    /** The recipes by type, as the server keeps them. */
    public RecipeMap recipeMap() {
        return new RecipeMap();
    }

    /** The loaded recipes, looked up by type. */
    public final class RecipeMap {
        @SuppressWarnings("unchecked")
        public <I extends RecipeInput, T extends Recipe<I>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
            return recipes.stream().filter(h -> h.value().getType() == type).map(h -> (RecipeHolder<T>) h).toList();
        }

        /** Every recipe of the type that matches the input, in load order. */
        public <I extends RecipeInput, T extends Recipe<I>> Stream<RecipeHolder<T>> getRecipesFor(RecipeType<T> type,
                I input, Level level) {
            return RecipeManager.this.<I, T>recipesFor(type, input, level);
        }
    }

    /** The first recipe of the type that matches the input. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type,
            I input, Level level) {
        return this.<I, T>recipesFor(type, input, level).findFirst();
    }

    @SuppressWarnings("unchecked")
    private <I extends RecipeInput, T extends Recipe<I>> Stream<RecipeHolder<T>> recipesFor(RecipeType<T> type, I input,
            Level level) {
        if (input.isEmpty()) return Stream.empty();
        return recipes.stream()
                .filter(h -> h.value().getType() == type)
                .map(h -> (RecipeHolder<T>) h)
                .filter(h -> h.value().matches(input, level));
    }

    /** The loaded recipe under that key, if any. */
    public java.util.Optional<RecipeHolder<?>> byKey(net.minecraft.resources.ResourceKey<Recipe<?>> key) {
        return recipes.stream().filter(h -> h.id().equals(key)).findFirst();
    }
}
