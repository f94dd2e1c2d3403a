// Stand-in for JEI's mezz.jei.api.recipe.transfer.IRecipeTransferError
package mezz.jei.api.recipe.transfer;

/** Why a recipe cannot be moved into a menu. */
public interface IRecipeTransferError {
    /** How the failure is shown. */
    enum Type {
        /** A fault in the handler: the button is hidden. */
        INTERNAL,
        /** The player lacks something: the button is greyed with a tooltip. */
        USER_FACING,
        /** Only a look: the transfer still works. */
        COSMETIC;

    }

    Type getType();
}
