/*
 * Shows one coal metal former recipe in JEI as a single row. The row holds an input slot cycling
 * through every accepted item, a fuel slot cycling through three coal items, an arrow and the
 * result. A text line below gives the run time, a fixed 8.0 value, and a figure derived from
 * coal's burn time and the recipe length. Ids come from the recipe's key under "forming/".
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.tech.machine.CoalMetalFormerBlockEntity;
import com.melnevex.tech.machine.FormingRecipe;
import com.melnevex.tech.tier.TierStat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * One forming recipe of the coal metal former: input, fuel and result.
 */
final class FormerRecipeCategory implements IRecipeCategory<FormingRecipe> {

	private static final int W = 132;
	private static final int H = 42;
	private static final int IN_X = 4;
	private static final int FUEL_X = 26;
	private static final int ARROW_X = 52;
	private static final int OUT_X = 102;
	/**
	 * All three slots and the arrow share this y so the row lines up.
	 */
	private static final int SLOT_Y = 4;
	private final IDrawable icon;
	private final IDrawable arrow;

	FormerRecipeCategory(IDrawable icon, IDrawable arrow) {
		this.icon = icon;
		this.arrow = arrow;
	}

	@Override
	public RecipeType<FormingRecipe> getRecipeType() {
		return MelneVexJeiPlugin.FORMING;
	}

	@Override
	public Component getTitle() {
		return Component.translatable("jei.melnevex_tech.forming");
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
	public void setRecipe(IRecipeLayoutBuilder builder, FormingRecipe recipe, IFocusGroup focuses) {
		builder.addInputSlot(IN_X, SLOT_Y).setStandardSlotBackground().addItemStacks(inputs(recipe));
		// The fuel slot cycles through coal, charcoal and a coal block.
		builder.addInputSlot(FUEL_X, SLOT_Y).setStandardSlotBackground().addItemStacks(
				List.of(new ItemStack(Items.COAL), new ItemStack(Items.CHARCOAL), new ItemStack(Items.COAL_BLOCK)));
		builder.addOutputSlot(OUT_X, SLOT_Y).setOutputSlotBackground().add(recipe.result());
	}

	/** The preview item plus every member of the ingredient tag, without duplicates. */
	private static List<ItemStack> inputs(FormingRecipe recipe) {
		// The insertion-ordered set keeps previewInput first and drops it if the tag lists it
		// again.
		Set<Item> items = new LinkedHashSet<>();
		items.add(recipe.previewInput);
		// An empty or unknown tag leaves only the preview item.
		for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(recipe.ingredient))
			items.add(holder.value());
		List<ItemStack> out = new ArrayList<>();
		for (Item item : items)
			out.add(new ItemStack(item, recipe.inputCount));
		return out;
	}

	@Override
	public void draw(FormingRecipe recipe, IRecipeSlotsView slots, GuiGraphicsExtractor g, double mouseX,
			double mouseY) {
		arrow.draw(g, ARROW_X, SLOT_Y);
		Font font = Minecraft.getInstance().font;
		// Fuel use is measured against the burn time of one piece of coal.
		int coal = CoalMetalFormerBlockEntity.fuelTicks(new ItemStack(Items.COAL));
		// The first value is ticks / 20, so a 3200-tick recipe shows 160 seconds. The cast makes
		// the last division floating point: with, say, 1600 coal ticks and 3200 recipe ticks it
		// gives 0.5 * 8.0 = 4.0, where integer division would give 0.
		g.text(font, Component.translatable("jei.melnevex_tech.forming.line",
				TierStat.number(recipe.ticks / 20.0),
				TierStat.number(8.0),
				TierStat.number((double) coal / recipe.ticks * 8.0)),
				4, 28, 0xFF404040, false);
	}

	@Override
	public Identifier getIdentifier(FormingRecipe recipe) {
		// The path is built only from the recipe key, so keys must be unique among forming recipes
		// for the ids to be distinct.
		return Identifier.fromNamespaceAndPath("melnevex_tech", "forming/" + recipe.key);
	}
}
