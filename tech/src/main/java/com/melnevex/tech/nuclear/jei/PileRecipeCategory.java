/*
 * Lays out and draws the graphite pile page in JEI: a fixed 176 by 58 area with an input slot,
 * JEI's arrow and an output slot along the top, and the recipe's explanation lines below them.
 * setRecipe places the two slots, and draw paints the arrow and the text. Both work from the same
 * fixed coordinates, so moving one element means checking the others.
 */
package com.melnevex.tech.nuclear.jei;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class PileRecipeCategory implements IRecipeCategory<PileJeiRecipe> {
    private static final int W = 176;
    /**
     * Vertical spacing in pixels between explanation lines.
     */
    private static final int LINE = 10;
    /** The explanation lines start below the slots. */
    private static final int TEXT_Y = 26;

    private final IDrawable icon;
    private final IDrawable arrow;

    PileRecipeCategory(IDrawable icon, IDrawable arrow) {
        this.icon = icon;
        this.arrow = arrow;
    }

    @Override
    public RecipeType<PileJeiRecipe> getRecipeType() {
        return NuclearJeiPlugin.PILE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.melnevex_tech.graphite_pile");
    }

    @Override
    public int getWidth() {
        return W;
    }

    @Override
    public int getHeight() {
        // With TEXT_Y at 26 and LINE at 10, the three lines of each recipe sit at y=26, 36 and 46.
        // A fourth line would start at y=56, two pixels above this height.
        return 58;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, PileJeiRecipe recipe, IFocusGroup focuses) {
        // Input at x=44, arrow at x=76 and output at x=114 all share y=4, so the row reads left to
        // right.
        builder.addInputSlot(44, 4).setStandardSlotBackground().add(recipe.input());
        builder.addOutputSlot(114, 4).setOutputSlotBackground().add(recipe.output());
    }

    @Override
    public void draw(PileJeiRecipe recipe, IRecipeSlotsView slots, GuiGraphicsExtractor g,
                     double mouseX, double mouseY) {
        arrow.draw(g, 76, 4);
        Font font = Minecraft.getInstance().font;
        int y = TEXT_Y;
        for (Component line : recipe.lines()) {
            // The colour is opaque ARGB dark grey, and false turns off the text shadow.
            g.text(font, line, 4, y, 0xFF404040, false);
            y += LINE;
        }
    }

    @Override
    public Identifier getIdentifier(PileJeiRecipe recipe) {
        // For the "burn" recipe this gives melnevex_tech:graphite_pile/burn.
        return Identifier.fromNamespaceAndPath("melnevex_tech",
                "graphite_pile/" + recipe.id());
    }
}
