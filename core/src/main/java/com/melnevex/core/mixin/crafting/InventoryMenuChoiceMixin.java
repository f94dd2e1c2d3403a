package com.melnevex.core.mixin.crafting;

import com.melnevex.core.crafting.CraftingSelection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Recipe-book placement in the player's inventory grid: after a recipe is
 * placed, the choice is updated for the placed recipe and the grid change is
 * signalled so the result preview follows.
 */
@Mixin(InventoryMenu.class)
public abstract class InventoryMenuChoiceMixin extends AbstractCraftingMenu {
	protected InventoryMenuChoiceMixin(MenuType<?> type, int id, int width, int height) {
		super(type, id, width, height);
	}

	/**
	 * The vanilla placement finish is replaced: the choice is updated for the placed recipe before
	 * the grid is re-evaluated.
	 */
	@Override
	protected void finishPlacingRecipe(ServerLevel level, RecipeHolder<CraftingRecipe> recipe) {
		CraftingSelection.update(this, level, (ServerPlayer) this.owner(), this.craftSlots.asCraftInput(), this.resultSlots, recipe);
		// Signalling the grid change runs the crafting menu hook so the result slot shows the
		// chosen recipe.
		this.slotsChanged(this.craftSlots); // refresh the result preview
	}
}
