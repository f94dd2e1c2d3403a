// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeBookCategories
package net.minecraft.world.item.crafting;

/** The recipe book's tabs. */
public final class RecipeBookCategories {
    /**
     * Minecraft registers many more tabs.
     */
    public static final RecipeBookCategory CRAFTING_MISC = new RecipeBookCategory();

    private RecipeBookCategories() {
    }
}
