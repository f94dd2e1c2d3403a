// Stand-in for Minecraft's net.minecraft.client.renderer.oit.OitRenderPassProvider
package net.minecraft.client.renderer.oit;

/** Opens the passes of order-independent transparency. */
public interface OitRenderPassProvider {
    /** What an OIT draw gets to light and blend with. */
    record Parameters(float ambient) {
    }
}
