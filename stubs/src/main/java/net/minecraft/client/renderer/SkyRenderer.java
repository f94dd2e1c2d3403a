// Stand-in for Minecraft's net.minecraft.client.renderer.SkyRenderer
package net.minecraft.client.renderer;

/** Draws the sky, sun, moon and stars. */
public class SkyRenderer {
}
