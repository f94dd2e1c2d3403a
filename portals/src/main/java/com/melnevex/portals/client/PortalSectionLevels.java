/*
 * Maps a section region being meshed to the level it was built from, so section building can read
 * from a remote world instead of the player's. Keys are weak, so an entry goes away once its
 * region is no longer reachable. The map is synchronised so regions can be tracked and looked up
 * from different threads.
 */
package com.melnevex.portals.client;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Which level a section being meshed belongs to: a remote world seen through a doorway builds its
 * sections apart from the world the player stands in.
 */
public final class PortalSectionLevels {
    private static final Map<RenderSectionRegion, Level> LEVELS = Collections.synchronizedMap(new WeakHashMap<>());

    private PortalSectionLevels() {
    }

    /** Notes that a region is built from this level. */
    public static void track(RenderSectionRegion region, Level level) {
        // Tracking a region again replaces the level noted for it.
        LEVELS.put(region, level);
    }

    /** The level a region is built from: the one noted for it, or else the level the player is in. */
    public static @Nullable Level levelOf(RenderSectionRegion region) {
        Level level = LEVELS.get(region);
        // Returns null when the region is untracked and no player level is loaded.
        return level != null ? level : Minecraft.getInstance().level;
    }
}
