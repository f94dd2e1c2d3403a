/*
 * Lists the weather cell kinds, mapping each to a lowercase name and to its ordinal for lookups.
 */
package com.melnevex.environment.weather.model;

import java.util.Locale;
import java.util.Optional;

/** The kinds of weather cell. */
public enum CellKind {
    THUNDERSTORM, SQUALL, SNOW_BAND, RAIN_BAND, SHOWER;

    /**
     * Cached because values() copies the array on every call; byId indexes it by ordinal, so
     * reordering the constants changes what each number means.
     */
    private static final CellKind[] VALUES = values();

    /** Lowercase of the enum name, used in commands and translation keys. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Convective kinds rain in bursts; bands fall steadily. */
    public boolean convective() {
        return this != SNOW_BAND && this != RAIN_BAND;
    }

    /** The kind with this ordinal; out-of-range ids clamp to the nearest kind. */
    public static CellKind byId(int id) {
        // For example byId(-3) gives THUNDERSTORM and byId(99) gives SHOWER.
        return VALUES[Math.clamp(id, 0, VALUES.length - 1)];
    }

    /** The kind with this {@link #id()}, case-insensitive. */
    public static Optional<CellKind> byName(String name) {
        for (CellKind kind : VALUES) {
            if (kind.id().equalsIgnoreCase(name)) return Optional.of(kind);
        }
        return Optional.empty();
    }
}
