/*
 * Holds an immutable description of one planet and reads and writes it through a codec whose field
 * defaults let older saves load. The compact constructor checks the same ranges the codec
 * enforces, plus non-null enums, so settings built in code fail with IllegalArgumentException.
 * Convenience constructors and factories fill in the generation, continent count, rivers and biome
 * size from the size and terrain. Each with- method copies all twelve components, changes one, and
 * passes the copy back through the same checks. The nested enums carry the generator's numbers,
 * and their codecs map lowercase names to constants through one shared case-insensitive lookup.
 */
package com.melnevex.portals.dim.planet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

/**
 * Everything a planet is made of: its size and seed, plus every choice the
 * generator reads.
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
        int generation,
        int continents,
        boolean rivers,
        BiomeSize biomes) {
    /**
     * Counted in chunks per side, so blocksX can reach 16384 blocks.
     */
    public static final int MAX_SIZE = 1024;
    public static final int MAX_OCEAN = 95;
    public static final int MAX_CONTINENTS = 12;

    /** The first generation; saves without the field read as this one. */
    public static final int LEGACY = 1;

    /** What new worlds are grown under. */
    public static final int CONTINENTS = 2;

    /** Never forced on a world made before it. */
    public static final int TALL = 3;

    /**
     * Upper bound of the generation range in both the codec and the compact constructor, so a new
     * generation must move it to load or construct.
     */
    public static final int NEWEST = TALL;

    /**
     * The generation current() upgrades legacy settings to; it equals CONTINENTS and sits below
     * TALL, so an upgrade never makes a world tall.
     */
    public static final int CURRENT = 2;
    public static final int TALL_SIZE = 512;
    public static final int TALL_MIN_SIZE = 128;

    /**
     * Only size_x and size_z are required. A save holding just those decodes as seed 0, HILLS,
     * PLANET, 30 percent ocean, caves on, structures off, generation 1, 5 continents, rivers on
     * and NORMAL biomes. These defaults differ from the eight-argument constructor, which picks
     * generation 2 and a size-based continent count.
     */
    public static final Codec<PlanetSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.optionalFieldOf("seed", 0L).forGetter(PlanetSettings::seed),
            Codec.intRange(1, MAX_SIZE).fieldOf("size_x").forGetter(PlanetSettings::sizeX),
            Codec.intRange(1, MAX_SIZE).fieldOf("size_z").forGetter(PlanetSettings::sizeZ),
            Terrain.CODEC.optionalFieldOf("terrain", Terrain.HILLS).forGetter(PlanetSettings::terrain),
            Climate.CODEC.optionalFieldOf("climate", Climate.PLANET).forGetter(PlanetSettings::climate),
            Codec.intRange(0, MAX_OCEAN).optionalFieldOf("ocean", 30).forGetter(PlanetSettings::ocean),
            Codec.BOOL.optionalFieldOf("caves", true).forGetter(PlanetSettings::caves),
            Codec.BOOL.optionalFieldOf("structures", false).forGetter(PlanetSettings::structures),
            // saves without this field are read as the legacy generation
            Codec.intRange(1, NEWEST).optionalFieldOf("generation", PlanetSettings.LEGACY)
                    .forGetter(PlanetSettings::generation),
            Codec.intRange(1, MAX_CONTINENTS).optionalFieldOf("continents", 5).forGetter(PlanetSettings::continents),
            Codec.BOOL.optionalFieldOf("rivers", true).forGetter(PlanetSettings::rivers),
            BiomeSize.CODEC.optionalFieldOf("biome_size", BiomeSize.NORMAL).forGetter(PlanetSettings::biomes)
    ).apply(instance, PlanetSettings::new));

    /**
     * Runs for every construction, including codec decoding and every with- copy, so an
     * out-of-range with- argument throws here.
     */
    public PlanetSettings {
        if (terrain == null || climate == null || biomes == null) {
            throw new IllegalArgumentException("planet settings need a terrain, a climate and a biome size");
        }
        if (generation < LEGACY || generation > NEWEST) {
            throw new IllegalArgumentException("unknown world generation " + generation);
        }
        if (continents < 1 || continents > MAX_CONTINENTS) {
            throw new IllegalArgumentException("a world has 1 to " + MAX_CONTINENTS + " continents");
        }
        if (sizeX < 1 || sizeZ < 1 || sizeX > MAX_SIZE || sizeZ > MAX_SIZE) {
            throw new IllegalArgumentException("planet size must be 1 to " + MAX_SIZE + " chunks per side");
        }
        if (ocean < 0 || ocean > MAX_OCEAN) {
            throw new IllegalArgumentException("ocean must be 0 to " + MAX_OCEAN + " percent");
        }
    }

    /** A world as it is made now, its continents counted from its size. */
    public PlanetSettings(long seed, int sizeX, int sizeZ, Terrain terrain, Climate climate,
                          int ocean, boolean caves, boolean structures) {
        // terrain.rivers is read before the compact constructor runs, so a null terrain here
        // raises NullPointerException rather than the IllegalArgumentException from the null
        // check.
        this(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures,
                CONTINENTS, continentsFor(sizeX, sizeZ), terrain.rivers, BiomeSize.NORMAL);
    }

    /**
     * Goes through the eight-argument constructor, so it has caves on, structures off and
     * generation CONTINENTS.
     */
    public static PlanetSettings square(long seed, int size, Terrain terrain, Climate climate, int ocean) {
        return new PlanetSettings(seed, size, size, terrain, climate, ocean, true, false);
    }

    /** A square tall world with caves and structures. */
    public static PlanetSettings tall(long seed, int size, Terrain terrain, Climate climate, int ocean) {
        // Same defaults as the eight-argument constructor, except generation TALL and structures
        // on.
        return new PlanetSettings(seed, size, size, terrain, climate, ocean, true, true,
                TALL, continentsFor(size, size), terrain.rivers, BiomeSize.NORMAL);
    }

    /** How many landmasses a world of that size breaks into, so small worlds are not empty. */
    public static int continentsFor(int sizeX, int sizeZ) {
        // Only the narrower side counts. A 100 by 300 world has a span of 100 and gets 3; spans of
        // 128 or more get 5, 16 gets 2, and 15 gets 1.
        int span = Math.min(sizeX, sizeZ);
        return span >= 128 ? 5 : span >= 48 ? 3 : span >= 16 ? 2 : 1;
    }

    /**
     * Any long is accepted as a seed; no check applies to it.
     */
    public PlanetSettings withSeed(long newSeed) {
        return new PlanetSettings(newSeed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents, rivers, biomes);
    }

    public PlanetSettings withSize(int newSizeX, int newSizeZ) {
        // The continent count is kept as it is, not recomputed by continentsFor for the new size.
        return new PlanetSettings(seed, newSizeX, newSizeZ, terrain, climate, ocean, caves, structures, generation, continents, rivers, biomes);
    }

    public PlanetSettings withTerrain(Terrain value) {
        return new PlanetSettings(seed, sizeX, sizeZ, value, climate, ocean, caves, structures, generation, continents, rivers, biomes);
    }

    public PlanetSettings withClimate(Climate value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, value, ocean, caves, structures, generation, continents, rivers, biomes);
    }

    public PlanetSettings withOcean(int value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, value, caves, structures, generation, continents, rivers, biomes);
    }

    public PlanetSettings withCaves(boolean on) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, on, structures, generation, continents, rivers, biomes);
    }

    public PlanetSettings withStructures(boolean on) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, on, generation, continents, rivers, biomes);
    }

    public PlanetSettings withContinents(int count) {
        // A count outside 1 to MAX_CONTINENTS throws from the compact constructor.
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, count, rivers, biomes);
    }

    public PlanetSettings withRivers(boolean on) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents, on, biomes);
    }

    public PlanetSettings withBiomes(BiomeSize value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, generation, continents, rivers, value);
    }

    /**
     * The same settings stepped forward to the current generation; only legacy
     * settings are changed.
     */
    public PlanetSettings current() {
        // Generation 1 becomes 2, while generations 2 and 3 come back as this same instance.
        return isLegacy() ? withGeneration(CURRENT) : this;
    }

    public PlanetSettings withGeneration(int value) {
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures, value, continents, rivers, biomes);
    }

    /** The same settings held to the legacy generation, with the terrain's rivers and normal biome size. */
    public PlanetSettings legacy() {
        // Rivers and biome size are reset, but the continent count is kept.
        return new PlanetSettings(seed, sizeX, sizeZ, terrain, climate, ocean, caves, structures,
                LEGACY, continents, terrain.rivers, BiomeSize.NORMAL);
    }

    public boolean isLegacy() {
        return generation == LEGACY;
    }

    public boolean isTall() {
        return generation == TALL;
    }

    public int blocksX() {
        // Sixteen blocks per chunk, so a sizeX of 64 gives 1024 blocks.
        return sizeX * 16;
    }

    public int blocksZ() {
        return sizeZ * 16;
    }

    public enum Terrain {
        /**
         * Constructor order is land, hills, mountains, depth, continentScale and rivers. Only
         * ISLANDS changes continentScale from 1.0, and only FLAT turns rivers off.
         */
        FLAT(2, 0, 0, 6, 1.0, false),
        PLAINS(10, 6, 0, 20, 1.0, true),
        HILLS(18, 16, 35, 26, 1.0, true),
        MOUNTAINS(24, 20, 115, 30, 1.0, true),
        ISLANDS(14, 10, 25, 30, 0.2, true);

        /**
         * Encodes the lowercase constant name, which matches id(), and decodes it
         * case-insensitively.
         */
        public static final Codec<Terrain> CODEC = Names.codec(Terrain.class, "terrain");

        public final double land;
        public final double hills;
        public final double mountains;
        public final double depth;
        public final double continentScale;
        public final boolean rivers;

        Terrain(double land, double hills, double mountains, double depth, double continentScale, boolean rivers) {
            this.land = land;
            this.hills = hills;
            this.mountains = mountains;
            this.depth = depth;
            this.continentScale = continentScale;
            this.rivers = rivers;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Climate {
        /**
         * NaN compares false with every number, so callers must test bands() before using
         * temperature.
         */
        PLANET(Double.NaN),
        FROZEN(-0.85),
        COLD(-0.45),
        TEMPERATE(0.1),
        WARM(0.5),
        HOT(0.85);

        public static final Codec<Climate> CODEC = Names.codec(Climate.class, "climate");

        /** NaN on the banded [PLANET] climate. */
        public final double temperature;

        Climate(double temperature) {
            this.temperature = temperature;
        }

        /**
         * True only for PLANET, the one constant whose temperature is NaN.
         */
        public boolean bands() {
            return this == PLANET;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum BiomeSize {
        SMALL(0.6),
        NORMAL(1.0),
        LARGE(1.7),
        HUGE(2.8);

        public static final Codec<BiomeSize> CODEC = Names.codec(BiomeSize.class, "biome size");

        /**
         * Only NORMAL has a scale of 1.0; the others are listed from smallest to largest scale.
         */
        public final double scale;

        BiomeSize(double scale) {
            this.scale = scale;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Case-insensitive lookup of an enum constant by name. */
    public static <E extends Enum<E>> Optional<E> parse(Class<E> type, String name) {
        // Returns empty when nothing matches. A null name also gives empty, because
        // equalsIgnoreCase returns false for null.
        return Names.parse(type, name);
    }

    static final class Names {
        private Names() {
        }

        static <E extends Enum<E>> Optional<E> parse(Class<E> type, String name) {
            // Scans the constants in declaration order and returns the first case-insensitive
            // match.
            for (E value : type.getEnumConstants()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return Optional.of(value);
                }
            }
            return Optional.empty();
        }

        static <E extends Enum<E>> Codec<E> codec(Class<E> type, String what) {
            // Unknown names fail as a DataResult error such as "unknown terrain: dunes" instead of
            // throwing. Encoding writes the lowercase name, which this decoder reads back.
            return Codec.STRING.comapFlatMap(
                    name -> parse(type, name)
                            .<DataResult<E>>map(DataResult::success)
                            .orElseGet(() -> DataResult.error(() -> "unknown " + what + ": " + name)),
                    value -> value.name().toLowerCase(Locale.ROOT));
        }
    }
}
