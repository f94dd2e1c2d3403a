// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer
package net.minecraft.client.renderer;

/** Draws a level. */
public class LevelRenderer {
}
