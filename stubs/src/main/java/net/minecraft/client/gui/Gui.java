// Stand-in for Minecraft's net.minecraft.client.gui.Gui
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/** The client's GUI state: the open screen, the HUD and the toasts. */
public class Gui {
    public final Hud hud = new Hud();
    private final ToastManager toastManager = new ToastManager();
    private @Nullable Screen screen;

    public @Nullable Screen screen() {
        return screen;
    }

    /**
     * Closes the open screen and opens the given one (null for none), sized to the window; the opening may
     * be cancelled by a listener.
     */
    public void setScreen(@Nullable Screen next) {
        // Null here just closes the screen, while Minecraft opens the title screen when no world
        // is loaded and the death screen for a dead player.
        if (next != null && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.client.event.ScreenEvent.Opening(screen, next)).isCanceled()) return;
        if (screen != null && screen != next) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Closing(screen));
            screen.removed();
        }
        screen = next;
        if (next != null) {
            Minecraft mc = Minecraft.getInstance();
            next.init(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        }
    }

    /** The loading overlay over everything, or null when none shows. */
    public @Nullable Object overlay() {
        return null;
    }

    public ToastManager toastManager() {
        return toastManager;
    }
}
