package com.melnevex.core.client.light;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;

import org.jspecify.annotations.Nullable;

/**
 * What the portal mod tells dynamic lights about its portals: where light leaving a cell of one
 * level comes out, and which level a portal view's renderer draws. Installed with
 * {@link DynamicLights#setPortalMouthProvider}.
 */
public interface PortalMouthProvider {
    /** The cell (a packed block position) of {@code level} where light arrives. */
    record Mouth(ClientLevel level, long cell) {}

    /** Where light leaving {@code cell} of {@code from} through a portal mouth arrives, or null if the cell is no mouth. */
    @Nullable Mouth destination(ClientLevel from, long cell);

    /** The level a portal view's renderer draws, or null when it is not one of the provider's. */
    @Nullable ClientLevel levelFor(LevelRenderer renderer);
}
