/*
 * Reads the bench switches from system properties once, when the class loads. It also offers the
 * helpers the benches share: locale-free number formatting, a median and a floored-index
 * percentile, and writing a CSV with its header. Callers must sort the arrays themselves; neither
 * statistics method sorts or checks order.
 */
package com.melnevex.core.perf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared switches and helpers for the opt-in benches. {@code -Dmelnevex.bench=<name>} picks the bench to
 * run; any non-blank name turns the benchmark mode on, which keeps the ordinary game tests out of the way.
 */
public final class Bench {
    /** The selected bench, or "" when no bench runs. */
    public static final String NAME = property("melnevex.bench");
    /**
     * Fixed at class load, so setting the property later in the run changes neither NAME nor ON.
     */
    public static final boolean ON = !NAME.isEmpty();

    private Bench() {
    }

    /** A system property, trimmed; "" when unset. */
    public static String property(String key) {
        return System.getProperty(key, "").trim();
    }

    /** The run label from {@code melnevex.bench.label}, so runs can keep separate files. */
    public static String label() {
        return property("melnevex.bench.label");
    }

    /** The CSV file name of a bench: {@code name.csv}, or {@code name-label.csv} with a label. */
    public static String csvName(String name, String label) {
        // A null or blank label counts as none: csvName("light", "fast") gives light-fast.csv, and
        // csvName("light", " ") gives light.csv.
        return name + (label == null || label.isBlank() ? "" : "-" + label) + ".csv";
    }

    /** A number with a fixed count of decimals, independent of the locale. */
    public static String num(double value, int decimals) {
        // Locale.ROOT keeps the decimal separator a dot on any machine, so CSV columns stay
        // parseable; num(3.0, 2) gives 3.00.
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    /** The median of a sorted array; NaN when it is empty. */
    public static double median(double[] sorted) {
        int n = sorted.length;
        if (n == 0) {
            return Double.NaN;
        }
        // Odd lengths take the middle entry; even lengths take the mean of the two middle ones, so
        // {1, 3, 5, 7} gives (3 + 5) / 2 = 4.
        return n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0;
    }

    /** The value at quantile q of the first {@code count} entries of a sorted array, at the floored index. */
    public static double percentile(long[] sorted, int count, double q) {
        if (count <= 0) {
            return Double.NaN;
        }
        // Only the first count entries are used, so a larger, partly filled buffer works. With
        // count 10 and q 0.95 the index is floor(0.95 * 9) = floor(8.55) = 8. The min keeps q
        // above 1 from running past the last used entry.
        return sorted[Math.min(count - 1, (int) Math.floor(q * (count - 1)))];
    }

    /** Writes a header line and the rows to the file, creating its folder; returns the file. */
    public static Path writeCsv(Path file, String header, List<String> rows) {
        List<String> lines = new ArrayList<>(rows.size() + 1);
        lines.add(header);
        lines.addAll(rows);
        try {
            // The absolute path is taken first because a bare file name has no parent; its parent
            // is then the working directory.
            Path dir = file.toAbsolutePath().getParent();
            if (dir != null) {
                Files.createDirectories(dir);
            }
            // Files.write with no options creates the file or truncates an existing one, so a
            // rerun replaces the earlier rows.
            Files.write(file, lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }
}
