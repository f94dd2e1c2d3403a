// Stand-in for Minecraft's net.minecraft.client.renderer.block.FluidRenderer
package net.minecraft.client.renderer.block;

/** Draws fluid surfaces into section meshes; without a GPU the stand-in draws nothing. */
public class FluidRenderer {
}
