// Stand-in for Minecraft's net.minecraft.world.clock.ClockState
package net.minecraft.world.clock;

/** A clock's state as saved: its ticks, the fraction of a tick past them, its rate and whether it is paused. */
public record ClockState(long totalTicks, float partialTick, float rate, boolean paused) {
}
