/*
 * Holds the fixed terrain and climate choices and turns loose values from programs into checked
 * ints, choice names, menu indices, tiers and world names. It throws DeviceException with a
 * readable message whenever a value cannot be used.
 */
package com.melnevex.tech.reality;

import com.melnevex.tech.computer.bus.DeviceException;

import java.util.List;
import java.util.Locale;

/**
 * The rules of a dimension creator's plan: the terrains and climates a world
 * may have (the world maker's own ids), and how values from programs are read.
 */
public final class DimensionCreatorRules {
    public static final List<String> TERRAINS = List.of("flat", "plains", "hills", "mountains", "islands");
    public static final List<String> CLIMATES = List.of("planet", "frozen", "cold", "temperate", "warm", "hot");

    /** Longest world name kept. */
    public static final int MAX_NAME = 32;

    private DimensionCreatorRules() {
    }

    /** A whole number from a program value (numbers, or text holding one). */
    public static int number(Object value) {
        if (value instanceof Number n) {
            double d = n.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new DeviceException("that is not a number");
            // Numbers are floored and clamped to the int range, so 2.7 gives 2, -0.5 gives -1 and
            // 1e12 gives Integer.MAX_VALUE.
            return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.floor(d)));
        }
        if (value instanceof String s) {
            try {
                // Text is trimmed, parsed as a double and floored, so " 3.9 " gives 3.
                return (int) Math.floor(Double.parseDouble(s.strip()));
            } catch (NumberFormatException e) {
                throw new DeviceException("'" + s + "' is not a number");
            }
        }
        throw new DeviceException("expected a number");
    }

    /** One of {@code choices}, by name (any case) or by 1-based number; {@code what} names it in errors. */
    public static String pick(List<String> choices, Object value, String what) {
        // Only actual numbers are taken by position. Text such as "2" goes down the name path and
        // fails unless a choice is literally "2".
        if (value instanceof Number) {
            int n = number(value);
            if (n < 1 || n > choices.size()) {
                throw new DeviceException("a " + what + " is 1 to " + choices.size() + " or one of " + String.join(", ", choices));
            }
            return choices.get(n - 1);
        }
        String s = String.valueOf(value).strip().toLowerCase(Locale.ROOT);
        if (!choices.contains(s)) {
            throw new DeviceException("no " + what + " '" + s + "'; try " + String.join(", ", choices));
        }
        return s;
    }

    /** The position of a choice in the list, or 0 when absent (for the menu's data slots). */
    public static int index(List<String> choices, String choice) {
        // A missing choice and the first choice both give 0.
        return Math.max(0, choices.indexOf(choice));
    }

    /** The core's tier as a number for the menu: 0 for no core, then 1 upward by size. */
    public static int tier(int maxSize) {
        if (maxSize <= 0) return 0;
        WorldCoreItem.Tier[] tiers = WorldCoreItem.Tier.values();
        for (int i = 0; i < tiers.length; i++) {
            // Returns the 1-based position of the first Tier whose maxSize is at least the given
            // size, or tiers.length for sizes beyond every tier.
            if (maxSize <= tiers[i].maxSize()) return i + 1;
        }
        return tiers.length;
    }

    /** A world name cleaned to lower-case letters, digits and single underscores; may be empty. */
    public static String name(String raw) {
        StringBuilder sb = new StringBuilder();
        // Characters outside a-z and 0-9 collapse into one underscore, and none is added at the
        // start, so "  My World!! 2" becomes "my_world_2". The loop stops once 32 characters are
        // kept, and trailing underscores are then dropped.
        for (char c : raw.strip().toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else if (!sb.isEmpty() && sb.charAt(sb.length() - 1) != '_') {
                sb.append('_');
            }
            if (sb.length() >= MAX_NAME) break;
        }
        while (!sb.isEmpty() && sb.charAt(sb.length() - 1) == '_') sb.setLength(sb.length() - 1);
        return sb.toString();
    }
}
