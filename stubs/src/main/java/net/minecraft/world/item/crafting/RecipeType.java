// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType
package net.minecraft.world.item.crafting;

/** A kind of recipe, known by name. */
public interface RecipeType<T> {
    /**
     * Unlike Minecraft's, these types are never put in the recipe type registry.
     */
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");
    RecipeType<SmeltingRecipe> SMELTING = simple("smelting");
    RecipeType<BlastingRecipe> BLASTING = simple("blasting");
    RecipeType<SmokingRecipe> SMOKING = simple("smoking");
    RecipeType<?> CAMPFIRE_COOKING = simple("campfire_cooking");
    RecipeType<?> STONECUTTING = simple("stonecutting");
    RecipeType<?> SMITHING = simple("smithing");

    static <T> RecipeType<T> simple(net.minecraft.resources.Identifier id) {
        return simple(id.toString());
    }

    static <T> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override public String toString() { return name; }
        };
    }
}
