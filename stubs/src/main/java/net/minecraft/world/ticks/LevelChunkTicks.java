// Stand-in for Minecraft's net.minecraft.world.ticks.LevelChunkTicks
package net.minecraft.world.ticks;

/** The ticks scheduled in one chunk, saved and loaded with it. */
public class LevelChunkTicks<T> {
    /**
     * This stub holds nothing, while Minecraft's class keeps the chunk's scheduled ticks.
     */
    public LevelChunkTicks() {
    }

}
