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
        /** The clock's named points in time, by key: each clock is made with the day's, every 24000 ticks. */
        private final Map<net.minecraft.resources.ResourceKey<ClockTimeMarker>, ClockTimeMarker> timeMarkers = new HashMap<>(Map.of(
                ClockTimeMarkers.DAY, new ClockTimeMarker(1000L, java.util.Optional.of(24000)),
                ClockTimeMarkers.NOON, new ClockTimeMarker(6000L, java.util.Optional.of(24000)),
                ClockTimeMarkers.NIGHT, new ClockTimeMarker(13000L, java.util.Optional.of(24000)),
                ClockTimeMarkers.MIDNIGHT, new ClockTimeMarker(18000L, java.util.Optional.of(24000))));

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

    /** Moves a clock forward to the next time it reads the marker; not moved when it reads it already. */
    public MoveResult moveToTimeMarker(Holder<WorldClock> clock, net.minecraft.resources.ResourceKey<ClockTimeMarker> id) {
        ClockInstance instance = getInstance(clock);
        ClockTimeMarker marker = instance.timeMarkers.get(id);
        long ahead = Math.floorMod(marker.ticks() - instance.totalTicks, (long) marker.periodTicks().orElseThrow());
        instance.totalTicks += ahead;
        return ahead == 0 ? MoveResult.NOT_MOVED : MoveResult.MOVED;
    }

    /** Stops or restarts a clock. */
    public void setPaused(Holder<WorldClock> clock, boolean paused) {
        getInstance(clock).paused = paused;
    }
}
