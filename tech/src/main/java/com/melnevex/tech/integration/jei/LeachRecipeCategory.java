/*
 * Draws one leach recipe in JEI: an input slot, an optional reagent slot, an arrow and a result
 * slot, with two text lines below giving counts and cost. setRecipe lays out the slots, and slot()
 * turns a counted Ingredient into stacks; draw paints the arrow and text each frame. The time and
 * energy figures are always computed for LeachTier.FIRST.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.tech.machine.leach.LeachContent;
import com.melnevex.tech.machine.leach.LeachRecipe;
import com.melnevex.tech.machine.leach.LeachTier;
import com.melnevex.tech.tier.TierStat;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeHolderType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

/** A leach recipe: an input, an optional reagent, and a result. */
final class LeachRecipeCategory implements IRecipeCategory<RecipeHolder<LeachRecipe>> {

    /**
     * The panel is 160 by 52; slots sit at y 4 and the text rows at y 26 and 38 (SLOT_Y plus 22
     * and 34).
     */
    private static final int W = 160;
    private static final int H = 52;
    private static final int IN_X = 4;
    private static final int ACID_X = 24;
    private static final int OUT_X = 84;
    private static final int SLOT_Y = 4;

    private final IRecipeHolderType<LeachRecipe> type;
    private final IDrawable icon;
    private final IDrawable arrow;

    LeachRecipeCategory(IRecipeHolderType<LeachRecipe> type, IDrawable icon, IDrawable arrow) {
        this.type = type;
        this.icon = icon;
        this.arrow = arrow;
    }

    @Override
    public IRecipeHolderType<LeachRecipe> getRecipeType() {
        return type;
    }

    @Override
    public Component getTitle() {
        return LeachContent.LEACHES.name();
    }

    @Override
    public int getWidth() {
        return W;
    }

    @Override
    public int getHeight() {
        return H;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<LeachRecipe> holder, IFocusGroup focuses) {
        LeachRecipe recipe = holder.value();

        IRecipeSlotBuilder input = builder.addInputSlot(IN_X, SLOT_Y).setStandardSlotBackground();
        slot(input, recipe.ingredient(), recipe.count());
        // slot() caps the stacks it shows, so counts over 64 add a tooltip with the real batch
        // size; for example, 200 ore shows a stack of 64 plus the batch line for 200.
        if (recipe.count() > 64) {
            input.addRichTooltipCallback((view, tooltip) -> tooltip.add(
                    Component.translatable("jei.melnevex_tech.leach.batch_of", recipe.count())));
        }

        // A reagentCount of zero means no reagent, and the ACID_X slot is then left out altogether
        // rather than shown empty.
        if (recipe.reagentCount() > 0) {
            slot(builder.addInputSlot(ACID_X, SLOT_Y).setStandardSlotBackground(), recipe.reagent(), recipe.reagentCount());
        }

        builder.addOutputSlot(OUT_X, SLOT_Y).setOutputSlotBackground().add(recipe.result());
    }

    /** Fills an input slot; counts above one show as stacks, capped at each item's stack size. */
    private static void slot(IRecipeSlotBuilder slot, Ingredient ingredient, int count) {
        // A single item needs no count, so the ingredient is added whole.
        if (count == 1) {
            slot.add(ingredient);
            return;
        }
        // Each matching item becomes its own stack of min(count, default max stack size); for
        // example, count 8 on a 64-stack item shows 8, and count 100 shows 64.
        List<ItemStack> stacks = ingredient.items()
                .map(item -> new ItemStack(item, Math.min(count, item.value().getDefaultMaxStackSize())))
                .toList();
        slot.addItemStacks(stacks);
    }

    @Override
    public void draw(RecipeHolder<LeachRecipe> holder, IRecipeSlotsView slots, GuiGraphicsExtractor g,
                     double mouseX, double mouseY) {
        LeachRecipe recipe = holder.value();
        // The arrow sits at x 50, between the reagent slot, which ends at x 42, and the output at
        // 84.
        arrow.draw(g, ACID_X + 26, SLOT_Y);

        Font font = Minecraft.getInstance().font;
        int dark = 0xFF404040;
        // Time and energy are worked out for the FIRST tier only, from the recipe's work amount.
        LeachTier first = LeachTier.of(LeachTier.FIRST);
        g.text(font, Component.translatable("jei.melnevex_tech.leach.line",
                recipe.count(), recipe.reagentCount(), recipe.result().getCount()), IN_X, SLOT_Y + 22, dark, false);
        // Millijoules divided by 1,000,000 give kilojoules; for example, 2,500,000,000 mJ shows as
        // 2,500.
        g.text(font, Component.translatable("jei.melnevex_tech.leach.each",
                        TierStat.number(first.secondsFor(recipe.work())),
                        TierStat.number(first.millijoulesFor(recipe.work()) / 1_000_000.0),
                        TierStat.number(first.watts())),
                IN_X, SLOT_Y + 34, dark, false);
    }
}
