// Stand-in for Minecraft's net.minecraft.world.clock.ClockTimeMarkers
package net.minecraft.world.clock;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The keys of the day's time markers, which {@code /time set day|noon|night|midnight} name. */
public final class ClockTimeMarkers {
    private static final ResourceKey<net.minecraft.core.Registry<ClockTimeMarker>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("clock_time_marker"));
    public static final ResourceKey<ClockTimeMarker> DAY = key("day");
    public static final ResourceKey<ClockTimeMarker> NOON = key("noon");
    public static final ResourceKey<ClockTimeMarker> NIGHT = key("night");
    public static final ResourceKey<ClockTimeMarker> MIDNIGHT = key("midnight");

    private ClockTimeMarkers() {
    }

    private static ResourceKey<ClockTimeMarker> key(String name) {
        return ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name));
    }
}
