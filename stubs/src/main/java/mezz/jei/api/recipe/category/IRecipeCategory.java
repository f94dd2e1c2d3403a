// Stand-in for JEI's mezz.jei.api.recipe.category.IRecipeCategory
package mezz.jei.api.recipe.category;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.network.chat.Component;

/** One tab of recipes in JEI. */
public interface IRecipeCategory<T> {
    IRecipeType<T> getRecipeType();

    Component getTitle();

    /** The page size; a category that draws nothing of its own is empty. */
    default int getWidth() {
        return 0;
    }

    default int getHeight() {
        return 0;
    }

    /** The tab icon; none shows the first catalyst. */
    default mezz.jei.api.gui.drawable.@org.jspecify.annotations.Nullable IDrawable getIcon() {
        return null;
    }

    /** Lays out the slots of one recipe. */
    void setRecipe(mezz.jei.api.gui.builder.IRecipeLayoutBuilder builder, T recipe, mezz.jei.api.recipe.IFocusGroup focuses);

    /** Draws the recipe's own extras over the page; nothing by default. */
    default void draw(T recipe, mezz.jei.api.gui.ingredient.IRecipeSlotsView slots,
                      net.minecraft.client.gui.GuiGraphicsExtractor graphics, double mouseX, double mouseY) {
    }

    /** Lines for the tooltip over the recipe at the mouse; none by default. */
    default void getTooltip(mezz.jei.api.gui.builder.ITooltipBuilder tooltip, T recipe,
                            mezz.jei.api.gui.ingredient.IRecipeSlotsView slots, double mouseX, double mouseY) {
    }

    /** A stable id for the recipe, for bookmarks; none by default. */
    default net.minecraft.resources.@org.jspecify.annotations.Nullable Identifier getIdentifier(T recipe) {
        return null;
    }
}
