// Stand-in for Minecraft's net.minecraft.client.renderer.oit.OitStage
package net.minecraft.client.renderer.oit;

/** The passes of order-independent transparency. */
public enum OitStage {
    DEPTH_BOUNDS, TRANSMITTANCE, ACCUMULATE
}
