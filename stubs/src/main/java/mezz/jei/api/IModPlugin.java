// Stand-in for JEI's mezz.jei.api.IModPlugin
package mezz.jei.api;

import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.Identifier;

/** A mod's JEI plugin; every hook but the id is optional. */
public interface IModPlugin {
    Identifier getPluginUid();

    default void registerCategories(mezz.jei.api.registration.IRecipeCategoryRegistration registration) {
    }

    default void registerRecipes(IRecipeRegistration registration) {
    }

    default void registerRecipeCatalysts(mezz.jei.api.registration.IRecipeCatalystRegistration registration) {
    }

    default void onRuntimeAvailable(IJeiRuntime runtime) {
    }

    default void onRuntimeUnavailable() {
    }

    default void registerGuiHandlers(mezz.jei.api.registration.IGuiHandlerRegistration registration) {
    }

    default void registerRecipeTransferHandlers(mezz.jei.api.registration.IRecipeTransferRegistration registration) {
    }
}
