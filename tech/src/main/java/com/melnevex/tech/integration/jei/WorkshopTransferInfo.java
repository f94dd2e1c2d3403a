/*
 * Tells JEI how to move a workshop recipe's ingredients from the player's slots into an open
 * workshop menu. canHandle admits only recipes no larger than 5×3, the first fifteen menu slots
 * receive the ingredients, and the slots from index 16 on are searched for them.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.workshop.MachineWorkshopMenu;
import com.melnevex.tech.workshop.MachineWorkshopRecipe;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Lets "+" fill the open workshop's grid from the inventory — but only for recipes that fit one. */
final class WorkshopTransferInfo
        implements IRecipeTransferInfo<MachineWorkshopMenu, RecipeHolder<MachineWorkshopRecipe>> {

    @Override
    public Class<? extends MachineWorkshopMenu> getContainerClass() {
        return MachineWorkshopMenu.class;
    }

    @Override
    public Optional<MenuType<MachineWorkshopMenu>> getMenuType() {
        return Optional.of(MelneVexTech.WORKSHOP_MENU.get());
    }

    @Override
    public IRecipeType<RecipeHolder<MachineWorkshopRecipe>> getRecipeType() {
        return MelneVexJeiPlugin.WORKSHOP;
    }

    @Override
    public boolean canHandle(MachineWorkshopMenu menu, RecipeHolder<MachineWorkshopRecipe> holder) {
        MachineWorkshopRecipe recipe = holder.value();
        // These bounds match the W and H grid in WorkshopRecipeCategory, and a larger recipe could
        // not be placed.
        return recipe.width() <= 5
                && recipe.height() <= 3;
    }

    @Override
    public List<Slot> getRecipeSlots(MachineWorkshopMenu menu, RecipeHolder<MachineWorkshopRecipe> holder) {
        // Indices 0 to 14 are the 15 grid cells, 5 × 3, because subList's end index is exclusive.
        return menu.slots.subList(0, 15);
    }

    /**
     * The returned slots are where JEI takes the ingredients from.
     */
    @Override
    public List<Slot> getInventorySlots(MachineWorkshopMenu menu, RecipeHolder<MachineWorkshopRecipe> holder) {
        // Slot 15 sits between the grid and the player inventory and is skipped.
        return menu.slots.subList(
                16, menu.slots.size());
    }
}
