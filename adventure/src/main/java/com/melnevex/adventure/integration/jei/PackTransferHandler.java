/*
 * Crafting transfers from JEI into the pack menu take one path through this class. JEI calls
 * transferRecipe, which checks server support and the number of input views, rejects any recipe
 * with an ingredient outside the 2x2, then builds a four-view list in GRID_CELLS order. That list
 * goes to a stock JEI handler built once from Info, which tells it the menu's input grid slots and
 * the inventory slots to draw ingredients from. The container class, menu type and recipe type are
 * declared twice, once here for registration and once in Info for the stock handler.
 */
package com.melnevex.adventure.integration.jei;

import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.pack.PackMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Recipe transfer into the pack's 2x2 crafting grid. Crafting recipes are
 * rejected when they need any cell outside the upper-left 2x2; otherwise the
 * views of those four cells are handed to JEI's built-in transfer handler.
 */
final class PackTransferHandler implements IRecipeTransferHandler<PackMenu, RecipeHolder<CraftingRecipe>> {

    /** The upper-left 2x2 cells within JEI's 3x3 crafting input order. */
    private static final int[] GRID_CELLS = {0, 1, 3, 4};

    /**
     * Used both to build error results and to wrap the reduced view list, so it must stay the same
     * helper the stock handler was created from.
     */
    private final IRecipeTransferHandlerHelper helper;
    /**
     * Unregistered, so JEI only reaches it through this class and it only ever sees the four grid
     * views.
     */
    private final IRecipeTransferHandler<PackMenu, RecipeHolder<CraftingRecipe>> handler;

    PackTransferHandler(IRecipeTransferHandlerHelper helper) {
        this.helper = helper;
        this.handler = helper.createUnregisteredRecipeTransferHandler(new Info());
    }

    @Override
    public Class<? extends PackMenu> getContainerClass() {
        return PackMenu.class;
    }

    @Override
    public Optional<MenuType<PackMenu>> getMenuType() {
        return Optional.of(GearContent.PACK_MENU.get());
    }

    @Override
    public IRecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
        return RecipeTypes.CRAFTING;
    }

    @Override
    public IRecipeTransferError transferRecipe(
            PackMenu menu,
            RecipeHolder<CraftingRecipe> recipe,
            IRecipeSlotsView slots,
            Player player,
            boolean maxTransfer,
            boolean doTransfer) {
        if (!helper.recipeTransferHasServerSupport()) {
            return helper.createUserErrorWithTooltip(Component.translatable("jei.tooltip.error.recipe.transfer.no.server"));
        }
        // too few input views to contain every grid cell
        List<IRecipeSlotView> inputs = slots.getSlotViews(RecipeIngredientRole.INPUT);
        // The largest grid index is 4, so at least five input views are needed. A full 3x3 recipe
        // gives nine views and passes, while four views would make inputs.get(4) fail and so
        // return an internal error instead.
        if (inputs.size() <= GRID_CELLS[GRID_CELLS.length - 1]) {
            return helper.createInternalError();
        }
        // a recipe needing any cell outside the 2x2 is too large for the pack
        for (int cell = 0; cell < inputs.size(); cell++) {
            // Index 2 is the top-right cell of the 3x3. A recipe with an ingredient there fails
            // here, even when its other ingredients would fit the 2x2.
            if (!isGridCell(cell) && !inputs.get(cell).isEmpty()) {
                return helper.createUserErrorWithTooltip(
                        Component.translatable("jei.tooltip.error.recipe.transfer.too.large.player.inventory"));
            }
        }
        // hand the built-in handler only the 2x2 cells
        List<IRecipeSlotView> grid = new ArrayList<>(GRID_CELLS.length);
        // The views keep the order 0, 1, 3, 4, so the reduced list runs row by row through the
        // upper-left square.
        for (int cell : GRID_CELLS) {
            grid.add(inputs.get(cell));
        }
        return handler.transferRecipe(menu,
                recipe,
                helper.createRecipeSlotsView(grid),
                player,
                maxTransfer,
                doTransfer);
    }

    /**
     * A linear scan, which is enough for four entries.
     */
    private static boolean isGridCell(int cell) {
        for (int c : GRID_CELLS) {
            if (c == cell) {
                return true;
            }
        }
        return false;
    }

    /**
     * Describes the pack menu to JEI's stock transfer handler, which then does the actual slot
     * moves.
     */
    private static final class Info implements IRecipeTransferInfo<PackMenu, RecipeHolder<CraftingRecipe>> {
        @Override
        public Class<? extends PackMenu> getContainerClass() {
            return PackMenu.class;
        }

        @Override
        public Optional<MenuType<PackMenu>> getMenuType() {
            return Optional.of(GearContent.PACK_MENU.get());
        }

        @Override
        public IRecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
            return RecipeTypes.CRAFTING;
        }

        @Override
        public boolean canHandle(PackMenu menu, RecipeHolder<CraftingRecipe> recipe) {
            // recipes too large for the 2x2 are rejected in transferRecipe above
            return true;
        }

        @Override
        public List<Slot> getRecipeSlots(PackMenu menu, RecipeHolder<CraftingRecipe> recipe) {
            return menu.getInputGridSlots();
        }

        @Override
        public List<Slot> getInventorySlots(PackMenu menu, RecipeHolder<CraftingRecipe> recipe) {
            // Covers slot indexes 11 through 346, 336 slots in all, as a subList view of the
            // menu's slot list.
            return menu.slots.subList(11, 347);
        }
    }
}
