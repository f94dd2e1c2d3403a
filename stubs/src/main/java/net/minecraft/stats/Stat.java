// Stand-in for Minecraft's net.minecraft.stats.Stat
package net.minecraft.stats;

/** One counted statistic: a value of a stat type. */
public record Stat<T>(StatType<T> type, T value) {
}
