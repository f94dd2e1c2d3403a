// Stand-in for JEI's mezz.jei.api.helpers.IJeiHelpers
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

public interface IJeiHelpers {
    IFocusFactory getFocusFactory();

    IGuiHelper getGuiHelper();
}
