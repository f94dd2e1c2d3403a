// Stand-in for JEI's mezz.jei.api.registration.IRecipeRegistration
package mezz.jei.api.registration;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** Where a plugin adds its recipes and information pages. */
public interface IRecipeRegistration {
    void addIngredientInfo(ItemLike item, Component... descriptions);
}
