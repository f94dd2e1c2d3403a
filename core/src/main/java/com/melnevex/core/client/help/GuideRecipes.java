package com.melnevex.core.client.help;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The guide's link to a recipe viewer: a viewer mod installs itself with {@link #viewer(Viewer)},
 * and the guide asks it for recipe cards and to open its own recipe screens.
 */
public final class GuideRecipes {

    /** One recipe card the guide can draw. */
    public interface Preview {

        /** The recipe's category label. */
        Component category();

        int width();

        int height();

        /** Draws the card. */
        void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY);

        /** Advances the preview's per-frame state. */
        void tick();
    }

    /** A recipe viewer: lists what crafts an item, and opens itself on an item's recipes or uses. */
    public interface Viewer {

        /** Up to {@code maxWidth}-wide cards for every recipe producing {@code output}; empty when none. */
        List<Preview> recipes(ItemStack output, int maxWidth);

        /** Opens the viewer on {@code output}'s recipes. */
        void showRecipes(ItemStack output);

        /** Opens the viewer on the recipes that consume {@code input}. */
        void showUses(ItemStack input);
    }

    /**
     * Volatile, so a viewer installed on another thread is seen by the render thread. Passing null
     * removes it.
     */
    private static volatile @Nullable Viewer viewer;

    public static void viewer(@Nullable Viewer now) {
        viewer = now;
    }

    public static Optional<Viewer> viewer() {
        return Optional.ofNullable(viewer);
    }

    private GuideRecipes() {}
}
