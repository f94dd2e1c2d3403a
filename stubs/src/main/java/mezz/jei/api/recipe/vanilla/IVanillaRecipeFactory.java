// Stand-in for JEI's mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory
package mezz.jei.api.recipe.vanilla;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Makes pages for JEI's vanilla categories. */
public interface IVanillaRecipeFactory {
    /** An anvil page; the lists are shown in step, one entry of each at a time. */
    default IJeiAnvilRecipe createAnvilRecipe(List<ItemStack> leftInputs, List<ItemStack> rightInputs,
            List<ItemStack> outputs, Identifier uid) {
        // Every argument is dropped and the page holds nothing, unlike JEI's, which keeps the
        // inputs, outputs and uid.
        return new IJeiAnvilRecipe() {
        };
    }
}
