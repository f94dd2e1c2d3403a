package com.melnevex.core.client.help.jei;

import com.melnevex.core.client.help.GuideRecipes;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Hooks JEI up as the guide's recipe viewer while its runtime is available.
 */
@JeiPlugin
public final class GuideJeiPlugin implements IModPlugin {

    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_core", "guide");

    @Override
    public Identifier getPluginUid() { return UID; }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        // Recipe previews go through JEI only while this runtime is alive; unloading it sets the
        // viewer back to null.
        GuideRecipes.viewer(new Viewer(runtime));
    }

    @Override
    public void onRuntimeUnavailable() {
        GuideRecipes.viewer(null);
    }

    private record Viewer(IJeiRuntime runtime) implements GuideRecipes.Viewer {

        /** An OUTPUT focus yields recipes that MAKE the goal, an INPUT focus recipes that USE it. */
        private IFocus<ItemStack> focus(RecipeIngredientRole role, ItemStack stack) {
            return runtime.getJeiHelpers().getFocusFactory().createFocus(role, VanillaTypes.ITEM_STACK, stack);
        }

        @Override
        public List<GuideRecipes.Preview> recipes(ItemStack stack, int max) {
            IRecipeManager recipes = runtime.getRecipeManager();
            IFocus<ItemStack> focus = focus(RecipeIngredientRole.OUTPUT, stack);
            // The group carries the focus into the drawn layouts.
            IFocusGroup group = runtime.getJeiHelpers().getFocusFactory().createFocusGroup(java.util.List.of(focus));
            var out = new java.util.ArrayList<GuideRecipes.Preview>();
            // Information pages sort after the real recipe categories.
            var categories = recipes.createRecipeCategoryLookup().limitFocus(java.util.List.of(focus)).get()
                    .sorted(java.util.Comparator.comparing(c -> c.getRecipeType().equals(RecipeTypes.INFORMATION)))
                    .toList();
            // Collect categories in order until the cap is reached.
            for (var category : categories) {
                // Categories are skipped once full, and add() also limits each category to what is
                // left, so the result never holds more than max entries.
                if (out.size() >= max) break;
                add(out, recipes, category, focus, group, max);
            }
            return out;
        }

        private static <T> void add(java.util.List<GuideRecipes.Preview> out,
                                    IRecipeManager recipes, IRecipeCategory<T> category,
                                    IFocus<ItemStack> focus, IFocusGroup group, int max) {
            // A recipe without a layout adds nothing, so the list can end up shorter than max even
            // when more recipes exist.
            recipes.createRecipeLookup(category.getRecipeType()).limitFocus(java.util.List.of(focus)).get()
                    .limit(max - out.size())
                    .forEach(recipe -> recipes.createRecipeLayoutDrawable(category, recipe, group)
                            .ifPresent(layout -> out.add(new Preview(category.getTitle(), layout))));
        }

        @Override
        public void showRecipes(ItemStack stack) {
            runtime.getRecipesGui().show(focus(RecipeIngredientRole.OUTPUT, stack));
        }

        @Override
        public void showUses(ItemStack stack) {
            runtime.getRecipesGui().show(focus(RecipeIngredientRole.INPUT, stack));
        }
    }

    /**
     * A recipe preview backed by JEI's layout drawable, re-positioned each time it is drawn.
     */
    private record Preview(Component category, IRecipeLayoutDrawable<?> layout) implements GuideRecipes.Preview {

        /**
         * Sizes include the border, to match the corner that draw() expects.
         */
        @Override public int width() { return layout.getRectWithBorder().getWidth(); }
        @Override public int height() { return layout.getRectWithBorder().getHeight(); }

        /**
         * {@code x, y} is the corner of the bordered rectangle; the drawable is given the position
         * of its recipe area, inset by the border.
         */
        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y) {
            // Shift by the offset between the recipe area and the border corner.
            Rect2i inner = layout.getRect();
            Rect2i outer = layout.getRectWithBorder();
            // setPosition takes the corner of the recipe area, so the border offset is added to
            // turn the bordered corner x, y into that corner.
            layout.setPosition(x + inner.getX() - outer.getX(), y + inner.getY() - outer.getY());
            layout.drawRecipe(g, 0xC0000000, 0xC0000000);
        }

        /** Advances animated slots. */
        @Override public void tick() { layout.tick(); }
    }
}
