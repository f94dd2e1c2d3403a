package com.melnevex.tech.outernet.web;

import java.util.List;
import java.util.Map;

/**
 * Rough estimates of what loading something asks the heap to hold.
 *
 * The estimates are deliberately a little generous and walk no real object graph.
 */
final class Heap {

    private Heap() {}

    /** A plain object holding {@code references} fields. */
    static long object(int references) {
        // A 12-byte header plus 4 bytes per reference, rounded up to 8; two references make 20,
        // estimated as 24.
        return align(12 + 4L * references);
    }

    static long str(String s) {
        if (s == null) {
            return 0;
        }
        int n = s.length();
        for (int i = 0; i < n; i++) {
            if (s.charAt(i) > 0xFF) {
                // One char above 0xFF makes the whole string two bytes per character.
                return 24 + align(16 + 2L * n);
            }
        }
        return 24 + align(16 + n);  // a string whose chars are all latin1 is stored one byte per character
    }

    /** An {@code ArrayList} of this many elements: the list object and its backing array. */
    static long list(int n) {
        return 16 + align(16 + 4L * n);
    }

    static long map(Map<String, String> m) {
        // The map object plus an 8-byte slot per entry, then the keys and values themselves.
        long n = 24 + align(16 + 8L * m.size());
        for (Map.Entry<String, String> e : m.entrySet()) {
            n += str(e.getKey()) + str(e.getValue());
        }
        return n;
    }

    static long integers(List<Integer> values) {
        // Each element is counted as a boxed Integer of 16 bytes.
        return list(values.size()) + 16L * values.size();
    }

    static long align(long n) {
        // Rounds up to a multiple of 8: 20 becomes 24, 24 stays 24.
        return n + 7 & ~7L;
    }
}
