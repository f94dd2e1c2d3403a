// Stand-in for JEI's registrations in mezz.jei.library.load.registration (categories, recipes, catalysts, GUI handlers, transfer handlers)
package mezz.jei.library.load.registration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.library.transfer.BasicRecipeTransferHandler;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ItemLike;

/** What one plugin registers with JEI, kept as given: JEI hands it to each of the plugin's registration calls. */
public final class PluginRegistrations implements IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration,
        IGuiHandlerRegistration, IRecipeTransferRegistration {
    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<IRecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final Map<ItemLike, List<Component>> infos = new LinkedHashMap<>();
    public final Map<IRecipeType<?>, List<ItemLike>> catalysts = new LinkedHashMap<>();
    /** Global handlers, and container handlers with the screen class they are for. */
    public final List<Object> guiHandlers = new ArrayList<>();
    public final List<IRecipeTransferHandler<?, ?>> transferHandlers = new ArrayList<>();

    /** An ingredient in a role; JEI's runtime matches recipes to it. */
    public record Focus<V>(RecipeIngredientRole role, IIngredientType<V> type, V value) implements IFocus<V> {
    }

    private record FocusGroup(List<IFocus<?>> foci) implements IFocusGroup {
    }

    /** The drawables draw nothing: the stand-in renders nothing. */
    private static final IDrawable NOTHING = (graphics, x, y) -> {
    };

    public static final IJeiHelpers HELPERS = new IJeiHelpers() {
        @Override
        public IFocusFactory getFocusFactory() {
            return new IFocusFactory() {
                @Override
                public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V value) {
                    return new Focus<>(role, type, value);
                }

                @Override
                public IFocusGroup createFocusGroup(Collection<? extends IFocus<?>> foci) {
                    return new FocusGroup(List.copyOf(foci));
                }
            };
        }

        @Override
        public IGuiHelper getGuiHelper() {
            return new IGuiHelper() {
                @Override
                public IDrawable createDrawableItemLike(ItemLike item) {
                    return NOTHING;
                }

                @Override
                public IDrawable getRecipeArrow() {
                    return NOTHING;
                }

                @Override
                public IDrawable getRecipePlusSign() {
                    return NOTHING;
                }
            };
        }
    };

    @Override
    public IJeiHelpers getJeiHelpers() {
        return HELPERS;
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... added) {
        categories.addAll(List.of(added));
    }

    @Override
    public void addIngredientInfo(ItemLike item, Component... descriptions) {
        infos.computeIfAbsent(item, i -> new ArrayList<>()).addAll(List.of(descriptions));
    }

    @Override
    public <T> void addRecipes(IRecipeType<T> recipeType, List<T> added) {
        recipes.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(added);
    }

    @Override
    public void addCraftingStation(IRecipeType<?> recipeType, ItemLike... items) {
        catalysts.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(List.of(items));
    }

    @Override
    public void addGlobalGuiHandler(IGlobalGuiHandler handler) {
        guiHandlers.add(handler);
    }

    @Override
    public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> screenClass, IGuiContainerHandler<T> handler) {
        // Kept the same way as the generic form below, so the exact-class versus subclass
        // difference that JEI makes between the two is not kept here.
        guiHandlers.add(Map.entry(screenClass, handler));
    }

    @Override
    public <T extends AbstractContainerScreen<?>> void addGenericGuiContainerHandler(Class<? extends T> screenClass, IGuiContainerHandler<?> handler) {
        guiHandlers.add(Map.entry(screenClass, handler));
    }

    @Override
    public IRecipeTransferHandlerHelper getTransferHelper() {
        return new IRecipeTransferHandlerHelper() {
            /** The server runs no JEI here. */
            @Override
            public boolean recipeTransferHasServerSupport() {
                return false;
            }

            @Override
            public IRecipeTransferError createInternalError() {
                return () -> IRecipeTransferError.Type.INTERNAL;
            }

            @Override
            public IRecipeTransferError createUserErrorWithTooltip(Component message) {
                // The message is dropped and the error carries only its type, while JEI shows the
                // message to the player as a tooltip.
                return () -> IRecipeTransferError.Type.USER_FACING;
            }

            @Override
            public IRecipeSlotsView createRecipeSlotsView(List<IRecipeSlotView> slotViews) {
                return () -> slotViews;
            }

            @Override
            public <C extends AbstractContainerMenu, R> IRecipeTransferHandler<C, R> createUnregisteredRecipeTransferHandler(
                    IRecipeTransferInfo<C, R> info) {
                return new BasicRecipeTransferHandler<>(info);
            }
        };
    }

    @Override
    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferInfo<C, R> info) {
        transferHandlers.add(new BasicRecipeTransferHandler<>(info));
    }

    @Override
    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler, IRecipeType<R> recipeType) {
        // The recipe type is not kept; JEI files the handler under its recipe type.
        transferHandlers.add(handler);
    }

    /** The counts of what was registered. */
    @Override
    public String toString() {
        return categories.size() + " categories, " + recipes.values().stream().mapToInt(List::size).sum() + " recipes, "
                + infos.size() + " info pages, " + catalysts.values().stream().mapToInt(List::size).sum() + " catalysts, "
                + guiHandlers.size() + " GUI handlers, " + transferHandlers.size() + " transfer handlers";
    }
}
