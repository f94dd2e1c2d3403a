// Stand-in for Minecraft's net.minecraft.world.timeline.Timeline
package net.minecraft.world.timeline;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.clock.WorldClock;

/**
 * Attribute changes over a clock: for each attribute, how it is changed at each point of the
 * clock's period (or of all time, without one).
 */
public class Timeline {
    /** How one attribute changes at a given clock tick. */
    @FunctionalInterface
    public interface Track<V> {
        UnaryOperator<V> at(long ticks);
    }

    private final Holder<WorldClock> clock;
    private final Optional<Integer> periodTicks;
    private final Map<EnvironmentAttribute<?>, Track<?>> tracks;

    public Timeline(Holder<WorldClock> clock, Optional<Integer> periodTicks, Map<EnvironmentAttribute<?>, Track<?>> tracks) {
        this.clock = clock;
        this.periodTicks = periodTicks;
        this.tracks = Map.copyOf(tracks);
    }

    public Holder<WorldClock> clock() {
        return clock;
    }

    public Optional<Integer> periodTicks() {
        return periodTicks;
    }

    public Set<EnvironmentAttribute<?>> attributes() {
        return tracks.keySet();
    }

    /** A layer reading the attribute's track at the clock's current tick, as the given clocks tell it. */
    @SuppressWarnings("unchecked")
    public <V> EnvironmentAttributeLayer.TimeBased<V> createTrackSampler(EnvironmentAttribute<V> attribute,
            ClockManager clocks) {
        Track<V> track = (Track<V>) tracks.get(attribute);
        return (base, cacheTickId) -> {
            if (track == null) return base;
            long ticks = clocks.getInstance(clock).totalTicks();
            long at = periodTicks.map(period -> Math.floorMod(ticks, (long) period)).orElse(ticks);
            return track.at(at).apply(base);
        };
    }
}
