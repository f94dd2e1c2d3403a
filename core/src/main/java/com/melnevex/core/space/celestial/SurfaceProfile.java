package com.melnevex.core.space.celestial;

import java.util.Locale;

/** Paired optical/rendering profile for a fully rendered surface. */
public enum SurfaceProfile {
    /** Terran surfaces with weather and native spawns. */
    LEGACY_TERRAN(false),
    /** Airless surfaces covered in regolith. */
    AIRLESS_REGOLITH(true),
    /** Stellar photosphere surfaces. */
    STELLAR_PHOTOSPHERE(false);

    private final boolean airless;

    /**
     * The flag is set per constant; weather and spawns are tied to LEGACY_TERRAN by identity, not
     * by this flag.
     */
    SurfaceProfile(final boolean airless) { this.airless = airless; }

    /** True for surfaces without an atmosphere. */
    public boolean airless() { return airless; }
    /** Only Terran surfaces have weather. */
    public boolean weatherAllowed() { return this == LEGACY_TERRAN; }
    /** Only Terran surfaces allow native spawns. */
    public boolean nativeSpawnsAllowed() { return this == LEGACY_TERRAN; }
    /**
     * Lower-case constant name taken with the root locale, so it does not vary with the default
     * locale.
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }
}
