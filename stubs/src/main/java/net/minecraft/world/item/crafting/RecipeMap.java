// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeMap
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.List;

/** A set of recipes looked up by type, such as the ones a client received from its server. */
public final class RecipeMap {
    /** No recipes. */
    public static final RecipeMap EMPTY = new RecipeMap(List.of());

    private final List<RecipeHolder<?>> recipes;

    private RecipeMap(List<RecipeHolder<?>> recipes) {
        this.recipes = recipes;
    }

    /** The given recipes. */
    public static RecipeMap create(Iterable<RecipeHolder<?>> recipes) {
        List<RecipeHolder<?>> all = new java.util.ArrayList<>();
        recipes.forEach(all::add);
        return new RecipeMap(all);
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        return recipes.stream().filter(h -> h.value().getType() == type).map(h -> (RecipeHolder<T>) h).toList();
    }
}
