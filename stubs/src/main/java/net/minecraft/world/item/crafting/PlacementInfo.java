// Stand-in for Minecraft's net.minecraft.world.item.crafting.PlacementInfo
package net.minecraft.world.item.crafting;

import java.util.List;

/** How the recipe book lays a recipe's ingredients into a grid; not placeable when it cannot. */
public final class PlacementInfo {
    public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo(List.of());

    private final List<Ingredient> ingredients;

    private PlacementInfo(List<Ingredient> ingredients) {
        this.ingredients = ingredients;
    }

    public static PlacementInfo create(Ingredient ingredient) {
        return new PlacementInfo(List.of(ingredient));
    }

    public List<Ingredient> ingredients() {
        return ingredients;
    }

}
