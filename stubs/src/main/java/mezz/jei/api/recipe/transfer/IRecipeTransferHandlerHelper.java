// Stand-in for JEI's mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper
package mezz.jei.api.recipe.transfer;

import java.util.List;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** JEI's helpers for transfer handlers: errors, slot views and its basic handler. */
public interface IRecipeTransferHandlerHelper {
    /** Whether the server runs JEI too, so a transfer can be carried out. */
    boolean recipeTransferHasServerSupport();

    IRecipeTransferError createInternalError();

    IRecipeTransferError createUserErrorWithTooltip(Component message);

    /** A view over just {@code slotViews}. */
    IRecipeSlotsView createRecipeSlotsView(List<IRecipeSlotView> slotViews);

    /** JEI's basic handler for {@code info}, not registered, for a handler of one's own to call. */
    <C extends AbstractContainerMenu, R> IRecipeTransferHandler<C, R> createUnregisteredRecipeTransferHandler(
            IRecipeTransferInfo<C, R> info);
}
