// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

/** A crafting recipe with a fixed pattern: ingredients in place, mirrored or not, anywhere in the grid. */
public class ShapedRecipe implements CraftingRecipe {
    private final String group;
    private final ShapedRecipePattern pattern;
    private final ItemStackTemplate result;
    private final boolean showNotification;

    public ShapedRecipe(String group, ShapedRecipePattern pattern, ItemStackTemplate result, boolean showNotification) {
        this.group = group;
        this.pattern = pattern;
        this.result = result;
        this.showNotification = showNotification;
    }

    public int getWidth() {
        return pattern.width();
    }

    public int getHeight() {
        return pattern.height();
    }

    /** The pattern's cells, row by row; empty cells stay empty. */
    public List<Optional<Ingredient>> getIngredients() {
        return pattern.ingredients();
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return pattern.matches(input);
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.create();
    }

    @Override
    public String group() {
        return group;
    }

    @Override
    public boolean showNotification() {
        return showNotification;
    }
}
