// Stand-in for Minecraft's net.minecraft.world.clock.WorldClock
package net.minecraft.world.clock;

/** A clock a dimension keeps its time by. */
public final class WorldClock {
}
