// Stand-in for JEI's mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe
package mezz.jei.api.recipe.vanilla;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** An anvil page: left inputs, right inputs and outputs, shown in step. */
public interface IJeiAnvilRecipe {
    List<ItemStack> getLeftInputs();

    List<ItemStack> getRightInputs();

    List<ItemStack> getOutputs();

    Identifier getUid();
}
