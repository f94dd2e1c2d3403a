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
        List<ItemStack> left = List.copyOf(leftInputs);
        List<ItemStack> right = List.copyOf(rightInputs);
        List<ItemStack> out = List.copyOf(outputs);
        return new IJeiAnvilRecipe() {
            @Override public List<ItemStack> getLeftInputs() { return left; }
            @Override public List<ItemStack> getRightInputs() { return right; }
            @Override public List<ItemStack> getOutputs() { return out; }
            @Override public Identifier getUid() { return uid; }
        };
    }
}
