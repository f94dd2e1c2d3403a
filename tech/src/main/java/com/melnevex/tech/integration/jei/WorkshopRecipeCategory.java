/*
 * Builds the JEI layout for a workshop recipe as a full 5×3 grid of input slots plus one output
 * slot. setRecipe adds all fifteen input slots, then fills only those that fall inside the
 * recipe's own width and height once it is shifted toward the grid's centre.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.tech.workshop.MachineWorkshopRecipe;

import java.util.Optional;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

/** A recipe card shaped like the 5×3 workshop grid it's crafted in. The recipe may be smaller
 *  than the grid — it's drawn centered, and the transfer check
 *  ({@link WorkshopTransferInfo#canHandle}) refuses recipes that don't fit the grid. */
final class WorkshopRecipeCategory implements IRecipeCategory<RecipeHolder<MachineWorkshopRecipe>> {

    /**
     * Grid size in slots, matching the 5 and 3 limits that WorkshopTransferInfo.canHandle checks.
     */
    private static final int W = 5;
    private static final int H = 3;

    private final IDrawable icon;

    WorkshopRecipeCategory(IDrawable icon) {
        this.icon = icon;
    }

    @Override
    public RecipeType<RecipeHolder<MachineWorkshopRecipe>> getRecipeType() {
        return MelneVexJeiPlugin.WORKSHOP;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.melnevex_tech.machine_workshop");
    }

    @Override
    public int getWidth() {
        // Leaves room for the grid on the left and the output slot at x 126.
        return 154;
    }

    @Override
    public int getHeight() {
        // Three 18-pixel rows plus margin: 3 * 18 + 8 = 62.
        return H * 18 + 8;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<MachineWorkshopRecipe> holder,
            IFocusGroup focuses) {
        MachineWorkshopRecipe recipe = holder.value();
        // Center the recipe's own bounding box in the full grid.
        int ox = (W - recipe.width()) / 2;
        // Integer division rounds the offset down, so a 3×2 recipe gets ox 1 and oy 0 and sits
        // against the top row.
        int oy = (H - recipe.height()) / 2;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Every grid cell gets a slot, even outside the recipe, so the card always shows
                // the whole grid.
                IRecipeSlotBuilder slot = builder.addInputSlot(2 + x * 18, 3 + y * 18).setStandardSlotBackground();
                int col = x - ox;
                int row = y - oy;
                if (col < 0 || row < 0 || col >= recipe.width() || row >= recipe.height()) continue;
                // Ingredients are read row by row, so in a 3-wide recipe, column 1 of row 1 is
                // index 4. An empty Optional leaves its slot blank.
                Optional<Ingredient> ingredient = recipe.ingredients().get(row * recipe.width() + col);
                if (ingredient.isPresent()) slot.add(ingredient.get());
            }
        }
        builder.addOutputSlot(126, 21)
                .setOutputSlotBackground()
                .add(recipe.result());
    }
}
