// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.Toast
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A notice in the screen corner that stays while it wants to be shown. */
public interface Toast {
    enum Visibility { SHOW, HIDE }

    Visibility getWantedVisibility();

    void update(ToastManager manager, long visibleMs);

    void extractRenderState(GuiGraphicsExtractor g, Font font, long visibleMs);
}
