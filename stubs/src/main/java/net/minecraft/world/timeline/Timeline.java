// Stand-in for Minecraft's net.minecraft.world.timeline.Timeline
package net.minecraft.world.timeline;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

/** A schedule of environment changes driven by a world clock, repeating every period if it has one. */
public record Timeline(Holder<WorldClock> clock, Optional<Integer> periodTicks) {
    /** The attributes this timeline changes; the stand-in's timelines carry no tracks. */
    public java.util.Set<net.minecraft.world.attribute.EnvironmentAttribute<?>> attributes() {
        return java.util.Set.of();
    }

    /** A layer reading the attribute's track at the clock's tick; with no track it leaves the value as it is. */
    public <V> net.minecraft.world.attribute.EnvironmentAttributeLayer.TimeBased<V> createTrackSampler(
            net.minecraft.world.attribute.EnvironmentAttribute<V> attribute, net.minecraft.world.clock.ClockManager clocks) {
        return (base, cacheTickId) -> base;
    }
}
