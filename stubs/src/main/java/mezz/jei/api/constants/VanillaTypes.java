// Stand-in for JEI's mezz.jei.api.constants.VanillaTypes
package mezz.jei.api.constants;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

public final class VanillaTypes {
    /**
     * JEI's ITEM_STACK is also a type with subtypes whose base class is Item; this stub gives only
     * the ingredient class.
     */
    public static final IIngredientType<ItemStack> ITEM_STACK = () -> ItemStack.class;

    private VanillaTypes() {}
}
