// Stand-in for Minecraft's net.minecraft.world.clock.ClockManager
package net.minecraft.world.clock;

import net.minecraft.core.Holder;

/** A level's view of the world clocks. */
public abstract class ClockManager {
    public abstract ServerClockManager.ClockInstance getInstance(Holder<WorldClock> clock);
}
