// Stand-in for Minecraft's net.minecraft.world.level.block.RenderShape
package net.minecraft.world.level.block;

/** How a block is drawn: not at all, or from its model. */
public enum RenderShape {
    INVISIBLE,
    MODEL
}
