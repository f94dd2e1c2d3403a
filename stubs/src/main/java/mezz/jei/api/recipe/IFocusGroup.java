// Stand-in for JEI's mezz.jei.api.recipe.IFocusGroup
package mezz.jei.api.recipe;

import java.util.List;

/** The foci a recipe layout is drawn for. */
public interface IFocusGroup {
}
