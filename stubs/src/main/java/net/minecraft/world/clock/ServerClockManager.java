// Stand-in for Minecraft's net.minecraft.world.clock.ServerClockManager
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** The server's world clocks: each clock's total ticks, rate and time markers. */
public class ServerClockManager implements ClockManager {
    private final Map<Holder<WorldClock>, ClockInstance> clocks = new HashMap<>();

    public enum MoveResult {
        MOVED,
        NOT_MOVED
    }

    /** One running clock. */
    public static class ClockInstance implements net.minecraft.world.clock.ClockInstance {
        private long totalTicks;
        private float rate = 1.0F;
        /** The clock's named points in time, by key; the stand-in's clocks are made without any. */
        private final Map<net.minecraft.resources.ResourceKey<ClockTimeMarker>, ClockTimeMarker> timeMarkers = new HashMap<>();

        public long totalTicks() {
            return totalTicks;
        }

        public float rate() {
            return rate;
        }

        /** The fraction of a tick the clock has run past its total ticks. */
        private float partialTick;
        private boolean paused;

        public float partialTick() {
            return partialTick;
        }

        public boolean isPaused() {
            return paused;
        }

        /** The clock's state, to restore later with {@link #loadFrom}. */
        public ClockState packState() {
            return new ClockState(totalTicks, partialTick, rate, paused);
        }

        public void loadFrom(ClockState state) {
            totalTicks = state.totalTicks();
            partialTick = state.partialTick();
            rate = state.rate();
            paused = state.paused();
        }
    }

    @Override
    public synchronized ClockInstance getInstance(Holder<WorldClock> clock) {
        return clocks.computeIfAbsent(clock, c -> new ClockInstance());
    }

    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        getInstance(clock).totalTicks = ticks;
    }

    /** Stops or restarts a clock. */
    public void setPaused(Holder<WorldClock> clock, boolean paused) {
        getInstance(clock).paused = paused;
    }
}
