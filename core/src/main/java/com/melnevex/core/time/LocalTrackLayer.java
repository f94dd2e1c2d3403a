/*
 * Samples a timeline track at local time rather than at the level clock. Without a position it
 * evaluates at the level's clock ticks. With a position it uses solar time on solar planets and
 * the day time at the sampled x otherwise. The chosen tick is then handed to an Evaluator.
 */
package com.melnevex.core.time;

import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.clock.ClockInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.timeline.Timeline;

/**
 * A time-based attribute layer read at local time: the level's clock where no position is known, and the
 * local (or solar) time of the sampled position where one is.
 *
 * @param <V> the attribute's value
 * @param <T> the timeline track the layer follows
 */
public final class LocalTrackLayer<V, T> implements EnvironmentAttributeLayer.TimeBased<V> {

    /** Evaluates a track at a time of day. */
    @FunctionalInterface
    public interface Evaluator<V, T> {
        V apply(T track, V base, long ticks);
    }

    private final Level level;
    private final T track;
    private final Evaluator<V, T> evaluator;

    public LocalTrackLayer(Level level, T track, Evaluator<V, T> evaluator) {
        this.level = level;
        this.track = track;
        this.evaluator = evaluator;
    }

    /** The timeline's track of the attribute, read through a clock held at the local tick. */
    public static <V> LocalTrackLayer<V, Timeline> of(Level level, Timeline timeline, EnvironmentAttribute<V> attribute) {
        // The sampler's clock lookup ignores which clock it is asked for and always gets a Held
        // clock fixed at the chosen tick, so the track reads exactly that moment; 0 is passed as
        // the cache tick id.
        return new LocalTrackLayer<>(level, timeline, (track, base, ticks) ->
                track.createTrackSampler(attribute, clock -> new Held(ticks)).applyTimeBased(base, 0));
    }

    /** A clock standing still at a tick. */
    private record Held(long totalTicks) implements ClockInstance {
        /**
         * No fraction of a tick is added to the held time.
         */
        @Override
        public float partialTick() {
            return 0.0F;
        }

        @Override
        public float rate() {
            return 1.0F;
        }

        @Override
        public boolean isPaused() {
            // Reports itself as paused, since the held time never advances.
            return true;
        }
    }

    @Override
    public V applyTimeBased(V base, int cacheTickId) {
        // cacheTickId is not used, so every call reads the current local clock.
        return evaluator.apply(track, base, LocalTime.clockTicks(level));
    }

    /** The layer at a position, with the base and result untyped, as the attribute sampler holds them. */
    @SuppressWarnings("unchecked")
    public Object atUntyped(Object base, int cacheTickId, double x, double y, double z) {
        // A null planet, or one that is not solar, falls back to the level's day time at x.
        Planet planet = LocalTime.planet(level);
        long clock = LocalTime.clockTicks(level);
        long ticks = planet != null && planet.solar()
                ? LocalTime.state(level).solarTicks(planet, clock, x, z)
                : LocalTime.dayTime(level, x);
        // The unchecked cast relies on the sampler passing a base of this layer's value type.
        return evaluator.apply(track, (V) base, ticks);
    }
}
