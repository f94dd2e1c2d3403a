/*
 * Keeps a static, insertion-ordered map from each element id to the last rectangle it claimed,
 * stamped with Ui.seconds().
 */
package com.melnevex.core.client.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * The screen areas HUD elements hold this frame. Each element claims its rectangle (gui pixels,
 * end-exclusive) under its own id while it is drawn; a later claim under the same id replaces
 * the earlier one.
 */
public final class HudZones {
    /** One claimed rectangle and the UI clock second it was claimed. */
    public record Zone(int x0, int y0, int x1, int y1, float at) {}

    private static final Map<Identifier, Zone> ZONES = new LinkedHashMap<>();

    private HudZones() {}

    public static void claim(Identifier id, int x0, int y0, int x1, int y1) {
        // Corners are normalised, so claim(id, 10, 20, 4, 8) stores x 4 to 10 and y 8 to 20.
        ZONES.put(id, new Zone(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1),
                Ui.seconds()));
    }
}
