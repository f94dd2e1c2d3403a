// Stand-in for Minecraft's net.minecraft.world.Difficulty
package net.minecraft.world;

/** How hard the world is. */
public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
