// Stand-in for JEI's mezz.jei.api.recipe.transfer.IRecipeTransferInfo
package mezz.jei.api.recipe.transfer;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

/** Which slots of a menu a recipe goes into and which it is taken from, for JEI's basic transfer handler. */
public interface IRecipeTransferInfo<C extends AbstractContainerMenu, R> {
    Class<? extends C> getContainerClass();

    Optional<MenuType<C>> getMenuType();

    IRecipeType<R> getRecipeType();

    /** Whether this menu can take the recipe now. */
    boolean canHandle(C container, R recipe);

    /** The slots the recipe's inputs go into, in recipe order. */
    List<Slot> getRecipeSlots(C container, R recipe);

    /** The slots ingredients may be taken from. */
    List<Slot> getInventorySlots(C container, R recipe);
}
