// Stand-in for JEI's mezz.jei.api.constants.RecipeTypes
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.types.IRecipeType;

/** JEI's own recipe types. */
public final class RecipeTypes {
    /** The information pages added with addIngredientInfo. */
    public static final IRecipeType<Object> INFORMATION = RecipeType.create("jei", "information", Object.class);

    private RecipeTypes() {}

    /** Vanilla crafting recipes. */
    public static final IRecipeType<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.CraftingRecipe>> CRAFTING =
            RecipeType.create("minecraft", "crafting", holderClass());
    /** Vanilla furnace recipes. */
    public static final IRecipeType<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.SmeltingRecipe>> SMELTING =
            RecipeType.create("minecraft", "smelting", holderClass());
    /** Anvil pages. */
    public static final IRecipeType<mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe> ANVIL =
            RecipeType.create("minecraft", "anvil", mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe.class);

    @SuppressWarnings("unchecked")
    private static <T extends net.minecraft.world.item.crafting.Recipe<?>> Class<net.minecraft.world.item.crafting.RecipeHolder<T>> holderClass() {
        return (Class<net.minecraft.world.item.crafting.RecipeHolder<T>>) (Class<?>) net.minecraft.world.item.crafting.RecipeHolder.class;
    }
}
