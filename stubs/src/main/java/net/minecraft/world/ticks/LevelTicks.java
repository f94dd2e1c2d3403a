// Stand-in for Minecraft's net.minecraft.world.ticks.LevelTicks
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** The ticks a level has scheduled for its blocks or fluids, by position and due time. */
public class LevelTicks<T> {
    private record Scheduled<T>(BlockPos pos, T type, long due) {}

    private final List<Scheduled<T>> scheduled = new ArrayList<>();

    public boolean hasScheduledTick(BlockPos pos, T type) {
        for (Scheduled<T> s : scheduled) if (s.pos().equals(pos) && s.type() == type) return true;
        return false;
    }

}
