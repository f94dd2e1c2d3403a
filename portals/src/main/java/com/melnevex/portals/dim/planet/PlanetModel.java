package com.melnevex.portals.dim.planet;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Turns a seed into a planet: a terrain sampler plus, after it has seen the terrain,
 * climate and biomes. Pure maths over seeded, periodic fields (see
 * {@link PeriodicNoise}): it touches no part of Minecraft and only depends on a handful
 * of raw block counts, so it can sample isolated columns with no neighbouring chunk
 * generated, and wraps across the longitude seam without there being a seam.
 *
 * A Continent World delegates to {@link ContinentModel}, a Tall World (generation 3)
 * to {@link TallRelief}, and a legacy world uses the ridged-noise surface below with
 * its sea line from {@link #computeLandLine}.
 */
public final class PlanetModel {

    private final PlanetSettings settings;
    private final int wx;
    private final int wz;

    private final PeriodicField continents;
    private final PeriodicField hills;
    private final PeriodicField ridges;
    private final PeriodicField ridgeMask;
    private final PeriodicField rivers;
    private final PeriodicField warmth;
    private final PeriodicField wetness;
    private final PeriodicField variety;
    /** 3-D: big sealed chambers. */
    private final PeriodicField cheese;
    /** 3-D: two of these crossing near zero is a tunnel — the classic "spaghetti" worm. */
    private final PeriodicField tunnelA;
    private final PeriodicField tunnelB;

    /** Land where {@code continents >= landLine}, ocean below. Calibrated on sea share. */
    private final double landLine;
    /**
     * Per-block hash noise: no two columns correlate, but it is seeded and
     * seam-free like every other field here.
     */
    private final PeriodicNoise columnRandom;
    /** Non-null on a Continent World: neither legacy nor tall. */
    private final @Nullable ContinentModel shape;
    /**
     * Non-null on a Tall World (generation 3). Mutually exclusive with {@link #shape}.
     */
    private final @Nullable TallRelief relief;

    /** Named continents on a Continent or Tall World; empty otherwise. */
    private final List<Continent> named;

    /** Computed lazily, once. */
    private volatile int[] arrival;

    /** How deep below the surface the surface biome shows before the cave biome takes over. */
    public static final int CAVE_BIOME_DEPTH = 16;
    /** The deep dark applies only below this. */
    public static final int DEEP_DARK_TOP = -16;

    public static final int SEA_LEVEL = 63;
    /** The floor of a non-tall world. */
    public static final int MIN_Y = -64;
    /** The vertical span of a non-tall world. */
    public static final int HEIGHT = 384;

    /** The absolute floor of a Tall World's own layout. */
    public static final int TALL_MIN_Y = -1536;

    /** The vertical span of a Tall World's own layout. */
    public static final int TALL_HEIGHT = 3072;
    /** The lava level in caves. */
    public static final int LAVA_LEVEL = -54;

    // Thresholds on temperature, which runs roughly from -1 (polar) to 1 (equatorial).
    static final double FROZEN = -0.55;
    static final double COLD = -0.15;
    static final double TEMPERATE = 0.35;
    static final double WARM = 0.65;

    public PlanetModel(PlanetSettings settings) {
        this.settings = settings;
        this.wx = settings.blocksX();
        this.wz = settings.blocksZ();
        long seed = settings.seed();

        double continentPeriodX = Math.max(48, 1536 * settings.terrain().continentScale);
        this.continents = new PeriodicField(salt(seed, 1), wx, wz, continentPeriodX, 5, 0.5);
        this.hills = new PeriodicField(salt(seed, 2), wx, wz, 160, 4, 0.5);
        this.ridges = new PeriodicField(salt(seed, 3), wx, wz, 384, 4, 0.45);
        this.ridgeMask = new PeriodicField(salt(seed, 4), wx, wz, 768, 2, 0.5);
        this.rivers = new PeriodicField(salt(seed, 5), wx, wz, 900, 3, 0.4);
        this.warmth = new PeriodicField(salt(seed, 6), wx, wz, 600, 3, 0.5);
        this.wetness = new PeriodicField(salt(seed, 7), wx, wz, 700, 3, 0.5);
        this.variety = new PeriodicField(salt(seed, 8), wx, wz, 240, 2, 0.5);
        this.cheese = new PeriodicField(salt(seed, 9), wx, wz, 64, 2, 0.5);
        this.tunnelA = new PeriodicField(salt(seed, 10), wx, wz, 96, 2, 0.5);
        this.tunnelB = new PeriodicField(salt(seed, 11), wx, wz, 96, 2, 0.5);
        this.columnRandom = new PeriodicNoise(salt(seed, 12));
        this.relief = settings.isTall() ? new TallRelief(settings) : null;
        // Tall wins over Continent: a tall setting never builds a ContinentModel, so shape and
        // relief are never both set.
        this.shape = !settings.isLegacy() && relief == null ? new ContinentModel(settings) : null;
        // The land line is only calibrated for a legacy world; the other two generations never
        // read it, so NaN there makes any stray use obvious instead of silently plausible.
        this.landLine = (shape == null && relief == null) ? computeLandLine() : Double.NaN;
        this.named = relief != null ? relief.continents()
                : shape == null ? List.of()
                : shape.continents().stream()
                .map(c -> new Continent(c.index(), c.name(), (int) c.x(), (int) c.z()))
                .toList();
    }

    /** The pipeline's intermediate fields; null unless this is a Tall World. */
    public @Nullable TectonicModel tectonics() {
        return relief == null ? null : relief.tectonics();
    }

    public PlanetSettings settings() {
        return settings;
    }

    // ---- the vertical extent, per generation ------------------------------

    /** Whether this world is a Tall World. */
    public boolean isTall() {
        return relief != null;
    }

    /**
     * The hydrology at a column; outside a Tall World it is derived from the
     * column's water and height.
     */
    public HydrologySample hydrology(int x, int z) {
        if (relief != null) {
            return relief.hydrology(x, z);
        }
        Column column = column(x, z);
        // Water columns report sea level as the water surface; dry columns report the block just
        // above the ground, so the level is never below the surface it stands on.
        int level = column.water() ? SEA_LEVEL : column.height() + 1;
        return new HydrologySample(column.water() ? 3 : 0, level, column.height(),
                0, 0, 0, column.water() ? level + 2 : level);
    }

    /**
     * The pipeline behind a Tall World's columns. Null otherwise.
     */
    @Nullable TallRelief relief() {
        return relief;
    }

    /** The lowest block of this world: the layout's on a Tall World. */
    public int minY() {
        return relief != null ? settings.layout().minY() : MIN_Y;
    }

    /** The vertical span of this world: the layout's on a Tall World. */
    public int height() {
        return relief != null ? settings.layout().height() : HEIGHT;
    }

    // ---- continents ------------------------------------------------------

    /** A named continent and its position. */
    public record Continent(int index, String name, int x, int z) {
    }

    /** The world's named continents: empty on a legacy world. */
    public List<Continent> continents() {
        return named;
    }

    private static long salt(long seed, int field) {
        // Each field gets its own seed by offsetting the world seed by a large odd multiple of its
        // number before mixing, so fields 1 to 12 never share a seed and their noise does not
        // correlate.
        return PeriodicNoise.mix(seed + field * -7046029254386353131L);
    }

    /** Sea and land from any seed: pick the line that leaves the configured share of sea. */
    private double computeLandLine() {
        // Sample at most a 96 by 96 grid of cell centres across the whole map, so the line costs
        // at most 9,216 field reads whatever the world size; on a map narrower than 96 blocks each
        // block column is sampled once.
        int samplesX = Math.min(wx, 96);
        int samplesZ = Math.min(wz, 96);
        double[] values = new double[samplesX * samplesZ];
        int i = 0;
        for (int sx = 0; sx < samplesX; sx++) {
            for (int sz = 0; sz < samplesZ; sz++) {
                values[i++] = continents.at((sx + 0.5) * wx / samplesX, (sz + 0.5) * wz / samplesZ);
            }
        }
        Arrays.sort(values);
        // With no sea asked for, the line sits just under the lowest sample so every sampled
        // column counts as land; unsampled columns could still dip below it.
        if (settings.ocean() == 0) {
            return values[0] - 0.05;
        }
        // The sea share picks a rank in the sorted samples: with 9,216 samples and 30% ocean the
        // line is the 2,764th smallest value. The min keeps a share of 100 inside the array.
        int index = Math.min(values.length - 1, (int) Math.floor(values.length * settings.ocean() / 100.0));
        return values[index];
    }

    // ---- a column --------------------------------------------------------

    /** Everything there is to know about the block line at one column. */
    public record Column(int height, PlanetBiome biome, double temperature, double humidity,
                         boolean water, int continent,
                         @Nullable PlanetBiome cave, boolean deepDark) {

        /** The shape every broad-surface column has: no continent, no caves. */
        public Column(int height, PlanetBiome biome, double temperature, double humidity, boolean water) {
            this(height, biome, temperature, humidity, water, -1, null, false);
        }

        /** The biome a block at this height breathes: the surface one unless below it. */
        public PlanetBiome biomeAt(int y) {
            if (y > height - CAVE_BIOME_DEPTH) {
                return biome;
            }
            if (deepDark && y < DEEP_DARK_TOP) {
                return PlanetBiome.DEEP_DARK;
            }
            return cave != null ? cave : biome;
        }
    }

    public Column column(int x, int z) {
        if (relief != null) {
            return relief.column(x, z).asColumn();
        }
        if (shape != null) {
            return shape.column(x, z);
        }
        PlanetSettings.Terrain terrain = settings.terrain();

        // How far above or below the shoreline this column sits, in noise units.
        double d = continents.at(x, z) - landLine;
        double hillNoise = hills.at(x, z);

        boolean land = d >= 0;
        double h;
        if (land) {
            // Coast ramps from 0 at the shoreline to 1 when d reaches 1/6, so hills and mountains
            // fade to nothing at the water's edge instead of rising as cliffs.
            double coast = clamp(d * 6.0, 0, 1);
            double inland = smooth(clamp(d / 0.5, 0, 1));
            // Sharpen the ridge crest and put the mountains only where the terrain
            // masks up: a seeded handful of ranges rather than the whole middle wallpapered.
            double ridge = 1.0 - Math.abs(ridges.at(x, z) * 1.6);
            // Crests below zero are dropped and the rest cubed, which narrows ridges: a crest
            // value of 0.5 keeps only 0.125.
            ridge = ridge <= 0 ? 0 : ridge * ridge * ridge;
            // The mask is zero once the field falls below -0.10 and full above 0.30, so only part
            // of the land carries mountains.
            double mask = clamp((ridgeMask.at(x, z) + 0.10) * 2.5, 0, 1);

            h = SEA_LEVEL + 1
                    + terrain.land * inland
                    + terrain.hills * hillNoise * 1.6 * coast
                    + terrain.mountains * ridge * mask * coast;

            // Rivers carve down towards sea level where the river field is near zero.
            if (terrain.rivers) {
                double r = Math.abs(rivers.at(x, z));
                double bank = 0.07;
                // Rivers only carve below 80 blocks above sea, so high mountains are never cut
                // through. With k squared the pull is strongest at the river's centre: at r = 0
                // the height becomes exactly three below sea level.
                if (r < bank && h < SEA_LEVEL + 80) {
                    double k = 1 - r / bank;
                    h += (SEA_LEVEL - 3 - h) * k * k;
                }
            }
        } else {
            // The further offshore, the deeper, and the seabed is gentle rather than
            // the land's crumpled look.
            double deep = Math.sqrt(clamp(-d / 0.45, 0, 1));
            h = SEA_LEVEL - 1 - terrain.depth * deep + hillNoise * 3 * deep;
        }

        // The height is kept eight blocks above the floor and 24 below the build top, so the
        // bedrock floor and the space above the surface always stay inside the world.
        int height = (int) Math.floor(clamp(h, MIN_Y + 8, MIN_Y + HEIGHT - 24));

        double lat = latitude(z);
        // With bands the cosine runs from -1 at the poles to 1 at the equator; without them every
        // latitude uses the configured temperature.
        double base = settings.climate().bands() ? Math.cos(2 * Math.PI * (lat - 0.5)) : settings.climate().temperature;
        // Altitude cools.
        double temperature = base + 0.20 * warmth.at(x, z)
                - Math.max(0, height - SEA_LEVEL - 20) / 110.0;

        double humidity = clamp(wetness.at(x, z) * 1.5
                        + (settings.climate().bands() ? 0.3 * Math.cos(3 * 2 * Math.PI * (lat - 0.5)) : 0),
                -1, 1);

        boolean water = height < SEA_LEVEL;
        PlanetBiome biome = water
                ? (land ? inlandWater(temperature) : sea(temperature, height))
                : landBiome(x, z, height, d, temperature, humidity);
        return new Column(height, biome, temperature, humidity, water);
    }

    // ---- the tall world's columns -----------------------------------------

    /**
     * The column of a Tall World. Only those worlds keep one; asking any other
     * is a bug.
     */
    public TallColumn tallColumn(int x, int z) {
        if (relief == null) {
            throw new IllegalStateException("only a Tall World (generation 3) has tall columns");
        }
        return relief.column(x, z);
    }

    /**
     * The biome at a block: the strata on a Tall World, the column's layered
     * answer everywhere else.
     */
    public PlanetBiome biomeAt(int x, int y, int z) {
        if (relief != null) {
            return TallBiomes.at(relief.column(x, z), y);
        }
        return column(x, z).biomeAt(y);
    }

    /** 0 at the north pole, 0.5 at the equator, 1 at the south pole. */
    public double latitude(int z) {
        // floorMod keeps the latitude in [0, 1) for any z, negative or beyond the map, matching
        // the wrap of the periodic fields.
        return (double) Math.floorMod(z, wz) / wz;
    }

    private static PlanetBiome inlandWater(double t) {
        return t < FROZEN + 0.10 ? PlanetBiome.FROZEN_RIVER : PlanetBiome.RIVER;
    }

    private static PlanetBiome sea(double t, int height) {
        boolean deep = height < SEA_LEVEL - 16;
        if (t < FROZEN) return deep ? PlanetBiome.DEEP_FROZEN_OCEAN : PlanetBiome.FROZEN_OCEAN;
        if (t < COLD) return deep ? PlanetBiome.DEEP_COLD_OCEAN : PlanetBiome.COLD_OCEAN;
        if (t < TEMPERATE) return deep ? PlanetBiome.DEEP_OCEAN : PlanetBiome.OCEAN;
        if (t < WARM) return deep ? PlanetBiome.DEEP_LUKEWARM_OCEAN : PlanetBiome.LUKEWARM_OCEAN;
        return deep ? PlanetBiome.DEEP_LUKEWARM_OCEAN : PlanetBiome.WARM_OCEAN;
    }

    private PlanetBiome landBiome(int x, int z, int height, double d, double t, double h) {
        // Variety picks between neighbouring biomes of the same climate.
        double v = variety.at(x, z) * 1.6;
        int alt = height - SEA_LEVEL;
        boolean cold = t < FROZEN;
        boolean cool = t < COLD;
        boolean temperate = t < TEMPERATE;
        boolean warmBand = t < WARM;

        // A narrow strip just past the shoreline, no more than three blocks above the sea, becomes
        // shore, before any climate test.
        if (d < 0.035 && alt <= 3) {
            if (t < FROZEN + 0.10) return PlanetBiome.SNOWY_BEACH;
            if (t > WARM && h < -0.2) return PlanetBiome.DESERT;
            return settings.terrain() == PlanetSettings.Terrain.MOUNTAINS && v > 0.5
                    ? PlanetBiome.STONY_SHORE : PlanetBiome.BEACH;
        }
        if (alt > 95) {
            if (t < -0.1) return PlanetBiome.FROZEN_PEAKS;
            return t < TEMPERATE + 0.10 ? PlanetBiome.JAGGED_PEAKS : PlanetBiome.STONY_PEAKS;
        }
        if (alt > 60) {
            if (t < -0.25) return PlanetBiome.SNOWY_SLOPES;
            if (t < 0.1) return PlanetBiome.GROVE;
            if (t < 0.5) return PlanetBiome.WINDSWEPT_HILLS;
            return h < -0.25 ? PlanetBiome.WOODED_BADLANDS : PlanetBiome.WINDSWEPT_SAVANNA;
        }

        if (cold) {
            if (v > 0.55 && h > 0.0) return PlanetBiome.ICE_SPIKES;
            return h > 0.05 ? PlanetBiome.SNOWY_TAIGA : PlanetBiome.SNOWY_PLAINS;
        }
        if (cool) {
            if (h > 0.35) return v > 0.0 ? PlanetBiome.OLD_GROWTH_SPRUCE_TAIGA : PlanetBiome.OLD_GROWTH_PINE_TAIGA;
            return h > -0.25 ? PlanetBiome.TAIGA : PlanetBiome.PLAINS;
        }
        if (temperate) {
            if (h > 0.5) return alt <= 4 ? PlanetBiome.SWAMP : PlanetBiome.DARK_FOREST;
            if (h > 0.2) return v > 0.45 ? PlanetBiome.BIRCH_FOREST : (v < -0.5 ? PlanetBiome.FLOWER_FOREST : PlanetBiome.FOREST);
            if (h > -0.15 && alt > 30) return v > 0.3 ? PlanetBiome.CHERRY_GROVE : PlanetBiome.MEADOW;
            return v > 0.6 ? PlanetBiome.SUNFLOWER_PLAINS : PlanetBiome.PLAINS;
        }
        if (warmBand) {
            if (h > 0.35) return PlanetBiome.SPARSE_JUNGLE;
            if (h > -0.05) return v > 0.2 ? PlanetBiome.FOREST : PlanetBiome.PLAINS;
            return alt > 25 ? PlanetBiome.SAVANNA_PLATEAU : PlanetBiome.SAVANNA;
        }
        if (h > 0.4) return alt <= 3 ? PlanetBiome.MANGROVE_SWAMP : (v > 0.45 ? PlanetBiome.BAMBOO_JUNGLE : PlanetBiome.JUNGLE);
        if (h > 0.05) return PlanetBiome.SPARSE_JUNGLE;
        if (h > -0.3) return PlanetBiome.SAVANNA;
        if (alt > 22) return v > 0.0 ? PlanetBiome.WOODED_BADLANDS : PlanetBiome.BADLANDS;
        return PlanetBiome.DESERT;
    }

    // ---- underground -----------------------------------------------------

    /** True where a sample three-dimensionally is a cave, given the surface above. */
    public boolean cave(int x, int y, int z, int surface) {
        // Caves stop six blocks under the surface and five above the floor, so they never break
        // the ground or reach the bottom layers.
        if (!settings.caves() || y > surface - 6 || y < MIN_Y + 5) {
            return false;
        }
        double depth = clamp((surface - y) / 60.0, 0, 1);

        // Big chambers thin out up towards the surface so the crust is not a sponge.
        double chamber = cheese.at3(x, y * 1.8, z);
        // Chambers need a higher noise value near the surface: the threshold is 0.42 at the
        // surface and 0.32 sixty blocks down or deeper.
        if (chamber > 0.42 - 0.10 * depth) {
            return true;
        }

        // Two crossing sheet surfaces cross in tubes.
        double width = 0.035 + 0.020 * depth;
        return Math.abs(tunnelA.at3(x, y * 1.3, z)) < width
                && Math.abs(tunnelB.at3(x, y * 1.3, z)) < width;
    }

    /** Deterministic per-block randomness in [0, 1). */
    public double random(int x, int y, int z) {
        long hash = columnRandom.hash(Math.floorMod(x, wx), Math.floorMod(z, wz), y);
        // The top 53 bits of the hash are scaled by 2^-53, which fills a double's mantissa exactly
        // and keeps the result below 1.
        return (hash >>> 11) * 1.1102230246251565e-16; // 53 bits into a double
    }

    // ---- spawning --------------------------------------------------------

    /**
     * Where you arrive: dry land not too far above sea level, preferably neither
     * frozen nor hot. Computed once; each caller gets a copy.
     */
    public int[] arrival() {
        int[] known = arrival;
        // A race may compute the arrival twice; findArrival is deterministic, so both writers
        // store equal arrays and either is fine. The clone keeps callers from changing the shared
        // one.
        if (known == null) {
            arrival = known = findArrival();
        }
        return known.clone();
    }

    private int[] findArrival() {
        if (relief != null) {
            return relief.findArrival();
        }
        if (shape != null) {
            return shape.findArrival();
        }
        // Search outward in rings from the middle of the map (a mid-latitude when
        // the climate has bands).
        int cx = wx / 2;
        int cz = settings.climate().bands() ? wz / 4 : wz / 2;
        // Sampling every step blocks keeps the ring search at about 64 rings across the smaller
        // side, whatever the map size.
        int step = Math.max(1, Math.min(wx, wz) / 64);
        int reach = Math.max(wx, wz) / 2;

        int[] fallback = null; // the first dry place seen
        for (int r = 0; r <= reach; r += step) {
            for (int dx = -r; dx <= r; dx += step) {
                for (int dz = -r; dz <= r; dz += step) {
                    // The loops visit the whole square; only cells on its edge are tested, so each
                    // ring is examined once in order from the centre out.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue; // scan only the ring, not everything inside it
                    }
                    int x = Math.floorMod(cx + dx, wx);
                    int z = Math.floorMod(cz + dz, wz);
                    Column c = column(x, z);
                    if (c.water() || c.height() > SEA_LEVEL + 45) {
                        continue;
                    }
                    // A mild-climate place ends the search at once; the first dry but frozen or
                    // hot place is kept only as a fallback.
                    if (c.temperature() > FROZEN && c.temperature() < WARM) {
                        return new int[]{x, c.height() + 1, z};
                    }
                    if (fallback == null) {
                        fallback = new int[]{x, c.height() + 1, z};
                    }
                }
            }
        }
        if (fallback != null) {
            return fallback;
        }

        Column middle = column(cx, cz);
        // With no dry land in range, arrival is at the map centre, at least one block above sea
        // level.
        return new int[]{cx, Math.max(middle.height(), SEA_LEVEL) + 1, cz};
    }

    // ---- the flat map ----------------------------------------------------

    /**
     * A square image of the whole surface, coloured by biome with a touch of
     * shading so coasts and ridges read. RGB.
     */
    public int[] map(int px) {
        int[] out = new int[px * px];
        double sx = (double) wx / px;
        double sz = (double) wz / px;
        // The east neighbour for slope shading is about one pixel's width away, and never the same
        // column.
        int step = Math.max(1, (int) Math.round(sx));
        for (int j = 0; j < px; j++) {
            for (int i = 0; i < px; i++) {
                int x = (int) ((i + 0.5) * sx);
                int z = (int) ((j + 0.5) * sz);
                Column c = column(x, z);

                double shade;
                if (c.water()) {
                    // Deeper water is darkened up to 35%, reached 32 blocks or more below sea
                    // level.
                    shade = 1.0 - clamp((SEA_LEVEL - c.height()) / 90.0, 0, 0.35);
                } else {
                    // Quick slope shading against the column one step east.
                    double slope = (c.height() - column(x + step, z).height()) * 0.05;
                    shade = (1.0 + clamp(slope, -0.3, 0.3))
                            * (0.88 + 0.12 * clamp((c.height() - SEA_LEVEL) / 60.0, 0, 1));
                }
                out[j * px + i] = scale(c.biome().mapColor, shade);
            }
        }
        return out;
    }

    private static int scale(int rgb, double k) {
        int r = (int) clamp(((rgb >> 16) & 0xFF) * k, 0, 255);
        int g = (int) clamp(((rgb >> 8) & 0xFF) * k, 0, 255);
        int b = (int) clamp((rgb & 0xFF) * k, 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }
}
