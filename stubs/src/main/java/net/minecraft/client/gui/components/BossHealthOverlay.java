// Stand-in for Minecraft's net.minecraft.client.gui.components.BossHealthOverlay
package net.minecraft.client.gui.components;

/** The boss bars on the HUD; the stand-in shows none. */
public class BossHealthOverlay {
    /** Whether a shown boss bar asks for world fog; none is shown. */
    public boolean shouldCreateWorldFog() {
        return false;
    }
}
