// Stand-in for Minecraft's net.minecraft.world.clock.ClockManager
package net.minecraft.world.clock;

import net.minecraft.core.Holder;

/** A level's view of the world clocks. */
public interface ClockManager {
    ClockInstance getInstance(Holder<WorldClock> clock);

    /** Sets a clock's total ticks. */
    default void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        throw new UnsupportedOperationException("only the server's clocks can be set");
    }
}
