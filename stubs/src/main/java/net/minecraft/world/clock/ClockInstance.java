// Stand-in for Minecraft's net.minecraft.world.clock.ClockInstance
package net.minecraft.world.clock;

/** A running world clock as readers see it: its ticks, the fraction past them, its rate, and whether it is paused. */
public interface ClockInstance {
    long totalTicks();

    float partialTick();

    float rate();

    boolean isPaused();
}
