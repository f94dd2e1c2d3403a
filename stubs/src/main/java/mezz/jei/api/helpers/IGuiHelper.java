// Stand-in for JEI's mezz.jei.api.helpers.IGuiHelper
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.world.level.ItemLike;

/** Makes the drawables JEI pages use. */
public interface IGuiHelper {
    /** The item drawn as a 16×16 icon. */
    IDrawable createDrawableItemLike(ItemLike item);

    /** JEI's own right-pointing recipe arrow. */
    IDrawable getRecipeArrow();

    /** JEI's own plus sign, drawn between combined ingredients. */
    IDrawable getRecipePlusSign();
}
