// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    /**
     * The message is dropped here, whereas Minecraft keeps it to show.
     */
    private Tooltip(Component message) {
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

}
