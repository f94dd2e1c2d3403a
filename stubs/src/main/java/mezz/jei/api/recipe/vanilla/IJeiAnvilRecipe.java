// Stand-in for JEI's mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe
package mezz.jei.api.recipe.vanilla;

/** An anvil page: left inputs, right inputs and outputs, shown in step. */
public interface IJeiAnvilRecipe {
}
