/*
 * Lays out electronics lab entries in JEI. Inputs fill a grid seven slots wide from the top left,
 * and outputs stack in a column at OUT_X. The recipe's text lines are wrapped and drawn below the
 * grid, and its description key becomes the tooltip. The recipe type comes from the plugin's
 * ELECTRONICS_LAB constant, and ids are built from each recipe's own id.
 */
package com.melnevex.tech.integration.jei;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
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

final class ElectronicsLabRecipeCategory implements IRecipeCategory<ElectronicsLabJeiRecipe> {

	private static final int W = 176;
	private static final int H = 78;
	/** Outputs hang in a column on the right. */
	private static final int OUT_X = 142;
	private static final int TEXT_Y = 50;
	private static final int LINE = 10;
	private final IDrawable icon;

	ElectronicsLabRecipeCategory(IDrawable icon) {
		this.icon = icon;
	}

	@Override
	public RecipeType<ElectronicsLabJeiRecipe> getRecipeType() {
		return MelneVexJeiPlugin.ELECTRONICS_LAB;
	}

	@Override
	public Component getTitle() {
		return Component.translatable("jei.melnevex_tech.electronics_lab");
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
	public void setRecipe(IRecipeLayoutBuilder builder, ElectronicsLabJeiRecipe recipe, IFocusGroup focuses) {
		for (int i = 0; i < recipe.inputs().size(); i++) {
			// Slots are spaced 18 pixels apart, so index 8 lands in the second row at x 4 + 1*18 =
			// 22 and y 10 + 18 = 28.
			int x = 4 + (i % 7) * 18;
			int y = 10 + (i / 7) * 18;
			builder.addInputSlot(x, y).setStandardSlotBackground().add(recipe.inputs().get(i));
		}
		for (int i = 0; i < recipe.outputs().size(); i++)
			builder.addOutputSlot(OUT_X, 19 + i * 18).setOutputSlotBackground().add(recipe.outputs().get(i));
	}

	@Override
	public void draw(ElectronicsLabJeiRecipe recipe, IRecipeSlotsView slots, GuiGraphicsExtractor g, double mouseX,
			double mouseY) {
		Font font = Minecraft.getInstance().font;
		int y = TEXT_Y;
		for (Component line : recipe.lines())
			for (var row : font.split(line, OUT_X - 8)) {
				if (y > H - LINE)
					return; // no room for another line
				g.text(font, row, 4, y, 0xFF404040, false);
				y += LINE;
			}
	}

	@Override
	public void getTooltip(ITooltipBuilder tooltip, ElectronicsLabJeiRecipe recipe, IRecipeSlotsView slots,
			double mouseX, double mouseY) {
		tooltip.add(Component.translatable(recipe.descriptionKey()));
	}

	@Override
	public Identifier getIdentifier(ElectronicsLabJeiRecipe recipe) {
		return Identifier.fromNamespaceAndPath("melnevex_tech", "electronics_lab/" + recipe.id());
	}
}
