// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastManager
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/** The queue of toasts waiting or showing. */
public class ToastManager {
    private final List<Toast> queued = new ArrayList<>();

    public void clear() {
        queued.clear();
    }

    public void addToast(Toast toast) {
        // Queued toasts are never updated or shown here.
        queued.add(toast);
    }
}
