/*
 * Holds the fetch settings as one immutable record. Its compact constructor normalises every
 * value, so each instance carries clamped numbers, a copied port set, cleaned host lists and a
 * printable user agent; this includes one built by withPorts. The static helpers match a host
 * against a host list, format byte counts for people, and build a wall-clock cancel test.
 */
package com.melnevex.tech.outernet.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Every ceiling the dish reads, bundled as one immutable snapshot.
 */
public record WebLimits(
        boolean enabled, boolean blockPrivate, Set<Integer> allowedPorts, int maxPageBytes, int timeoutSeconds,
        int maxRedirects, int maxActivePerDish, int perMinutePerDish, int perMinuteServer, List<String> denyHosts,
        List<String> allowHosts, String userAgent) {

    private static final String FALLBACK_AGENT = "GreyPeakDish/1";

    /** The defaults. */
    public static final WebLimits DEFAULTS = new WebLimits(
            true, true, Set.of(80, 443, 8080, 8443), 2_000_000, 15, 5, 3, 30, 300, List.of(),
            List.of(), FALLBACK_AGENT + " (+https://mod.example; Minecraft mod)");

    public static final int KEPT_PER_DISH = 8;
    public static final int QUEUED_PER_DISH = 16;
    /**
     * The retained-memory ceilings are shifts by 20 bits: 256 MiB for the server and 32 MiB per
     * dish.
     */
    public static final long RETAINED_SERVER_BYTES = 256L << 20;
    public static final long RETAINED_DISH_BYTES = 32L << 20;
    public static final long IDLE_MS = 10 * 60_000L;
    public static final long DECODE_MS = 3_000L;
    public static final long MAX_PICTURE_PIXELS = 16_777_216L;

    public WebLimits {
        allowedPorts = Set.copyOf(allowedPorts);
        maxPageBytes = Math.max(1024, maxPageBytes);
        // Out-of-range values are pulled to the nearest bound rather than refused: a timeout of 0
        // becomes 1 second and 1000 becomes 600.
        timeoutSeconds = Math.clamp(timeoutSeconds, 1, 600);
        maxRedirects = Math.clamp(maxRedirects, 0, 50);
        maxActivePerDish = Math.clamp(maxActivePerDish, 1, 64);
        perMinutePerDish = Math.max(1, perMinutePerDish);
        perMinuteServer = Math.max(1, perMinuteServer);
        denyHosts = hosts(denyHosts);
        allowHosts = hosts(allowHosts);
        userAgent = userAgent != null && !userAgent.isBlank() ? clean(userAgent) : FALLBACK_AGENT;
    }

    /** A cancel test for this much wall clock, from now. */
    public static BooleanSupplier stopAfter(long ms) {
        long end = System.nanoTime() + ms * 1_000_000L;
        // Comparing the difference with zero, rather than the two readings, keeps the test right
        // if nanoTime wraps; an interrupted thread also counts as stopped.
        return () -> System.nanoTime() - end > 0 || Thread.currentThread().isInterrupted();
    }

    public static boolean matches(List<String> list, String host) {
        for (String entry : list) {
            // The dot prefix makes "example.com" match "a.example.com" but not "badexample.com";
            // matching is case-sensitive, so the host should be lower case like the entries that
            // hosts() produces.
            if (host.equals(entry) || host.endsWith("." + entry)) {
                return true;
            }
        }
        return false;
    }

    public WebLimits withPorts(Set<Integer> ports) {
        // Goes through the constructor, so the new ports are copied and the other values, already
        // normalised, pass through unchanged.
        return new WebLimits(enabled, blockPrivate, ports, maxPageBytes, timeoutSeconds, maxRedirects,
                maxActivePerDish, perMinutePerDish, perMinuteServer, denyHosts, allowHosts, userAgent);
    }

    /** The page-size cap as a human reads it. */
    public String pageCapText() {
        return size(maxPageBytes);
    }

    public static String size(long bytes) {
        // For example, 1_500_000 gives "1.5 MB", 2_000_000 gives "2 MB", 999 gives "999 bytes" and
        // 1 gives "1 byte".
        if (bytes >= 1_000_000) {
            return trim(bytes / 1_000_000.0) + " MB";
        }
        if (bytes >= 1_000) {
            return trim(bytes / 1_000.0) + " KB";
        }
        return bytes + (bytes == 1 ? " byte" : " bytes");
    }

    private static String trim(double v) {
        // Locale.ROOT keeps the decimal point a dot whatever the default locale, which the ".0"
        // check relies on.
        String s = String.format(java.util.Locale.ROOT, "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    private static List<String> hosts(List<String> raw) {
        List<String> out = new ArrayList<>();
        for (String h : raw) {
            if (h == null) {
                continue;
            }
            String s = h.strip().toLowerCase(java.util.Locale.ROOT);
            // " *.Example.COM. " becomes "example.com": strip, lower-case, drop leading dots and
            // stars, then drop one trailing dot; entries left empty are skipped.
            while (s.startsWith(".") || s.startsWith("*")) {
                s = s.substring(1);
            }
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
            }
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return List.copyOf(out);
    }

    /** Keep only printable ASCII, at most 200 chars, so a User-Agent cannot split the request. */
    private static String clean(String s) {
        StringBuilder out = new StringBuilder(s.length());
        // Characters outside 0x20 to 0x7e, such as CR and LF, are dropped; the loop stops once 200
        // have been kept, and the result is stripped afterwards.
        for (int i = 0; i < s.length() && out.length() < 200; i++) {
            char c = s.charAt(i);
            if (c >= 0x20 && c < 0x7f) {
                out.append(c);
            }
        }
        return out.toString().strip();
    }

}
