// Stand-in for Minecraft's net.minecraft.world.item.crafting.AbstractCookingRecipe
package net.minecraft.world.item.crafting;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A one-item cooking recipe: furnace, smoker, blast furnace or campfire. */
public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    private final Predicate<ItemStack> input;
    private final ItemStack result;
    private final float experience;
    private final int cookingTime;

    protected AbstractCookingRecipe(Predicate<ItemStack> input, ItemStack result, float experience, int cookingTime) {
        this.input = input;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return input.test(in.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput in) {
        return result.copy();
    }

    /** What the recipe takes. */
    public Predicate<ItemStack> input() {
        return input;
    }

    /** What the recipe gives, not to be changed. */
    public ItemStack result() {
        return result;
    }

    public float experience() {
        return experience;
    }

    public int cookingTime() {
        return cookingTime;
    }
}
