package com.melnevex.core.space.system;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.space.celestial.SurfaceLayout;
import com.melnevex.core.space.celestial.SurfaceProfile;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * <p>The player's home planet: its extent in blocks, its sea and world top, its gravity,
 * calendar, tilt, ocean share and terrain, and its surface and environment profiles.
 *
 * <p>The horizontal extent is a whole number of chunks each way.
 *
 * <p>{@code HomeSpec.TALL} is 8192×8192 blocks with sea level 63 and world top 1536;
 * {@code HomeSpec.PLANET} is 4096×4096 blocks with sea level 63, world top 320 and 55 percent ocean.
 */
public record HomeSpec(
        int blocksX,
        int blocksZ,
        int seaLevel,
        int worldTop,
        double surfaceGravity,
        ClimateHint climate,
        /** Length of a day in game ticks. */
        int dayTicks,
        /** Days in a year. */
        int yearDays,
        /** Days in the lunar cycle. */
        int moonCycleDays,
        /** Tilt of the spin axis, radians. */
        double axialTilt,
        /** Surface fraction covered by ocean, percent. */
        int oceanPercent,
        TerrainHint terrain,
        /** Stripped of surrounding whitespace; null becomes empty. */
        String name,
        /** May be null. */
        @Nullable SurfaceLayout layout,
        SurfaceProfile profile,
        EnvironmentProfile environment)
{
    /** Earth's 23.44°, in radians. */
    public static final double EARTH_TILT = StrictMath.toRadians(23.44);
    /**
     * Both presets start from the house defaults of of() and then override the ocean share; TALL
     * gets 70 percent, PLANET keeps 55, and both keep hills.
     */
    public static final HomeSpec TALL = of(8192, 8192, 63, 1536, ClimateHint.PLANET).withSea(70, TerrainHint.HILLS);
    public static final HomeSpec PLANET = of(4096, 4096, 63, 320, ClimateHint.PLANET).withSea(55, TerrainHint.HILLS);

    /**
     * Checks run before the name is normalised, so a null name never throws; only profile and
     * environment are required non-null.
     */
    public HomeSpec
    {
        Objects.requireNonNull(profile);
        Objects.requireNonNull(environment);
        // An airless surface profile must come with a vacuum environment; the reverse pairing is
        // allowed.
        if (profile.airless() && !environment.vacuum()) {
            throw new IllegalArgumentException("airless home requires vacuum");
        }
        if (blocksX < 16 || blocksZ < 16 || blocksX % 16 != 0 || blocksZ % 16 != 0) {
            throw new IllegalArgumentException(
                    "a planet is a whole number of chunks, at least one each way");
        }
        if (worldTop <= seaLevel) {
            throw new IllegalArgumentException("the world top must lie above the sea");
        }
        // Written as a negated comparison so NaN gravity is rejected along with zero and
        // negatives.
        if (!(surfaceGravity > 0)) {
            throw new IllegalArgumentException("home needs gravity");
        }
        if (dayTicks <= 0 || yearDays <= 0 || moonCycleDays <= 0) {
            throw new IllegalArgumentException("days, years and months are positive");
        }
        // The negated range test also rejects NaN tilt.
        if (!(axialTilt >= 0 && axialTilt <= StrictMath.PI)) {
            throw new IllegalArgumentException("tilt runs 0 to pi");
        }
        if (oceanPercent < 0 || oceanPercent > 95) {
            throw new IllegalArgumentException("ocean runs 0 to 95 percent");
        }
        name = name == null ? "" : name.strip();
    }

    /** Uses the legacy Terran surface and environment profiles. */
    public HomeSpec(
            int blocksX, int blocksZ, int seaLevel, int worldTop,
            double surfaceGravity, ClimateHint climate,
            int dayTicks, int yearDays, int moonCycleDays,
            double axialTilt, int oceanPercent, TerrainHint terrain,
            String name,
            @Nullable SurfaceLayout layout)
    {
        this(blocksX, blocksZ, seaLevel, worldTop, surfaceGravity, climate,
                dayTicks, yearDays, moonCycleDays, axialTilt, oceanPercent,
                terrain, name, layout, SurfaceProfile.LEGACY_TERRAN, EnvironmentProfile.LEGACY_TERRAN);
    }

    /** Without a layout: the layout follows the world height. */
    public HomeSpec(int blocksX, int blocksZ, int seaLevel, int worldTop,
                    double surfaceGravity, ClimateHint climate,
                    int dayTicks, int yearDays, int moonCycleDays,
                    double axialTilt, int oceanPercent, TerrainHint terrain,
                    String name)
    {
        // The layout is inferred only here; the other constructors and the withers keep whatever
        // layout they are given, including null.
        this(blocksX, blocksZ, seaLevel, worldTop, surfaceGravity, climate,
                dayTicks, yearDays, moonCycleDays, axialTilt, oceanPercent,
                terrain, name,
                // Tall worlds take the tall layout; others leave it unset.
                worldTop >= 1536 ? com.melnevex.core.space.celestial.SurfaceLayout.TALL : null);
    }

    /** An Earth-like surface with the house year, day and moon: the quick way to a planet. */
    public static HomeSpec of(int blocksX, int blocksZ, int seaLevel, int worldTop,
                              ClimateHint climate)
    {
        // Gravity 0.08, a 24000-tick day, a 96-day year, an 8-day moon and Earth's tilt; the ocean
        // share and terrain are the same ones withSea often replaces.
        return new HomeSpec(blocksX, blocksZ, seaLevel, worldTop,
                0.08, climate, 24000, 96, 8, EARTH_TILT, 55, TerrainHint.HILLS, "");
    }

    /** A copy with this ocean share and terrain instead. */
    public HomeSpec withSea(int oceanPercent, TerrainHint terrain)
    {
        return new HomeSpec(blocksX, blocksZ, seaLevel, worldTop, surfaceGravity,
                climate, dayTicks, yearDays, moonCycleDays, axialTilt,
                oceanPercent, terrain, name, layout, profile, environment);
    }

    /** A copy with this tilt instead. */
    public HomeSpec withTilt(double axialTilt)
    {
        return new HomeSpec(blocksX, blocksZ, seaLevel, worldTop, surfaceGravity,
                climate, dayTicks, yearDays, moonCycleDays, axialTilt,
                oceanPercent, terrain, name, layout, profile, environment);
    }

    /**
     * A copy with this name; it is stripped again, and null becomes empty.
     */
    public HomeSpec withName(String name)
    {
        return new HomeSpec(blocksX, blocksZ, seaLevel, worldTop, surfaceGravity,
                climate, dayTicks, yearDays, moonCycleDays, axialTilt,
                oceanPercent, terrain, name, layout, profile, environment);
    }

    /** A copy with the surface layout decided rather than inferred. */
    public HomeSpec withLayout(@Nullable SurfaceLayout layout)
    {
        return new HomeSpec(blocksX, blocksZ, seaLevel, worldTop, surfaceGravity,
                climate, dayTicks, yearDays, moonCycleDays, axialTilt,
                oceanPercent, terrain, name, layout, profile, environment);
    }

    /** A copy with complete physical surface and environment data attached. */
    public HomeSpec withEnvironment(SurfaceProfile profile, EnvironmentProfile environment)
    {
        return new HomeSpec(blocksX, blocksZ, seaLevel, worldTop, surfaceGravity,
                climate, dayTicks, yearDays, moonCycleDays, axialTilt,
                oceanPercent, terrain, name, layout, profile, environment);
    }

    /** Radius from the horizontal extent, taking the smaller of blocksX and twice blocksZ as circumference. */
    public double radiusBlocks()
    {
        // 6.283185307179586 is 2π. For 4096×4096 the smaller of 4096 and 8192 is 4096, giving a
        // radius of about 651.9 blocks.
        return StrictMath.min(blocksX, 2.0 * blocksZ) / 6.283185307179586;
    }

    /** Distance from the centre to the world top: radius plus the height above sea level. */
    public double topDistance()
    {
        // For PLANET this is about 651.9 + (320 − 63) = 908.9 blocks.
        return radiusBlocks() + (worldTop - seaLevel);
    }

    /** Gravitational parameter in the block-native system. */
    public double mu()
    {
        // μ is anchored at the world top rather than the surface, so gravity there equals
        // surfaceGravity.
        double skyRadius = topDistance();
        return surfaceGravity * skyRadius * skyRadius;
    }

    /** Implied mass in kg from the gravitational parameter. */
    public double massKg()
    {
        // The 20 × 20 converts a per-tick acceleration to per-second at 20 ticks a second before
        // dividing by the constant.
        return mu() * 20.0 * 20.0
                / 1.0626e-06;
    }

    /** Year length in ticks. */
    public long yearTicks()
    {
        // Widened to long before multiplying, so large days and years cannot overflow int.
        return (long) yearDays * (long) dayTicks;
    }

    /** Sidereal rotation period in ticks, derived from the solar day and the year. */
    public double siderealDayTicks()
    {
        // One extra turn per year: with 24000 ticks and 96 days this is 24000 × 96 / 97, about
        // 23752.6 ticks.
        double spin = (double) dayTicks * yearDays / (yearDays + 1);
        return spin;
    }

    public long moonSynodicTicks()
    {
        return (long) moonCycleDays * (long) dayTicks;
    }

    /**
     * Sidereal month from the synodic one: S·Y/(Y+S). For an 8-day moon in a 96-day year this is
     * 8/104 of 96 days, about 7.38 days.
     */
    public double moonSiderealTicks()
    {
        return (double) moonSynodicTicks() * yearTicks()
                / (yearTicks() + moonSynodicTicks());
    }
}
