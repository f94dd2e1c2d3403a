// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A player's statistics. */
public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public void setValue(Stat<?> stat, int value) {
        values.put(stat, value);
    }

    public void increment(Stat<?> stat, int by) {
        // Adds without clamping, so a sum past Integer.MAX_VALUE wraps negative here, unlike
        // Minecraft's counter, which caps it at Integer.MAX_VALUE.
        values.merge(stat, by, Integer::sum);
    }
}
