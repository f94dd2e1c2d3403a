// Stand-in for Minecraft's net.minecraft.world.ticks.LevelTicks
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

/** The ticks a level has scheduled for its blocks or fluids, by position and type, each with its due time. */
public class LevelTicks<T> {
    private record Scheduled<T>(BlockPos pos, T type) {}

    private final Map<Scheduled<T>, Long> scheduled = new LinkedHashMap<>();

    public boolean hasScheduledTick(BlockPos pos, T type) {
        return scheduled.containsKey(new Scheduled<>(pos, type));
    }

    /** Asks for a tick of the type at the position, due at a game time; one already asked for there stands. */
    public void schedule(BlockPos pos, T type, long due) {
        scheduled.putIfAbsent(new Scheduled<>(pos.immutable(), type), due);
    }

    /** Takes out the ticks due by the game time and runs each, in the order they were asked for. */
    public void tick(long time, BiConsumer<BlockPos, T> run) {
        List<Scheduled<T>> due = new ArrayList<>();
        // Due ticks run in the order they were asked for, not by due time; Minecraft drains by due
        // time, then priority, and caps how many run per tick.
        scheduled.entrySet().removeIf(e -> e.getValue() <= time && due.add(e.getKey()));
        for (Scheduled<T> s : due) run.accept(s.pos(), s.type());
    }

    /** Drops the ticks asked for in a chunk. */
    public void clearChunk(int chunkX, int chunkZ) {
        scheduled.keySet().removeIf(s -> s.pos().getX() >> 4 == chunkX && s.pos().getZ() >> 4 == chunkZ);
    }
}
