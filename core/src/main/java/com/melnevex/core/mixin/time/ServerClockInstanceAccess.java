/*
 * Exposes the timeMarkers map of ServerClockManager's inner ClockInstance through an accessor
 * interface.
 */
package com.melnevex.core.mixin.time;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.ClockTimeMarker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the time markers a server clock instance holds. */
@Mixin(targets = "net.minecraft.world.clock.ServerClockManager$ClockInstance")
public interface ServerClockInstanceAccess {
    /**
     * The map is read straight from the field, with no copy made here.
     */
    @Accessor("timeMarkers")
    Map<ResourceKey<ClockTimeMarker>, ClockTimeMarker> melnevex$timeMarkers();
}
