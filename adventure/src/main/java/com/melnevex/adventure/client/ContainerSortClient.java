/*
 * Adds a hand-drawn 11×10 sort button to container screens whose menu ContainerSort reports as
 * sortable. The button is added from the game-bus init-post event, so it is added again each time
 * such a screen initialises. A left click asks the server to sort the open container using the
 * current mode. A right click only cycles PackClient's shared sort mode and refreshes the label
 * and tooltip.
 */
package com.melnevex.adventure.client;

import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.pack.ContainerSort;
import com.melnevex.core.client.ui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/** A sort button in the top-right corner of every sortable container screen. */
public final class ContainerSortClient {
    private static final int W = 11;
    private static final int H = 10;

    private ContainerSortClient() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ContainerSortClient::onInit);
    }

    private static void onInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)
                || !ContainerSort.sortable(screen.getMenu())) return;
        // The button sits flush right with a 7px margin. For example, with left 100 and image
        // width 176, x is 100 + 176 − 7 − 11 = 258, and y is 4px below the top edge.
        int x = screen.getLeftPos() + screen.getImageWidth() - 7 - W;
        int y = screen.getTopPos() + 4;
        event.addListener(new SortButton(screen, x, y));
    }

    /** Drawn by hand rather than from an item icon. */
    private static final class SortButton extends AbstractWidget {
        private final AbstractContainerScreen<?> screen;

        SortButton(AbstractContainerScreen<?> screen, int x, int y) {
            // The label is set here from the current mode and then set again by retip, which also
            // builds the tooltip.
            super(x, y, W, H, Component.translatable("gui.melnevex_adventure.container_sort",
                    PackClient.sortName(PackClient.sortMode())));
            this.screen = screen;
            retip();
        }

        /**
         * The tooltip is built once per call, so it must be rebuilt after every mode change. Its
         * second line names both the current mode and the one a right click would switch to.
         */
        private void retip() {
            var mode = PackClient.sortMode();
            setMessage(Component.translatable("gui.melnevex_adventure.container_sort",
                    PackClient.sortName(mode)));
            setTooltip(Tooltip.create(Component.translatable("gui.melnevex_adventure.container_sort", PackClient.sortName(mode))
                    .append("\n")
                    .append(Component.translatable("gui.melnevex_adventure.container_sort.help",
                                    PackClient.sortName(mode),
                                    PackClient.sortName(mode.next()))
                            .withColor(0xCDBFA5))));
        }

        @Override
        protected boolean isValidClickButton(MouseButtonInfo button) {
            // Only buttons 0 and 1 are accepted; 1 cycles the sort mode, 0 sorts.
            return button.button() == 0 || button.button() == 1;
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // Cycling is purely local: nothing is sent, and the new mode is used by the next left
            // click or pack sort.
            if (event.button() == 1) {
                PackClient.cycleSortMode();
                retip();
            } else {
                // The request names the open container by its containerId and sends the mode as
                // its ordinal.
                ClientPacketDistributor.sendToServer(new AdventureNetwork.SortContainer(
                        screen.getMenu().containerId,
                        PackClient.sortMode().ordinal()));
            }
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();
            boolean lit = isHoveredOrFocused();
            // Hover or focus turns the border accent green and lightens the fill and ink.
            Ui.chamfer(g, x, y, W, H, 1, lit ? 0xFF9BE34A : 0xFF0E0C0A);
            g.fill(x + 1, y + 1, x + W - 1, y + H - 1, lit ? 0xFF3A342C : 0xFF231F1B);
            int ink = lit ? 0xFFF1E6D0 : 0xFFCDBFA5;
            // Three bars of 7, 5 and 3 pixels form a shrinking list glyph. A small green mark
            // follows, at 80% alpha unless lit.
            g.fill(x + 2, y + 2, x + 9, y + 3, ink);
            g.fill(x + 2, y + 4, x + 7, y + 5, ink);
            g.fill(x + 2, y + 6, x + 5, y + 7, ink);
            g.fill(x + 8, y + 4, x + 9, y + 8, Ui.alpha(0xFF9BE34A, lit ? 1f : 0.8f));
            g.fill(x + 7, y + 6, x + 10, y + 7, Ui.alpha(0xFF9BE34A, lit ? 1f : 0.8f));
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
