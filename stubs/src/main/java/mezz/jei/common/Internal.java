// Stand-in for JEI's mezz.jei.common.Internal
package mezz.jei.common;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.crafting.RecipeMap;

/** JEI's internal access to the client's state. */
public final class Internal {
    private Internal() {
    }

    /**
     * The recipes the server synced to this client. The stand-in's client shares the process with
     * its server, so it sees that server's recipes; with no server there are none.
     */
    public static RecipeMap getClientSyncedRecipes() {
        var server = Minecraft.getInstance().getSingleplayerServer();
        return server == null ? RecipeMap.EMPTY : RecipeMap.of(server.getRecipeManager());
    }
}
