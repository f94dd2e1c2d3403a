// Stand-in for JEI's mezz.jei.library.runtime.JeiRuntime (with its ingredient list, recipe manager and recipes GUI)
package mezz.jei.library.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeCategoriesLookup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.library.load.registration.PluginRegistrations;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.material.Fluid;

/**
 * JEI while it runs, over what the plugins registered: the ingredient list holds every registered item and records
 * what is taken out; recipe lookups answer from the registered categories and recipes, a recipe matching a focus
 * when the category lays one of its slots of the focus's role out with the focused item; layouts draw nothing;
 * the recipes GUI records what it is asked to show.
 */
public final class JeiRuntime implements IJeiRuntime, IRecipeManager, IIngredientManager, IRecipesGui {
    private final List<IRecipeCategory<?>> categories = new ArrayList<>();
    private final Map<IRecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final List<ItemStack> items = new ArrayList<>();
    /** The ingredients taken out of the list, and the foci the recipes GUI was asked to show, in order. */
    public final List<Object> removed = new ArrayList<>();
    public final List<IFocus<?>> shown = new ArrayList<>();

    public JeiRuntime(Collection<PluginRegistrations> registered) {
        for (PluginRegistrations plugin : registered) {
            categories.addAll(plugin.categories);
            plugin.recipes.forEach((type, list) -> recipes.computeIfAbsent(type, t -> new ArrayList<>()).addAll(list));
        }
        // One default stack per registered item, with air skipped as empty; JEI builds its list
        // from the creative tabs, so item variants with components do not appear here.
        for (var item : BuiltInRegistries.ITEM) {
            ItemStack stack = new ItemStack(item);
            if (!stack.isEmpty()) items.add(stack);
        }
    }

    @Override
    public IRecipeManager getRecipeManager() {
        return this;
    }

    @Override
    public IRecipesGui getRecipesGui() {
        return this;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return PluginRegistrations.HELPERS;
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return this;
    }

    @Override
    public Collection<ItemStack> getAllItemStacks() {
        return List.copyOf(items);
    }

    @Override
    public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> ingredients) {
        for (V ingredient : ingredients) {
            // Takes out every stack of the same item whatever its components; JEI matches by the
            // ingredient's uid. Ingredients that are not item stacks are only recorded.
            if (ingredient instanceof ItemStack stack) items.removeIf(s -> ItemStack.isSameItem(s, stack));
            removed.add(ingredient);
        }
    }

    @Override
    public <V> void show(IFocus<V> focus) {
        // Only records the focus; JEI opens its recipes screen on it.
        shown.add(focus);
    }

    @Override
    public IRecipeCategoriesLookup createRecipeCategoryLookup() {
        return new CategoriesLookup();
    }

    @Override
    public <R> IRecipeLookup<R> createRecipeLookup(IRecipeType<R> type) {
        return new RecipeLookup<>(type);
    }

    @Override
    public <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> category, T recipe, IFocusGroup focusGroup) {
        Rect2i rect = new Rect2i(0, 0, category.getWidth(), category.getHeight());
        return Optional.of(new IRecipeLayoutDrawable<>() {
            @Override
            public void setPosition(int x, int y) {
                rect.setPosition(x, y);
            }

            @Override
            public Rect2i getRect() {
                return rect;
            }

            /** The recipe area with JEI's 4-pixel border around it. */
            @Override
            public Rect2i getRectWithBorder() {
                return new Rect2i(rect.getX() - 4, rect.getY() - 4, rect.getWidth() + 8, rect.getHeight() + 8);
            }

            @Override
            public void drawRecipe(GuiGraphicsExtractor g, int mouseX, int mouseY) {
            }

            @Override
            public void tick() {
            }
        });
    }

    /** The foci a lookup is limited to: a recipe matches any of them (every recipe with none). */
    private abstract class Foci {
        final List<IFocus<?>> foci = new ArrayList<>();

        /** The category's recipes that match a focus. */
        @SuppressWarnings("unchecked")
        <R> Stream<R> recipesOf(IRecipeCategory<R> category) {
            return recipes.getOrDefault(category.getRecipeType(), List.of()).stream().map(r -> (R) r)
                    .filter(r -> foci.isEmpty() || foci.stream().anyMatch(f -> matches(category, r, (PluginRegistrations.Focus<?>) f)));
        }
    }

    /** The categories with a recipe that matches a focus. */
    private final class CategoriesLookup extends Foci implements IRecipeCategoriesLookup {
        @Override
        public IRecipeCategoriesLookup limitFocus(Collection<? extends IFocus<?>> more) {
            foci.addAll(more);
            return this;
        }

        @Override
        public Stream<IRecipeCategory<?>> get() {
            // Catalysts are never read, so a focus on a crafting station finds no category here
            // unless a recipe holds that item, unlike JEI.
            return categories.stream().filter(c -> foci.isEmpty() || recipesOf(c).findAny().isPresent());
        }
    }

    /** The recipes of one type's category that match a focus. */
    private final class RecipeLookup<R> extends Foci implements IRecipeLookup<R> {
        private final IRecipeType<R> type;

        RecipeLookup(IRecipeType<R> type) {
            this.type = type;
        }

        @Override
        public IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> more) {
            foci.addAll(more);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Stream<R> get() {
            return categories.stream().filter(c -> c.getRecipeType().equals(type)).findFirst()
                    .map(c -> (Stream<R>) recipesOf(c)).orElse(Stream.empty());
        }
    }

    /** Whether the category lays the recipe out with the focused item in a slot of the focus's role. */
    private static <R> boolean matches(IRecipeCategory<R> category, R recipe, PluginRegistrations.Focus<?> focus) {
        // Only item foci can match; a fluid focus finds nothing here, and fluid slots record
        // nothing, unlike JEI.
        if (!(focus.value() instanceof ItemStack stack)) return false;
        List<Predicate<ItemStack>> slots = new ArrayList<>();
        category.setRecipe(new Layout(slots, focus.role()), recipe, PluginRegistrations.HELPERS.getFocusFactory().createFocusGroup(List.of()));
        return slots.stream().anyMatch(slot -> slot.test(stack));
    }

    /** Collects what the slots of one role hold, as tests of a stack. */
    private record Layout(List<Predicate<ItemStack>> slots, RecipeIngredientRole role) implements IRecipeLayoutBuilder {
        @Override
        public IRecipeSlotBuilder addSlot(RecipeIngredientRole slotRole, int x, int y) {
            return new Slot(slotRole == role ? slots : new ArrayList<>());
        }
    }

    private record Slot(List<Predicate<ItemStack>> holds) implements IRecipeSlotBuilder {
        @Override
        public IRecipeSlotBuilder add(ItemStack stack) {
            holds.add(s -> ItemStack.isSameItem(s, stack));
            return this;
        }

        @Override
        public IRecipeSlotBuilder add(Ingredient ingredient) {
            holds.add(ingredient);
            return this;
        }

        @Override
        public IRecipeSlotBuilder add(Fluid fluid, long amount) {
            return this;
        }

        @Override
        public IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount) {
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) {
            stacks.forEach(this::add);
            return this;
        }

        @Override
        public IRecipeSlotBuilder setStandardSlotBackground() {
            return this;
        }

        @Override
        public IRecipeSlotBuilder setOutputSlotBackground() {
            return this;
        }

        @Override
        public IRecipeSlotBuilder addRichTooltipCallback(RichTooltipCallback callback) {
            return this;
        }
    }
}
