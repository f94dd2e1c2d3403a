/*
 * Works out the home system's profile and records which level or preset it came from. choose tries
 * the overworld, then every level in id order, and falls back to a preset chosen by the
 * overworld's height. of turns a wrapped planet level into a spec through spec, which maps the
 * planet setting enums through climate and terrain and fills the remaining fields with fixed
 * values. SPEC_CODEC and CODEC store the result, and optional fields fall back to legacy defaults
 * when absent.
 */
package com.melnevex.portals.space.system;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.space.celestial.CelestialCodecs;
import com.melnevex.core.space.celestial.SurfaceLayout;
import com.melnevex.core.space.celestial.SurfaceProfile;
import com.melnevex.core.space.system.ClimateHint;
import com.melnevex.core.space.system.HomeSpec;
import com.melnevex.core.space.system.SystemCodecs;
import com.melnevex.core.space.system.TerrainHint;
import com.melnevex.core.time.Orbit;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Chooses the {@link HomeSpec} of the home system, taken from a planet level
 * of the server or from a preset.
 */
public final class HomeAnchor {
    /** Source of the tall preset home. */
    public static final String PRESET_TALL = "preset:tall";
    /** Source of the standard planet preset home. */
    public static final String PRESET_PLANET = "preset:planet";

    /**
     * Accepts "classic" or the id of any SurfaceLayout value and rejects any other string.
     */
    private static final Codec<String> LAYOUT_CODEC = Codec.STRING.validate(value ->
            value.equals("classic") || Arrays.stream(SurfaceLayout.values()).anyMatch(item ->
                    item.id().equals(value))
                    ? DataResult.success(value)
                    : DataResult.error(() -> "unknown home layout " + value));

