/*
 * Holds the immutable, validated settings a planet surface is generated from, plus the codec that
 * loads and saves them. Every creation path ends in the compact canonical constructor. That
 * constructor rejects inconsistent combinations, fills a null orbit and clamps the tectonics to
 * the size. The shorter constructors each fill one more group of later fields and delegate upward.
 * The codec reads the first sixteen fields through a base codec and the newer layout, profile,
 * environment and reference height in an outer group, so records lacking them still load. The
 * with* methods copy the record with one field changed and so rerun the same checks.
 */
package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.space.celestial.CelestialCodecs;
import com.melnevex.core.space.celestial.SurfaceLayout;
import com.melnevex.core.space.celestial.SurfaceProfile;
import com.melnevex.core.space.system.StellarLanding;
import com.melnevex.core.time.Orbit;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

/**
 * Serialized settings of a planet.
 *
 * <p>Fields added over time default when absent, so older files still load. {@link SurfaceLayout#TALL}
 * is the layout a record loads with when the field is absent.</p>
 */
public record PlanetSettings(
        long seed,
        int sizeX,
        int sizeZ,
        Terrain terrain,
        Climate climate,
        int ocean,
        boolean caves,
        boolean structures,
        /* The generator algorithm: LEGACY, CONTINENTS or TALL. */
        int generation,
        /* How many land bodies the world has, 1 to MAX_CONTINENTS. */
        int continents,
        boolean rivers,
        /* How big the biome patches run, default NORMAL. */
        BiomeSize biomes,
        TectonicSettings tectonics,
        /* The hydrology version, 0 to 2. */
        int hydrologyVersion,
        Orbit orbit,
        /* Off by default. */
        boolean traversableCentre,
        /* The vertical layout only; the horizontal size is still sizeX * sizeZ chunks. */
        SurfaceLayout layout,
        /* The surface's kind and its physical environment; an omitted environment defaults from
           the profile. */
        SurfaceProfile profile,
        EnvironmentProfile environment,
        int referenceY) {

    /**
     * Bound in chunks per side for sizeX and sizeZ, checked by both the codec range and the
     * constructor; at 1024 chunks blocksX and blocksZ top out at 16384, far from int overflow.
     */
    public static final int MAX_SIZE = 1024;
    /** water percent of each surface. */
    public static final int MAX_OCEAN = 95;
    /**
     * Upper bound for continents, enforced by the codec range and the constructor; continentsFor
     * never returns more than 5, so its defaults stay below it.
     */
    public static final int MAX_CONTINENTS = 12;

    /**
     * Generation ids run 1 to 3, matching the codec range 1 to NEWEST and the constructor check; a
     * file without a generation field loads as LEGACY.
     */
    public static final int LEGACY = 1;
    public static final int CONTINENTS = 2;
    /**
     * TALL and NEWEST share the value 3, so isTall, the airless rule and the photosphere rule all
     * test against NEWEST.
     */
    public static final int TALL = 3;
    /** the newest known algorithm. */
    public static final int NEWEST = 3;
    /** the algorithm {@link #current()} moves legacy settings to. */
    public static final int CURRENT = 2;
    public static final int TALL_SIZE = 512;
    public static final int TALL_MIN_SIZE = 128;

    /**
     * Covers the sixteen fields that existed before layouts, since a RecordCodecBuilder group
     * takes at most sixteen fields. Its apply goes through the sixteen-argument constructor, so
     * each decode first builds an interim record with the tall layout, the legacy terrestrial
     * profile and environment and reference height 63, and the base fields pass the constructor
     * checks at that stage. Only size_x and size_z are required; every other field falls back to
     * the default given here, for example ocean 30 and five continents.
     */
    private static final MapCodec<PlanetSettings> BASE_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.LONG.optionalFieldOf("seed", 0L).forGetter(PlanetSettings::seed),
            Codec.intRange(1, MAX_SIZE).fieldOf("size_x").forGetter(PlanetSettings::sizeX),
            Codec.intRange(1, MAX_SIZE).fieldOf("size_z").forGetter(PlanetSettings::sizeZ),
            Terrain.CODEC.optionalFieldOf("terrain", Terrain.HILLS).forGetter(PlanetSettings::terrain),
            Climate.CODEC.optionalFieldOf("climate", Climate.PLANET).forGetter(PlanetSettings::climate),
            Codec.intRange(0, MAX_OCEAN).optionalFieldOf("ocean", 30).forGetter(PlanetSettings::ocean),
            Codec.BOOL.optionalFieldOf("caves", true).forGetter(PlanetSettings::caves),
            Codec.BOOL.optionalFieldOf("structures", false).forGetter(PlanetSettings::structures),
            Codec.intRange(1, NEWEST).optionalFieldOf("generation", LEGACY).forGetter(PlanetSettings::generation),
            Codec.intRange(1, MAX_CONTINENTS).optionalFieldOf("continents", 5).forGetter(PlanetSettings::continents),
            Codec.BOOL.optionalFieldOf("rivers", true).forGetter(PlanetSettings::rivers),
            BiomeSize.CODEC.optionalFieldOf("biome_size", BiomeSize.NORMAL).forGetter(PlanetSettings::biomes),
            TectonicSettings.CODEC.optionalFieldOf("tectonics", TectonicSettings.DISABLED).forGetter(PlanetSettings::tectonics),
            Codec.intRange(0, 2).optionalFieldOf("hydrology", 0).forGetter(PlanetSettings::hydrologyVersion),
            Orbit.CODEC.optionalFieldOf("orbit", Orbit.DEFAULT).forGetter(PlanetSettings::orbit),
            Codec.BOOL.optionalFieldOf("traversable_centre", false).forGetter(PlanetSettings::traversableCentre)
    ).apply(i, PlanetSettings::new));

    // Every foundation field added after a release defaults in its own group, so files written
    // before layouts / surface profiles / environments existed upgrade on load and
    // persist the resolved values on the next save.
    public static final Codec<PlanetSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            BASE_CODEC.forGetter(settings -> settings),
            Names.codec(SurfaceLayout.class, "surface layout").optionalFieldOf("layout", SurfaceLayout.TALL).forGetter(PlanetSettings::layout),
            CelestialCodecs.PROFILE.optionalFieldOf("profile", SurfaceProfile.LEGACY_TERRAN).forGetter(PlanetSettings::profile),
            CelestialCodecs.ENVIRONMENT.optionalFieldOf("environment").forGetter(settings ->
                    settings.environment().equals(defaultEnvironment(settings.profile())) ? Optional.empty() : Optional.of(settings.environment())),
            Codec.INT.optionalFieldOf("reference_y", 63).forGetter(PlanetSettings::referenceY)
    ).apply(i, (base, layout, profile, environment, referenceY) ->
            new PlanetSettings(base.seed(), base.sizeX(), base.sizeZ(), base.terrain(), base.climate(),
                    base.ocean(), base.caves(), base.structures(), base.generation(), base.continents(),
                    base.rivers(), base.biomes(), base.tectonics(), base.hydrologyVersion(), base.orbit(),
                    base.traversableCentre(), layout, profile,
                    environment.orElseGet(() -> defaultEnvironment(profile)), referenceY)));

    /**
     * Checks run in a set order: profile and environment are null-checked before profile.airless()
     * dereferences them, and layout before the photosphere branch reads its minY and maxY.
     * Reassigning orbit and tectonics here changes the stored components, so a null orbit becomes
     * Orbit.DEFAULT and tectonics are stored as tectonics.clamp(sizeX, sizeZ). Every failure
     * throws IllegalArgumentException; apart from those two fields nothing is adjusted.
     */
    public PlanetSettings {
        if (profile == null || environment == null) {
            throw new IllegalArgumentException("planet settings need physical conditions");
        }
        // An airless profile needs a vacuum environment and the NEWEST generator; the default from
        // defaultEnvironment already satisfies the first rule, so only a custom non-vacuum
        // environment trips it.
        if (profile.airless() && !environment.vacuum()) {
            throw new IllegalArgumentException("airless terrain requires vacuum");
        }
        if (profile.airless() && generation != NEWEST) {
            throw new IllegalArgumentException("airless terrain requires the planetary terrain engine");
        }
        if (layout == null) throw new IllegalArgumentException("planet settings need a vertical layout");
        // A photosphere must be a bare stellar surface: NEWEST generator, ocean 0, no caves,
        // structures or rivers, hydrology 0 and exactly TectonicSettings.DISABLED; stellar()
        // passes fixed values that meet all of these.
        if (profile == SurfaceProfile.STELLAR_PHOTOSPHERE) {
            if (generation != NEWEST || ocean != 0 || caves || structures || rivers
                    || hydrologyVersion != 0 || !TectonicSettings.DISABLED.equals(tectonics)) {
                throw new IllegalArgumentException(
                        "photospheres require the stellar terrain path without Earth features");
            }
            // The gas must be present but hold no oxygen: a vacuum environment or any nonzero
            // oxygen fraction is rejected.
            if (environment.vacuum() || environment.oxygenFraction() != 0) {
                throw new IllegalArgumentException("photospheres require nonbreathing stellar gas");
            }
            // The reference height keeps 64 blocks of room on both sides of the layout. For a
            // layout with minY 0 and maxY 256, referenceY 64 to 192 passes and 193 throws.
            if (referenceY < layout.minY() + 64 || referenceY > layout.maxY() - 64)
                throw new IllegalArgumentException("photosphere reference height must fit its layout");
        } else if (referenceY != 63) {
            // Every non-photosphere profile has referenceY fixed at 63, so withReferenceY with any
            // other value throws unless the profile is the photosphere.
            throw new IllegalArgumentException("ordinary surface reference height remains 63");
        }
        // Repeats the codec range 0 to 2 for records built in code rather than decoded.
        if (hydrologyVersion < 0 || hydrologyVersion > 2) throw new IllegalArgumentException("unknown hydrology version");
        if (orbit == null) orbit = Orbit.DEFAULT;
        // tectonics must be non-null before the clamp below calls a method on it.
        if (terrain == null || climate == null || biomes == null || tectonics == null)
            throw new IllegalArgumentException("planet settings need a terrain, a climate and a biome size");
        if (generation < LEGACY || generation > NEWEST)
            throw new IllegalArgumentException("unknown world generation " + generation);
        if (continents < 1 || continents > MAX_CONTINENTS)
            throw new IllegalArgumentException("a world has 1 to " + MAX_CONTINENTS + " continents");
        // Sizes are validated here because the clamp below uses them.
        if (sizeX < 1 || sizeZ < 1 || sizeX > MAX_SIZE || sizeZ > MAX_SIZE)
            throw new IllegalArgumentException("planet size must be 1 to " + MAX_SIZE + " chunks per side");
        // Runs only after the size check, so clamp always receives 1 to MAX_SIZE chunks per side;
        // a later withSize therefore clamps again against the new size.
        tectonics = tectonics.clamp(sizeX, sizeZ);
        // The codec already limits decoded values to 0 to MAX_OCEAN, so this check mainly guards
        // records built in code and withOcean.
        if (ocean < 0 || ocean > MAX_OCEAN) throw new IllegalArgumentException("ocean must be 0 to " + MAX_OCEAN + " percent");
    }

    /**
     * Without a reference height: the ordinary surface level 63.
     */
    public PlanetSettings(long seed, int sizeX, int sizeZ,
                          Terrain terrain, Climate climate, int ocean, boolean caves, boolean structures,
                          int generation, int continents, boolean rivers, BiomeSize biomes,
                          TectonicSettings tectonics, int hydrologyVersion, Orbit orbit,
                          boolean traversableCentre, SurfaceLayout layout, SurfaceProfile profile,
                          EnvironmentProfile environment) {
        // Delegates with referenceY 63, the one value non-photosphere profiles accept; a
        // photosphere built through here passes only if 63 lies at least 64 blocks inside its
        // layout.
        this(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents,
                rivers, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, layout,
                profile, environment, 63);
    }

    /**
     * Older records predate surface profiles and environments. Their omitted fields take the
     * legacy terrestrial path.
     */
    public PlanetSettings(long seed, int sizeX, int sizeZ,
                          Terrain terrain, Climate climate, int ocean, boolean caves, boolean structures,
                          int generation, int continents, boolean rivers, BiomeSize biomes,
                          TectonicSettings tectonics, int hydrologyVersion, Orbit orbit,
                          boolean traversableCentre, SurfaceLayout layout) {
        // Fills SurfaceProfile.LEGACY_TERRAN and EnvironmentProfile.LEGACY_TERRAN, the same
        // environment defaultEnvironment gives a profile that is not airless.
        this(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents,
                rivers, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, layout,
                SurfaceProfile.LEGACY_TERRAN, EnvironmentProfile.LEGACY_TERRAN);
    }

    /**
     * Older still: no vertical layout, so the tall layout is used.
     */
    public PlanetSettings(long seed, int sizeX, int sizeZ,
                          Terrain terrain, Climate climate, int ocean, boolean caves, boolean structures,
                          int generation, int continents, boolean rivers, BiomeSize biomes,
                          TectonicSettings tectonics, int hydrologyVersion, Orbit orbit,
                          boolean traversableCentre) {
        // BASE_CODEC decodes through this constructor, the one matching PlanetSettings::new with
        // sixteen arguments, which is why its interim record gets the tall layout.
        this(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents,
                rivers, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, SurfaceLayout.TALL);
    }

    /**
     * Older still: no traversable centre.
     */
    public PlanetSettings(long seed, int sizeX, int sizeZ,
                          Terrain terrain, Climate climate, int ocean, boolean caves, boolean structures,
                          int generation, int continents, boolean rivers, BiomeSize biomes,
                          TectonicSettings tectonics, int hydrologyVersion, Orbit orbit) {
        // Traversable centre off, matching the codec default.
        this(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents,
                rivers, biomes, tectonics, hydrologyVersion, orbit, false);
    }

    /**
     * Older still: no orbit.
     */
    public PlanetSettings(long seed, int sizeX, int sizeZ,
                          Terrain terrain, Climate climate, int ocean, boolean caves, boolean structures,
                          int generation, int continents, boolean rivers, BiomeSize biomes,
                          TectonicSettings tectonics, int hydrologyVersion) {
        // Orbit.DEFAULT, the same value the codec and the compact constructor use for a missing
        // orbit.
        this(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents,
                rivers, biomes, tectonics, hydrologyVersion, Orbit.DEFAULT);
    }

    /**
     * Older still: no hydrology.
     */
    public PlanetSettings(long seed, int sizeX, int sizeZ,
                          Terrain terrain, Climate climate, int ocean, boolean caves, boolean structures,
                          int generation, int continents, boolean rivers, BiomeSize biomes,
                          TectonicSettings tectonics) {
        // Hydrology version 0, the codec default.
        this(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents,
                rivers, biomes, tectonics, 0);
    }

    /**
     * Older still: no tectonics.
     */
    public PlanetSettings(long seed, int sizeX, int sizeZ,
                          Terrain terrain, Climate climate, int ocean, boolean caves, boolean structures,
                          int generation, int continents, boolean rivers, BiomeSize biomes) {
        // TectonicSettings.DISABLED, again the codec default.
        this(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents,
                rivers, biomes, TectonicSettings.DISABLED);
    }

    /**
     * Older still: no continent count, rivers or biome size. The terrain implies its rivers.
     */
    public PlanetSettings(long seed, int sizeX, int sizeZ,
                          Terrain terrain, Climate climate, int ocean, boolean caves, boolean structures) {
        // Unlike a decoded record without a generation field, which falls back to LEGACY, settings
        // built here start on CURRENT. The continent count comes from continentsFor and rivers
        // follow the terrain, so a FLAT 100 by 100 world gets 3 continents and no rivers.
        this(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, CURRENT,
                continentsFor(sizeX, sizeZ), terrain.rivers, BiomeSize.NORMAL);
    }

    /**
     * Settings for a stellar photosphere described by a landing.
     */
    public static PlanetSettings stellar(StellarLanding landing) {
        // Converts the landing's block extents to whole chunks by integer division, so 1000 blocks
        // become 62 chunks and anything under 16 blocks becomes 0, which the size check rejects.
        // The fixed values are exactly those the photosphere branch of the constructor demands;
        // the landing's environment and reference height still have to pass its gas and height
        // checks.
        return new PlanetSettings(landing.seed(), landing.blocksX() / 16, landing.blocksZ() / 16,
                Terrain.FLAT, Climate.HOT, 0, false, false, NEWEST, 1, false, BiomeSize.NORMAL,
                TectonicSettings.DISABLED, 0, Orbit.DEFAULT, true, landing.layout(),
                SurfaceProfile.STELLAR_PHOTOSPHERE, landing.environment(), landing.referenceY());
    }

    /** Whether this surface is a stellar photosphere. */
    public boolean stellar() {
        // Compares by identity with the constant, the same test the constructor uses.
        return profile == SurfaceProfile.STELLAR_PHOTOSPHERE;
    }

    /**
     * Stellar surfaces use their reference height; ordinary ones the usual level 63.
     */
    public int seaLevel() {
        // Because the constructor pins referenceY to 63 on every other profile, both branches
        // return referenceY for any record that exists.
        return stellar() ? referenceY : 63;
    }

    /**
     * Rebuilds through the canonical constructor, so the new height must pass its rules: on a
     * non-photosphere profile only 63 is accepted.
     */
    public PlanetSettings withReferenceY(int value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures,
                generation, continents, rivers, biomes, tectonics, hydrologyVersion, orbit,
                traversableCentre, layout, profile, environment, value);
    }

    /** The side is in chunks: 1 to {@value #MAX_SIZE}. */
    public static PlanetSettings square(long seed, int size, Terrain terrain, Climate climate, int ocean) {
        // Goes through the eight-argument constructor: caves on, structures off, generation
        // CURRENT, continentsFor(size, size), the terrain's rivers and every later field at its
        // legacy default.
        return new PlanetSettings(seed, size, size, terrain, climate, ocean, true, false);
    }

    /**
     * Square settings on the tall generator, with structures, default tectonics, hydrology
     * version 2 and a traversable centre.
     */
    public static PlanetSettings tall(long seed, int size, Terrain terrain, Climate climate, int ocean) {
        // Uses the sixteen-argument constructor, so layout, profile, environment and reference
        // height take the tall layout, the legacy terrestrial pair and 63. The hydrology argument
        // is CURRENT, whose value 2 becomes the hydrology version.
        return new PlanetSettings(seed, size, size, terrain, climate, ocean, true, true,
                NEWEST, continentsFor(size, size), terrain.rivers, BiomeSize.NORMAL,
                TectonicSettings.DEFAULT, CURRENT, Orbit.DEFAULT, true);
    }

    /**
     * The default continent count, chosen from the smaller side.
     */
    public static int continentsFor(int sizeX, int sizeZ) {
        // Only the smaller side counts: a 200 by 40 world gives side 40, which is below 48 but at
        // least 16, so 2 continents. Results are 1, 2, 3 or 5, all within MAX_CONTINENTS.
        int side = Math.min(sizeX, sizeZ);
        return side >= 128 ? 5 : side >= 48 ? 3 : side >= 16 ? 2 : 1;
    }

    /**
     * Each with* method copies every component into the canonical constructor, so the copy is
     * validated again and takes the tectonics clamp again.
     */
    public PlanetSettings withSeed(long value) {
        return new PlanetSettings(value, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents, rivers, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, layout, profile, environment, referenceY);
    }

    /**
     * The continent count is kept rather than recomputed with continentsFor, while tectonics are
     * clamped again to the new size.
     */
    public PlanetSettings withSize(int newX, int newZ) {
        return new PlanetSettings(seed, newX, newZ, terrain, climate, ocean, caves, structures, generation, continents, rivers, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, layout, profile, environment, referenceY);
    }

    public PlanetSettings withTerrain(Terrain value) {
        return new PlanetSettings(seed, sizeX, sizeZ, value, climate, ocean, caves, structures, generation, continents, rivers, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, layout, profile, environment, referenceY);
    }

    public PlanetSettings withClimate(Climate value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, value, ocean, caves, structures, generation, continents, rivers, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, layout, profile, environment, referenceY);
    }

    /**
     * Values outside 0 to MAX_OCEAN throw, and a photosphere rejects anything but 0.
     */
    public PlanetSettings withOcean(int value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, value, caves, structures, generation, continents, rivers, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, layout, profile, environment, referenceY);
    }

    /**
     * A photosphere throws when caves are turned on.
     */
    public PlanetSettings withCaves(boolean value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, value, structures, generation, continents, rivers, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, layout, profile, environment, referenceY);
    }

    /**
     * A photosphere throws when structures are turned on.
     */
    public PlanetSettings withStructures(boolean value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, value, generation, continents, rivers, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, layout, profile, environment, referenceY);
    }

    /**
     * Must stay within 1 to MAX_CONTINENTS or the constructor throws.
     */
    public PlanetSettings withContinents(int value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, value, rivers, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, layout, profile, environment, referenceY);
    }

    /**
     * A photosphere throws when rivers are turned on.
     */
    public PlanetSettings withRivers(boolean value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents, value, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, layout, profile, environment, referenceY);
    }

    public PlanetSettings withBiomes(BiomeSize value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents, rivers, value, tectonics, hydrologyVersion, orbit, traversableCentre, layout, profile, environment, referenceY);
    }

    /** The same settings on the {@link #CURRENT} run when they are legacy. */
    public PlanetSettings current() {
        // Moves only LEGACY settings, to CONTINENTS since CURRENT is 2; TALL settings and those
        // already on CONTINENTS come back as the same instance.
        return isLegacy() ? withGeneration(CURRENT) : this;
    }

    /**
     * An airless or photosphere profile throws for any value other than NEWEST.
     */
    public PlanetSettings withGeneration(int value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, value, continents, rivers, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, layout, profile, environment, referenceY);
    }

    /**
     * The settings on the LEGACY run, with the terrain's rivers, normal biome size, no tectonics
     * and hydrology version 0; the later fields are carried over.
     */
    public PlanetSettings legacy() {
        // Starts from the twelve-argument constructor, which resets tectonics to DISABLED,
        // hydrology to 0 and the later fields to their legacy defaults. It then restores orbit,
        // centre, layout, profile, environment and reference height one at a time. withProfile
        // must come before withEnvironment because it replaces the environment with the profile's
        // default. Airless and photosphere profiles demand NEWEST, so for them this chain throws.
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures,
                LEGACY, continents, terrain.rivers, BiomeSize.NORMAL).withOrbit(orbit)
                .withTraversableCentre(traversableCentre).withLayout(layout)
                .withProfile(profile).withEnvironment(environment).withReferenceY(referenceY);
    }

    public PlanetSettings withOrbit(Orbit value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents, rivers, biomes, tectonics, hydrologyVersion, value, traversableCentre, layout, profile, environment, referenceY);
    }

    /**
     * The given value is stored clamped to the current size, not as passed.
     */
    public PlanetSettings withTectonics(TectonicSettings value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents, rivers, biomes, value, hydrologyVersion, orbit, traversableCentre, layout, profile, environment, referenceY);
    }

    /**
     * Only 0 to 2 are accepted, and a photosphere accepts only 0.
     */
    public PlanetSettings withHydrology(int value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents, rivers, biomes, tectonics, value, orbit, traversableCentre, layout, profile, environment, referenceY);
    }

    public PlanetSettings withTraversableCentre(boolean value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents, rivers, biomes, tectonics, hydrologyVersion, orbit, value, layout, profile, environment, referenceY);
    }

    /** The same world on another vertical layout. */
    public PlanetSettings withLayout(SurfaceLayout value) {
        // A photosphere's referenceY must still sit 64 blocks inside the new layout, or the
        // rebuild throws.
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents, rivers, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, value, profile, environment, referenceY);
    }

    /** Changing a profile must not leave a pressurized-Earth atmosphere on an airless surface. */
    private static EnvironmentProfile defaultEnvironment(SurfaceProfile profile) {
        // Also the value the codec compares against when encoding: an environment equal to this
        // default is left out of the file and restored from it on load, so an airless profile with
        // VACUUM writes no environment field.
        return profile.airless() ? EnvironmentProfile.VACUUM : EnvironmentProfile.LEGACY_TERRAN;
    }

    public PlanetSettings withProfile(SurfaceProfile value) {
        // Returning this for the same profile keeps a custom environment. Any real change replaces
        // the environment with the new profile's default, so a custom one has to be set again with
        // withEnvironment afterwards.
        if (value == profile) return this;
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves,
                structures, generation, continents, rivers, biomes, tectonics, hydrologyVersion, orbit,
                traversableCentre, layout, value, defaultEnvironment(value), referenceY);
    }

    public PlanetSettings withEnvironment(EnvironmentProfile value) {
        // On an airless profile the value must be a vacuum, and on a photosphere a non-vacuum one
        // with zero oxygen.
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents, rivers, biomes, tectonics, hydrologyVersion, orbit, traversableCentre, layout, profile, value, referenceY);
    }

    public boolean isLegacy() {
        return generation == LEGACY;
    }

    /** Whether the settings use the tall generator. */
    public boolean isTall() {
        // NEWEST and TALL share the value 3, so this reads the generation as the tall generator.
        return generation == NEWEST;
    }

    /**
     * Chunks to blocks at 16 per chunk; the largest result is 1024 * 16 = 16384.
     */
    public int blocksX() { return sizeX * 16; }

    public int blocksZ() { return sizeZ * 16; }

    /**
     * Looks up an enum constant by name, ignoring case; empty when none matches.
     */
    public static <E extends Enum<E>> Optional<E> parse(Class<E> type, String id) {
        // Delegates to Names.parse, the same lookup the enum codecs decode with, so a name that
        // parses here also loads from a file.
        return Names.parse(type, id);
    }

    /** How the ground is shaped. */
    public enum Terrain {
        /**
         * Only FLAT has rivers set false, so FLAT settings from the short constructors, square and
         * tall get no rivers, while every other terrain gets them.
         */
        FLAT(2.0, 0.0, 0.0, 6.0, 1.0, false),
        PLAINS(10.0, 6.0, 0.0, 20.0, 1.0, true),
        HILLS(18.0, 16.0, 35.0, 26.0, 1.0, true),
        MOUNTAINS(24.0, 20.0, 115.0, 30.0, 1.0, true),
        ISLANDS(14.0, 10.0, 25.0, 30.0, 0.2, true);

        /**
         * Decodes any letter case and encodes lower case, so ids from id() load back.
         */
        public static final Codec<Terrain> CODEC = Names.codec(Terrain.class, "terrain");

        public final double land;
        public final double hills;
        public final double mountains;
        public final double depth;
        public final double continentScale;
        /** Whether settings built from this terrain alone get rivers. */
        public final boolean rivers;

        Terrain(double land, double hills, double mountains, double depth, double continentScale, boolean rivers) {
            this.land = land;
            this.hills = hills;
            this.mountains = mountains;
            this.depth = depth;
            this.continentScale = continentScale;
            this.rivers = rivers;
        }

        /**
         * Matches the string the codec writes for this constant.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Case-insensitive enum lookup and lower-case name codecs. */
    static final class Names {
        private Names() {
        }

        static <E extends Enum<E>> Optional<E> parse(Class<E> type, String name) {
            // Linear scan over the constants with equalsIgnoreCase; a null name matches nothing
            // and yields empty, since equalsIgnoreCase returns false for null.
            for (E value : type.getEnumConstants()) {
                if (value.name().equalsIgnoreCase(name)) return Optional.of(value);
            }
            return Optional.empty();
        }

        static <E extends Enum<E>> Codec<E> codec(Class<E> type, String noun) {
            // Decoding turns a failed lookup into a DataResult error naming the noun and the bad
            // string, for example "unknown terrain: dunes". Encoding lower-cases with Locale.ROOT
            // so the saved id does not depend on the default locale. Since decoding ignores case,
            // "HILLS" and "hills" both read as HILLS and save as "hills".
            return Codec.STRING.comapFlatMap(
                    name -> parse(type, name).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "unknown " + noun + ": " + name)),
                    value -> value.name().toLowerCase(Locale.ROOT)
            );
        }
    }

    /** The temperature class of a surface. */
    public enum Climate {
        /**
         * PLANET holds NaN instead of a temperature; any arithmetic with it yields NaN, so
         * temperature is a usable number only where bands() is false.
         */
        PLANET(Double.NaN),
        FROZEN(-0.85),
        COLD(-0.45),
        TEMPERATE(0.1),
        WARM(0.5),
        HOT(0.85);

        public static final Codec<Climate> CODEC = Names.codec(Climate.class, "climate");

        public final double temperature;

        Climate(double temperature) {
            this.temperature = temperature;
        }

        /** Whether temperature varies in bands rather than being one fixed value. */
        public boolean bands() {
            // True for PLANET alone, the one constant whose temperature is NaN.
            return this == PLANET;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Relative size of the biome patches. */
    public enum BiomeSize {
        SMALL(0.6),
        /**
         * NORMAL, scale 1.0, is the default in the codec and in every constructor that fills biome
         * size.
         */
        NORMAL(1.0),
        LARGE(1.7),
        HUGE(2.8);

        public static final Codec<BiomeSize> CODEC = Names.codec(BiomeSize.class, "biome size");

        public final double scale;

        BiomeSize(double scale) {
            this.scale = scale;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
