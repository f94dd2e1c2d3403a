/*
 * Gathers what scripted probe scenarios share. wanted gates a scenario on the capture and runner
 * flags and an optional prefix list, prepareOptions pins the client settings that affect frame
 * timing, and commands drives the integrated server. row and appendCsv turn results into CSV lines
 * added to a file that grows across runs.
 */
package com.melnevex.core.client.dev.probe.scenario;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.dev.probe.ProbeMode;
import com.melnevex.core.perf.Bench;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * The shared plumbing of scripted probe scenarios: whether one is wanted this run, the settings
 * every run uses, server commands, and the CSV rows they report.
 */
public final class ScenarioKit {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ScenarioKit() {}

    /**
     * Whether the scenario {@code name} may run: only in a capture run started by the probe
     * runner, and, when {@code melnevex.capture.only} lists shot prefixes, only if one matches.
     */
    public static boolean wanted(String name) {
        if (!ScreenCapture.ENABLED || !ProbeMode.runnerStarted()) return false;
        // The property is a comma-separated list with blanks around entries ignored, so "light_,
        // ui" admits light_torch and ui_menu but not menu_ui.
        String only = System.getProperty("melnevex.capture.only", "").trim();
        if (only.isEmpty()) return true;
        for (String prefix : only.split(",")) {
            String p = prefix.trim();
            if (!p.isEmpty() && name.startsWith(p)) return true;
        }
        return false;
    }

    /** The run id rows are tagged with: the probe run id, or "local" outside a runner. */
    public static String runId() {
        return ProbeMode.RUN_ID.isEmpty() ? "local" : ProbeMode.RUN_ID;
    }

    /**
     * Fixes the settings that change timing: the render distance, no vsync, a high frame cap, and
     * no slowdown while the window is not focused.
     */
    public static void prepareOptions(Minecraft mc, int renderDistance) {
        Options options = mc.options;
        options.renderDistance().set(renderDistance);
        options.enableVsync().set(false);
        options.framerateLimit().set(260);
        // MINIMIZED limits the frame rate only while the window is minimized, so a run in an
        // unfocused window keeps its speed.
        options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
    }

    /** Runs each command on the server with its output suppressed. */
    public static void commands(MinecraftServer server, String... commands) {
        for (String command : commands) {
            // Each command gets a fresh source with suppressed output, so its results do not fill
            // chat or the log.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), command);
        }
    }

    /** One CSV row: values joined by commas, decimals at four places, text quoted when it needs it. */
    public static String row(Object... values) {
        StringJoiner row = new StringJoiner(",");
        for (Object value : values) row.add(cell(value));
        return row.toString();
    }

    private static String cell(Object value) {
        if (value == null) return "";
        if (value instanceof Double || value instanceof Float) {
            // Locale.ROOT makes the decimal separator a point, never a comma that would split the
            // cell; 1.23456 becomes 1.2346.
            return String.format(Locale.ROOT, "%.4f", ((Number) value).doubleValue());
        }
        String text = value.toString();
        if (text.contains(",") || text.contains("\"") || text.contains("\n")) {
            // Quotes inside are doubled, so a"b becomes "a""b", and any cell holding a comma,
            // quote or line break is wrapped in quotes.
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    /**
     * Writes the rows under {@code probe/<file>.csv} in the game directory, after any rows the
     * file already holds from earlier runs, and logs where they went.
     */
    public static void appendCsv(String tag, String file, String header, List<String> rows) {
        Path path = Minecraft.getInstance().gameDirectory.toPath().resolve("probe").resolve(file + ".csv");
        List<String> all = new ArrayList<>();
        try {
            if (java.nio.file.Files.exists(path)) {
                List<String> old = java.nio.file.Files.readAllLines(path);
                // The header is written again below; only earlier rows are kept.
                if (!old.isEmpty() && old.getFirst().equals(header)) all.addAll(old.subList(1, old.size()));
            }
            all.addAll(rows);
            Bench.writeCsv(path, header, all);
            LOGGER.info("{} wrote {} row(s) to {}", tag, rows.size(), path);
        } catch (java.io.IOException | RuntimeException e) {
            LOGGER.warn("{} could not write {}: {}", tag, path, e.toString());
        }
    }
}
