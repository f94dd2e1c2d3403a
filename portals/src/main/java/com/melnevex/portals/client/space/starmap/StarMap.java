package com.melnevex.portals.client.space.starmap;

import com.melnevex.portals.client.space.system.ClientSystem;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Opens the star map.
 */
public final class StarMap {

    private StarMap() {}

    /**
     * Opens the map of the current system, focused on {@code focus} when given. Does nothing when
     * there is no system to map or no player.
     */
    public static void open(@Nullable String focus) {
        Minecraft mc = Minecraft.getInstance();
        // The screen is not opened without a mapped system or a player.
        if (!available() || mc.player == null) {
            return;
        }
        mc.gui.setScreen(new StarMapScreen(focus));
    }

    /** Whether there is a system to map at all. */
    public static boolean available() {
        // Null from the client system means nothing to map; both open and any callers that show
        // the option rely on this check.
        return ClientSystem.system() != null;
    }
}
