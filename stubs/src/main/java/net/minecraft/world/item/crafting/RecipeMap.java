// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeMap
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.List;

/** A set of recipes looked up by type, such as the ones a client received from its server. */
public final class RecipeMap {
    /** No recipes. */
    public static final RecipeMap EMPTY = new RecipeMap(null);

    private final RecipeManager.RecipeMap source;

    private RecipeMap(RecipeManager.RecipeMap source) {
        this.source = source;
    }

    /** The recipes a recipe manager holds. */
    public static RecipeMap of(RecipeManager manager) {
        return new RecipeMap(manager.recipeMap());
    }

    public <I extends RecipeInput, T extends Recipe<I>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        return source == null ? List.of() : source.byType(type);
    }
}
