/*
 * Tells JEI how to move ingredients from the player's inventory into the small electronics lab
 * menu. The recipe kind is read from its id: a "salvage_" prefix, the exact id
 * "etchant_processing", or otherwise a blueprint. Each kind maps to a fixed run of menu slots.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.SmallElectronicsLabMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

final class ElectronicsLabTransferInfo implements IRecipeTransferInfo<SmallElectronicsLabMenu, ElectronicsLabJeiRecipe> {

	@Override
	public Class<? extends SmallElectronicsLabMenu> getContainerClass() {
		return SmallElectronicsLabMenu.class;
	}

	@Override
	public Optional<MenuType<SmallElectronicsLabMenu>> getMenuType() {
		return Optional.of(ElectronicsContent.LAB_MENU.get());
	}

	@Override
	public IRecipeType<ElectronicsLabJeiRecipe> getRecipeType() {
		return MelneVexJeiPlugin.ELECTRONICS_LAB;
	}

	/**
	 * A blueprint may have up to 8 inputs, matching its 2 + 6 target slots, and salvage and
	 * etchant recipes may have up to 3.
	 */
	@Override
	public boolean canHandle(SmallElectronicsLabMenu menu, ElectronicsLabJeiRecipe recipe) {
		// A recipe with more ingredients than slots is not transferable.
		return recipe.inputs().size() <= (isBlueprint(recipe) ? 8 : 3);
	}

	@Override
	public List<Slot> getRecipeSlots(SmallElectronicsLabMenu menu, ElectronicsLabJeiRecipe recipe) {
		/*
		 * Menu slots used here: 0 board, 1 etchant, 3-5 etchant processing inputs,
		 * 7-12 the six part cells, 13 salvage input, 14+ the player's inventory.
		 */
		List<Slot> slots = new ArrayList<>();
		if (recipe.id().startsWith("salvage_")) {
			slots.add(menu.slots.get(13));
		} else if (recipe.id().equals("etchant_processing")) {
			for (int i = 0; i < 3; i++) // salt, iron, water bucket -> 3..5
				slots.add(menu.slots.get(3 + i));
		} else {
			// Blueprint inputs are listed as board, then etchant, then parts, so the target slots
			// follow the same order: 0, 1, then 7 to 12.
			slots.add(menu.slots.get(0));
			slots.add(menu.slots.get(1));
			for (int i = 0; i < 6; i++)
				slots.add(menu.slots.get(7 + i));
		}
		return slots;
	}

	@Override
	public List<Slot> getInventorySlots(SmallElectronicsLabMenu menu, ElectronicsLabJeiRecipe recipe) {
		// Every slot from index 14 to the end is treated as the player's inventory, which JEI
		// draws the ingredients from.
		return menu.slots.subList(14, menu.slots.size());
	}

	private static boolean isBlueprint(ElectronicsLabJeiRecipe recipe) {
		return !recipe.id().startsWith("salvage_") && !recipe.id().equals("etchant_processing");
	}
}