    /** The profile of one home; optional fields fall back to their defaults. */
    public static final Codec<HomeSpec> SPEC_CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.INT.fieldOf("blocks_x").forGetter(HomeSpec::blocksX),
                    Codec.INT.fieldOf("blocks_z").forGetter(HomeSpec::blocksZ),
                    Codec.INT.fieldOf("sea_level").forGetter(HomeSpec::seaLevel),
                    Codec.INT.fieldOf("world_top").forGetter(HomeSpec::worldTop),
                    Codec.DOUBLE.fieldOf("gravity").forGetter(HomeSpec::surfaceGravity),
                    SystemCodecs.CLIMATE.fieldOf("climate").forGetter(HomeSpec::climate),
                    Codec.INT.fieldOf("day_ticks").forGetter(HomeSpec::dayTicks),
                    Codec.INT.fieldOf("year_days").forGetter(HomeSpec::yearDays),
                    Codec.INT.fieldOf("moon_days").forGetter(HomeSpec::moonCycleDays),
                    Codec.DOUBLE.fieldOf("tilt").forGetter(HomeSpec::axialTilt),
                    Codec.INT.fieldOf("ocean").forGetter(HomeSpec::oceanPercent),
                    SystemCodecs.TERRAIN.fieldOf("terrain").forGetter(HomeSpec::terrain),
                    Codec.STRING.optionalFieldOf("name", "").forGetter(HomeSpec::name),
                    LAYOUT_CODEC.optionalFieldOf("layout")
                            .forGetter(home -> Optional.of(home.layout() == null ? "classic" : home.layout().id())),
                    CelestialCodecs.PROFILE.optionalFieldOf("profile", SurfaceProfile.LEGACY_TERRAN)
                            .forGetter(HomeSpec::profile),
                    CelestialCodecs.ENVIRONMENT.optionalFieldOf("environment", EnvironmentProfile.LEGACY_TERRAN)
                            .forGetter(HomeSpec::environment))
            .apply(instance, (x, z, sea, top, gravity, climate, day, year, moon, tilt, ocean, terrain, name,
                    layout, profile, environment) -> {
                // The base spec is built first, and layout, profile and environment are applied
                // afterwards as derived copies.
                HomeSpec home = new HomeSpec(x, z, sea, top, gravity, climate, day, year, moon,
                        tilt, ocean, terrain, name);
                // An absent field keeps the constructor's layout. "classic" maps to no layout, and
                // any other value is resolved by upper-casing it to an enum constant name.
                if (layout.isPresent()) {
                    home = home.withLayout(layout.get().equals("classic")
                            ? null : SurfaceLayout.valueOf(layout.get().toUpperCase(Locale.ROOT)));
                }
                // Profile and environment are always applied and default to LEGACY_TERRAN when the
                // save omits them.
                return home.withEnvironment(profile, environment);
            }));

    /** {@code source} is the level id the home came from, or a preset name. */
    public static final Codec<Anchor> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.STRING.fieldOf("source").forGetter(Anchor::source),
                    SPEC_CODEC.fieldOf("spec").forGetter(Anchor::spec))
            .apply(instance, Anchor::new));

    /**
     * Only static members are used, so instances are never created.
     */
    private HomeAnchor() {}

    /** A home spec together with the level or preset it came from. */
    public record Anchor(String source, HomeSpec spec) {
        /**
         * Both PRESET_TALL and PRESET_PLANET carry this prefix, and so does any other source
         * string that starts with it.
         */
        public boolean preset() {
            return source.startsWith("preset:");
        }
    }

    /** The overworld is preferred, then the first planet level by id, then a preset. */
    public static Anchor choose(final MinecraftServer server) {
        // A missing overworld, or one that is not a wrapped planet, lets the search move on to the
        // other levels.
        final ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        final Anchor home = overworld == null ? null : of(overworld);
        if (home != null) return home;
        // Sorting by id string makes the choice independent of the order in which the server lists
        // its levels.
        final Optional<Anchor> first = server.levelKeys().stream()
                .sorted(Comparator.comparing(key -> key.identifier().toString()))
                .map(server::getLevel)
                .map(level -> level == null ? null : of(level))
                .filter(Objects::nonNull)
                .findFirst();
        // The preset is chosen from the overworld's height, even when the overworld is null.
        return first.orElseGet(() -> preset(overworld));
    }

    /** The level’s current derived home profile, or {@code null} if it is not a wrapped planet. */
    public static @Nullable Anchor of(final ServerLevel level) {
        final WrapTile tile = Wrapped.of(level);
        final Optional<PlanetChunkGenerator> generator = PlanetWorlds.generator(level);
        final int sea = level.getSeaLevel();
        // The top is exclusive. A level whose highest block Y is 319 gets a top of 320.
        final int top = level.getMaxY() + 1;
        // Returns null unless the level is wrapped, uses a planet generator, and has its top above
        // sea level.
        if (tile == null || generator.isEmpty() || top <= sea) return null;
        return new Anchor(level.dimension().identifier().toString(), spec(
                generator.get().settings(), tile.blocksX(), tile.blocksZ(), sea, top));
    }

    /** A preset chosen by the overworld's height. */
    static Anchor preset(final @Nullable Level overworld) {
        // The tall preset is used when the overworld's height reaches HomeSpec.TALL's world top. A
        // null overworld always gets the standard planet preset.
        final boolean tall = overworld != null && overworld.getMaxY() + 1 >= HomeSpec.TALL.worldTop();
        return tall
                ? new Anchor(PRESET_TALL, HomeSpec.TALL)
                : new Anchor(PRESET_PLANET, HomeSpec.PLANET);
    }

    /** Derives a home spec from planet settings and the wrapped tile's size. */
    public static HomeSpec spec(
            final PlanetSettings settings, final int blocksX, final int blocksZ,
            final int seaLevel, final int worldTop) {
        final Orbit orbit = settings.orbit();
        // Gravity 0.08, a 24,000-tick day and an 8-day moon cycle are fixed values. Tilt is
        // converted from degrees to radians. Ocean is clamped to 0–95, so 120 becomes 95 and -5
        // becomes 0. The layout is kept only for tall settings.
        return new HomeSpec(blocksX, blocksZ, seaLevel, worldTop,
                        0.08, climate(settings.climate()), 24_000, orbit.yearDays(),
                        8, Math.toRadians(orbit.activeTilt()),
                        Math.min(95, Math.max(0, settings.ocean())),
                        terrain(settings.terrain()), "")
                .withLayout(settings.isTall() ? settings.layout() : null)
                .withEnvironment(settings.profile(), settings.environment());
    }

    /**
     * The switch expression has no default, so a new constant in the settings enum will not
     * compile until it is mapped here.
     */
    static ClimateHint climate(final PlanetSettings.Climate climate) {
        return switch (climate) {
            case PLANET -> ClimateHint.PLANET;
            case FROZEN -> ClimateHint.FROZEN;
            case COLD -> ClimateHint.COLD;
            case TEMPERATE -> ClimateHint.TEMPERATE;
            case WARM -> ClimateHint.WARM;
            case HOT -> ClimateHint.HOT;
        };
    }

    /**
     * Each terrain setting maps to the hint of the same name, and the missing default branch makes
     * the compiler enforce full coverage.
     */
    static TerrainHint terrain(final PlanetSettings.Terrain terrain) {
        return switch (terrain) {
            case FLAT -> TerrainHint.FLAT;
            case PLAINS -> TerrainHint.PLAINS;
            case HILLS -> TerrainHint.HILLS;
            case MOUNTAINS -> TerrainHint.MOUNTAINS;
            case ISLANDS -> TerrainHint.ISLANDS;
        };
    }
}
