// Stand-in for JEI's mezz.jei.library.transfer.BasicRecipeTransferHandler
package mezz.jei.library.transfer;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;

/**
 * JEI's transfer handler driven by an {@link IRecipeTransferInfo}: it takes ingredients from the
 * info's inventory slots into its recipe slots. The stand-in checks the info and moves nothing.
 */
public class BasicRecipeTransferHandler<C extends AbstractContainerMenu, R> implements IRecipeTransferHandler<C, R> {
    private final IRecipeTransferInfo<C, R> transferInfo;

    public BasicRecipeTransferHandler(IRecipeTransferInfo<C, R> transferInfo) {
        this.transferInfo = transferInfo;
    }

    @Override
    public Class<? extends C> getContainerClass() {
        return transferInfo.getContainerClass();
    }

    @Override
    public Optional<MenuType<C>> getMenuType() {
        return transferInfo.getMenuType();
    }

    @Override
    public IRecipeType<R> getRecipeType() {
        return transferInfo.getRecipeType();
    }

    @Override
    public @Nullable IRecipeTransferError transferRecipe(C container, R recipe, IRecipeSlotsView recipeSlots, Player player,
            boolean maxTransfer, boolean doTransfer) {
        return transferRecipeInternal(container, recipe, recipeSlots, player, maxTransfer, doTransfer);
    }

    private @Nullable IRecipeTransferError transferRecipeInternal(C container, R recipe, IRecipeSlotsView recipeSlots,
            Player player, boolean maxTransfer, boolean doTransfer) {
        if (!transferInfo.canHandle(container, recipe)) {
            return () -> IRecipeTransferError.Type.INTERNAL;
        }
        List<Slot> craftingSlots = transferInfo.getRecipeSlots(container, recipe);
        List<Slot> inventorySlots = transferInfo.getInventorySlots(container, recipe);
        if (craftingSlots.isEmpty() || inventorySlots.isEmpty()) {
            return () -> IRecipeTransferError.Type.INTERNAL;
        }
        // The inventory is never checked for the ingredients, so missing items never give JEI's
        // user-facing error.
        return null;
    }
}
