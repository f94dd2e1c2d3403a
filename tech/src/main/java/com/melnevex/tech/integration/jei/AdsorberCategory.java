/*
 * Shows an adsorber mat field as a JEI recipe category. setRecipe puts the mat stack in the input
 * slot and yellowcake in the output slot, draw adds an arrow and two text lines, and getIdentifier
 * names each field by its mat count. Each Field record carries the two counts and the duration in
 * ticks, and these methods read them.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.tech.machine.leach.LeachContent;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * A rig field: adsorber mats in, yellowcake out, with the time the field takes
 * and how many mats a full rig holds.
 */
final class AdsorberCategory implements IRecipeCategory<AdsorberCategory.Field> {

    /**
     * DAY pairs 25 mats with 1 yellowcake over 24000 ticks, and the ItemStack counts in setRecipe
     * come straight from mats and yellowcake.
     */
    record Field(int mats, int yellowcake, long ticks) {
        /** One in-game day. */
        static final Field DAY = new Field(25, 1, 24000L);
    }

    /**
     * Type id "melnevex_tech:adsorber_mat"; getIdentifier builds paths under the same prefix.
     */
    static final IRecipeType<Field> TYPE = IRecipeType.create("melnevex_tech", "adsorber_mat", Field.class);

    private static final int W = 160;
    private static final int H = 52;
    private final IDrawable icon;
    private final IDrawable arrow;

    AdsorberCategory(IDrawable icon, IDrawable arrow) {
        this.icon = icon;
        this.arrow = arrow;
    }

    @Override
    public IRecipeType<Field> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.melnevex_tech.adsorber.title");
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
    public void setRecipe(IRecipeLayoutBuilder builder, Field field, IFocusGroup focuses) {
        builder.addInputSlot(4, 4).setStandardSlotBackground()
                .add(new ItemStack(LeachContent.ADSORBER_MAT_ITEM.get(), field.mats()));
        builder.addOutputSlot(84, 4).setOutputSlotBackground()
                .add(new ItemStack(LeachContent.YELLOWCAKE.get(), field.yellowcake()));
    }

    @Override
    public void draw(Field field, IRecipeSlotsView slots, GuiGraphicsExtractor g, double mouseX, double mouseY) {
        arrow.draw(g, 50, 4);
        // For DAY, 24000 / 1200.0 is 20.0, so the first line shows 25 mats and 20 minutes.
        // Dividing by a double and then rounding gives the nearest minute instead of truncating.
        Font font = Minecraft.getInstance().font;
        // ticks / 1200 gives whole minutes
        g.text(font, Component.translatable("jei.melnevex_tech.adsorber.line", field.mats(),
                Math.round(field.ticks() / 1200.0)), 4, 26, 0xFF404040, false);
        // The second line always receives a fixed 8 as its argument, whatever Field is being
        // drawn.
        g.text(font, Component.translatable("jei.melnevex_tech.adsorber.full",
                8), 4, 38, 0xFF404040, false);
    }

    @Override
    public Identifier getIdentifier(Field field) {
        // The path depends only on mats, so DAY yields melnevex_tech:adsorber_mat/field_25, and
        // fields need different mat counts to get distinct ids.
        return Identifier.fromNamespaceAndPath("melnevex_tech", "adsorber_mat/field_" + field.mats());
    }
}
