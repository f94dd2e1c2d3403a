// Stand-in for JEI's mezz.jei.api.runtime.IRecipesGui
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IFocus;

/** JEI's recipe screen. */
public interface IRecipesGui {
    <V> void show(IFocus<V> focus);
}
