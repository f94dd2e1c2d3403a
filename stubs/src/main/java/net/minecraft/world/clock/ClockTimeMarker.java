// Stand-in for Minecraft's net.minecraft.world.clock.ClockTimeMarker
package net.minecraft.world.clock;

import java.util.Optional;

/** A named point on a clock (dawn, noon...), repeating every {@code periodTicks} when it has a period. */
public record ClockTimeMarker(long ticks, Optional<Integer> periodTicks) {
}
