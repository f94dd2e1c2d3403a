// Stand-in for Minecraft's net.minecraft.util.profiling.jfr.stats.ChunkGenStat
package net.minecraft.util.profiling.jfr.stats;

import java.time.Duration;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** One chunk generation step from a recording: how long it took, where, and in which level. */
public record ChunkGenStat(Duration duration, ChunkPos chunkPos, ChunkStatus status, String level) {
}
