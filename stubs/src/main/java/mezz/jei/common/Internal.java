// Stand-in for JEI's mezz.jei.common.Internal
package mezz.jei.common;

import net.minecraft.world.item.crafting.RecipeMap;

/** JEI's internal access to the client's state. */
public final class Internal {
    private static RecipeMap clientSyncedRecipes = RecipeMap.EMPTY;

    private Internal() {
    }

    /** The recipes the server synced to this client: those of the types the mods asked to send; none before. */
    public static RecipeMap getClientSyncedRecipes() {
        return clientSyncedRecipes;
    }

    /** Keeps the recipes the client received from its server. */
    public static void setClientSyncedRecipes(RecipeMap recipes) {
        clientSyncedRecipes = recipes;
    }
}
