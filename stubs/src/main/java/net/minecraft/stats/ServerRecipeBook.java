// Stand-in for Minecraft's net.minecraft.stats.ServerRecipeBook
package net.minecraft.stats;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

/** The recipes a player has unlocked. */
public class ServerRecipeBook {
    private final Set<ResourceKey<Recipe<?>>> known = new HashSet<>();

    /**
     * Nothing ever adds to this set, so contains always returns false in this stub, unlike
     * Minecraft's, which tracks the recipes a player has unlocked.
     */
    public boolean contains(ResourceKey<Recipe<?>> recipe) {
        return known.contains(recipe);
    }

}
