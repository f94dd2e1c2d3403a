// Stand-in for Minecraft's net.minecraft.world.level.StructureManager
package net.minecraft.world.level;

/** Finds structure starts in a level; the stand-in's levels have none. */
public class StructureManager {
}
