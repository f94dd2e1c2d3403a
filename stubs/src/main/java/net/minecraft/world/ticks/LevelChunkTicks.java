// Stand-in for Minecraft's net.minecraft.world.ticks.LevelChunkTicks
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** The ticks scheduled in one chunk, saved and loaded with it. */
public class LevelChunkTicks<T> {
    private final List<BlockPos> positions = new ArrayList<>();

    public LevelChunkTicks() {
    }

}
