/*
 * Rewrites the recipe argument at the start of the static grid-update method, so the result slot
 * is filled from whichever recipe CraftingSelection picks rather than from the caller's hint. Only
 * crafting-table and inventory menus are affected; any other menu passes through untouched.
 */
package com.melnevex.core.mixin.crafting;

import com.melnevex.core.crafting.CraftingSelection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * The grid-side half of choice crafting: whenever the grid of a crafting
 * table or player inventory changes, the recipe hint passed to
 * {@code CraftingMenu.slotChangedCraftingGrid} is replaced by the one
 * {@link CraftingSelection#update} chooses.
 */
@Mixin(CraftingMenu.class)
public abstract class CraftingMenuChoiceMixin {
	/**
	 * The first parameter is the incoming hint that is being replaced, the rest mirror the
	 * target's arguments, and the returned value is what the target then sees as its hint.
	 */
	@ModifyVariable(
		method = "slotChangedCraftingGrid",
		at = @At("HEAD"),
		argsOnly = true
	)
	private static @Nullable RecipeHolder<CraftingRecipe> melnevex$choose(
		@Nullable RecipeHolder<CraftingRecipe> hint,
		AbstractContainerMenu menu,
		ServerLevel level,
		Player player,
		CraftingContainer grid,
		ResultContainer result,
		@Nullable RecipeHolder<CraftingRecipe> originalHint
	) {
		// Both accepted types extend AbstractCraftingMenu, which makes the cast below hold.
		if (!(menu instanceof CraftingMenu) && !(menu instanceof InventoryMenu)) {
			return hint;
		}
		// Casting the player to ServerPlayer assumes that a grid update carrying a ServerLevel
		// always comes from a server player.
		return CraftingSelection.update((AbstractCraftingMenu) menu, level, (ServerPlayer) player, grid.asCraftInput(), result, hint);
	}
}
