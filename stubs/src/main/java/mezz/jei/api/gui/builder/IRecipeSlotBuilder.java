// Stand-in for JEI's mezz.jei.api.gui.builder.IRecipeSlotBuilder
package mezz.jei.api.gui.builder;

import java.util.List;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.material.Fluid;

/** One slot of a recipe page: what it shows and how it looks. */
public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder add(ItemStack stack);

    IRecipeSlotBuilder add(Ingredient ingredient);

    /** A fluid amount, in millibuckets. */
    IRecipeSlotBuilder add(Fluid fluid, long amount);

    IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount);

    IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks);

    IRecipeSlotBuilder setStandardSlotBackground();

    IRecipeSlotBuilder setOutputSlotBackground();

    /** Adds lines to the slot's tooltip. */
    IRecipeSlotBuilder addRichTooltipCallback(RichTooltipCallback callback);

    @FunctionalInterface
    interface RichTooltipCallback {
        void onRichTooltip(IRecipeSlotView view, ITooltipBuilder tooltip);
    }
}
