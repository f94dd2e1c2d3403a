// Stand-in for Minecraft's net.minecraft.util.profiling.jfr.parse.JfrStatsParser
package net.minecraft.util.profiling.jfr.parse;

import java.nio.file.Path;
import java.util.List;

/** Reads a flight recording; the stand-in reads no events. */
public final class JfrStatsParser {
    private JfrStatsParser() {
    }

    /**
     * Ignores the recording and gives no stats, unlike Minecraft.
     */
    public static JfrStatsResult parse(Path recording) {
        return new JfrStatsResult(List.of());
    }
}
