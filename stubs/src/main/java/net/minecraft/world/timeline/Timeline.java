// Stand-in for Minecraft's net.minecraft.world.timeline.Timeline
package net.minecraft.world.timeline;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.util.EasingType;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.clock.WorldClock;

/** A schedule of environment changes driven by a world clock, repeating every period if it has one. */
public record Timeline(Holder<WorldClock> clock, Optional<Integer> periodTicks, Map<EnvironmentAttribute<?>, Track<?>> tracks) {

    /** One attribute's value at a tick of the timeline. */
    @FunctionalInterface
    public interface Track<V> {
        V at(V base, long ticks);
    }

    /**
     * The game's day: sky light 15 by day and 4 by night with ramps at dawn and dusk, the sun's angle eased
     * from noon, and undead burning while the sun is up.
     */
    public static Timeline day(Holder<WorldClock> clock) {
        EasingType sun = EasingType.symmetricCubicBezier(0.362F, 0.241F);
        return new Timeline(clock, Optional.of(24000), Map.of(
                EnvironmentAttributes.SKY_LIGHT_LEVEL, (Track<Float>) (base, t) ->
                        t < 133 ? 4.0F + 11.0F * (t + 1670) / 1803.0F
                                : t < 11867 ? 15.0F
                                : t < 13670 ? 15.0F - 11.0F * (t - 11867) / 1803.0F
                                : t < 22330 ? 4.0F : 4.0F + 11.0F * (t - 22330) / 1803.0F,
                EnvironmentAttributes.SUN_ANGLE, (Track<Float>) (base, t) ->
                        360.0F * sun.apply(Math.floorMod(t - 6000, 24000) / 24000.0F),
                EnvironmentAttributes.MONSTERS_BURN, (Track<Boolean>) (base, t) -> t < 12542 || t >= 23460));
    }

    /** The attributes this timeline changes. */
    public Set<EnvironmentAttribute<?>> attributes() {
        return tracks.keySet();
    }

    /** A layer reading the attribute's track at the clock's tick; with no track it leaves the value as it is. */
    @SuppressWarnings("unchecked")
    public <V> EnvironmentAttributeLayer.TimeBased<V> createTrackSampler(EnvironmentAttribute<V> attribute, ClockManager clocks) {
        Track<V> track = (Track<V>) tracks.get(attribute);
        if (track == null) return (base, cacheTickId) -> base;
        return (base, cacheTickId) -> {
            long ticks = clocks.getInstance(clock).totalTicks();
            return track.at(base, periodTicks.map(period -> Math.floorMod(ticks, (long) period)).orElse(ticks));
        };
    }
}
