// Stand-in for Minecraft's net.minecraft.util.profiling.jfr.parse.JfrStatsResult
package net.minecraft.util.profiling.jfr.parse;

import java.util.List;

import net.minecraft.util.profiling.jfr.stats.ChunkGenStat;

/** What a recording holds; the stand-in keeps only chunk generation steps. */
public record JfrStatsResult(List<ChunkGenStat> chunkGenStats) {
}
