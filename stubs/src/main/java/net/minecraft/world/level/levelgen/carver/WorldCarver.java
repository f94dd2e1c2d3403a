// Stand-in for Minecraft's net.minecraft.world.level.levelgen.carver.WorldCarver
package net.minecraft.world.level.levelgen.carver;

/** Carves caves and canyons out of new terrain. */
public abstract class WorldCarver {
}
