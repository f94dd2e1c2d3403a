// Stand-in for Minecraft's net.minecraft.world.level.redstone.Orientation
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

/** Which way a neighbour update travelled: its front and up. */
public final class Orientation {



}
