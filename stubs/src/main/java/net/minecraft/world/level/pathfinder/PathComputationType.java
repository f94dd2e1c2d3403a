// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathComputationType
package net.minecraft.world.level.pathfinder;

/** How a mob means to pass a block: walking, swimming or flying. */
public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
