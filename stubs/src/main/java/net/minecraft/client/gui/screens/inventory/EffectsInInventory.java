// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.EffectsInInventory
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

/** The list of the player's active effects drawn to the right of a container screen. */
public class EffectsInInventory {
    /** The narrowest the list can be drawn: icons only. */
    private static final int MIN_WIDTH = 32;

    private final AbstractContainerScreen<?> screen;

    public EffectsInInventory(AbstractContainerScreen<?> screen) {
        this.screen = screen;
    }

    /** Whether there are effects to list and room beside the screen to list them. */
    public boolean canSeeEffects() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.getActiveEffects().isEmpty()) return false;
        int room = screen.width - (screen.leftPos + screen.imageWidth + 2);
        return room >= MIN_WIDTH;
    }

    /** Draws the list; the stand-in draws nothing. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    }
}
