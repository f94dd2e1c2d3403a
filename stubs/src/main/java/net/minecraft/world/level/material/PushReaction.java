// Stand-in for Minecraft's net.minecraft.world.level.material.PushReaction
package net.minecraft.world.level.material;

/** How a block reacts to a piston. */
public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE
}
