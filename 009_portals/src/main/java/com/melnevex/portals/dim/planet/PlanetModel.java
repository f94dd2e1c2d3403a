package com.melnevex.portals.dim.planet;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

public final class PlanetModel {

    public static final int SEA_LEVEL = 63;
    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;
    public static final int LAVA_LEVEL = -54;
    /** How many blocks below the surface a column keeps its surface biome. */
    public static final int CAVE_BIOME_DEPTH = 16;
    /** Below this y a Deep Dark column reports the Deep Dark. */
    public static final int DEEP_DARK_TOP = -16;
    public static final int TALL_MIN_Y = -1536;
    public static final int TALL_HEIGHT = 3072;

    /** Temperature thresholds, ordered cold -> hot. */
    static final double FROZEN = -0.55, COLD = -0.15, TEMPERATE = 0.35, WARM = 0.65;

    /** What a column is made of. */
    public record Column(int height, PlanetBiome biome, double temperature, double humidity, boolean water, int continent,
                         @Nullable PlanetBiome cave, boolean deepDark) {

        /** A column with no continent, no cave biome and no Deep Dark. */
        public Column(int height, PlanetBiome biome, double temperature, double humidity, boolean water) {
            // -1 marks that the column belongs to no continent.
            this(height, biome, temperature, humidity, water, -1, null, false);
        }

        /**
         * The surface biome near the top of the column, the Deep Dark below {@link PlanetModel#DEEP_DARK_TOP}
         * when the column has it, otherwise the cave biome (or the surface biome if there is none).
         */
        public PlanetBiome biomeAt(int y) {
            // The surface biome holds for the top CAVE_BIOME_DEPTH blocks of the column; with
            // height 80 that is every y above 64.
            if (y > height - PlanetModel.CAVE_BIOME_DEPTH) return biome;
            if (deepDark && y < PlanetModel.DEEP_DARK_TOP) return PlanetBiome.DEEP_DARK;
            return cave != null ? cave : biome;
        }
    }

    /** A named land mass, at a block coordinate. */
    public record Continent(int index, String name, int x, int z) {}

    private final PlanetSettings settings;
    private final int wx, wz;

    private final PeriodicField continents, hills, ridges, ridgeMask, rivers;
    private final PeriodicField warmth, wetness, variety;
    private final PeriodicField cheese, tunnelA, tunnelB;
    private final double landLine;
    private final PeriodicNoise columnRandom;
    /** The continent model, or null for legacy and tall worlds. */
    private final @Nullable ContinentModel shape;
    /** Non-null for a tall world. */
    private final @Nullable TallRelief relief;
    private final List<Continent> named;

    /** Computed the first time somebody asks. */
    private volatile int[] arrival;

    public PlanetModel(PlanetSettings settings) {
        this.settings = settings;
        this.wx = settings.blocksX();
        this.wz = settings.blocksZ();
        long seed = settings.seed();

        double cont = Math.max(48.0, 1536.0 * settings.terrain().continentScale);
        this.continents = new PeriodicField(salt(seed, 1), wx, wz, cont, 5, 0.5);
        this.hills      = new PeriodicField(salt(seed, 2), wx, wz, 160.0, 4, 0.5);
        this.ridges     = new PeriodicField(salt(seed, 3), wx, wz, 384.0, 4, 0.45);
        this.ridgeMask  = new PeriodicField(salt(seed, 4), wx, wz, 768.0, 2, 0.5);
        this.rivers     = new PeriodicField(salt(seed, 5), wx, wz, 900.0, 3, 0.4);

        this.warmth  = new PeriodicField(salt(seed, 6), wx, wz, 600.0, 3, 0.5);
        this.wetness = new PeriodicField(salt(seed, 7), wx, wz, 700.0, 3, 0.5);
        this.variety = new PeriodicField(salt(seed, 8), wx, wz, 240.0, 2, 0.5);

        this.cheese  = new PeriodicField(salt(seed, 9),  wx, wz, 64.0, 2, 0.5);
        this.tunnelA = new PeriodicField(salt(seed, 10), wx, wz, 96.0, 2, 0.5);
        this.tunnelB = new PeriodicField(salt(seed, 11), wx, wz, 96.0, 2, 0.5);

        this.columnRandom = new PeriodicNoise(salt(seed, 12));

        this.relief = settings.isTall() ? new TallRelief(settings) : null;
        this.shape = !settings.isLegacy() && relief == null ? new ContinentModel(settings) : null;
        // Only the legacy model splits land from sea with the land line.
        this.landLine = shape == null && relief == null ? computeLandLine() : Double.NaN;
        this.named = relief != null ? relief.continents()
                : shape == null ? List.of()
                : shape.continents().stream()
                       .map(c -> new Continent(c.index(), c.name(), (int) c.x(), (int) c.z()))
                       .toList();
    }

    public PlanetSettings settings() { return settings; }

    public boolean isTall() { return relief != null; }

    /** The relief behind a tall column. Null outside a generation-3 world. */
    @Nullable TallRelief relief() { return relief; }

    public int minY() { return relief != null ? TALL_MIN_Y : MIN_Y; }

    public int height() { return relief != null ? TALL_HEIGHT : HEIGHT; }

    /** Named land masses; empty for a legacy world. */
    public List<Continent> continents() { return named; }

    private static long salt(long seed, int field) {
        // Each field gets a seed shifted by a multiple of a fixed odd constant, then mixed, so
        // fields built from one world seed differ from each other.
        return PeriodicNoise.mix(seed + field * 0x9E3779B97F4A7C15L);
    }

    // ---------------------------------------------------------------------
    // Terrain
    // ---------------------------------------------------------------------

    /** The continent-field value at sea level for this world's ocean fraction. */
    private double computeLandLine() {
        // At most 96 samples per axis keeps the estimate cheap; a world narrower than 96 blocks
        // samples each block once.
        int stepsX = Math.min(wx, 96), stepsZ = Math.min(wz, 96);
        double[] samples = new double[stepsX * stepsZ];
        int i = 0;
        for (int sx = 0; sx < stepsX; sx++)
            for (int sz = 0; sz < stepsZ; sz++)
                samples[i++] = continents.at((sx + 0.5) * wx / stepsX, (sz + 0.5) * wz / stepsZ);
        Arrays.sort(samples);

        // With no ocean wanted, the line sits just under the smallest sample, so every sampled
        // column has c >= 0 and is land.
        if (settings.ocean() == 0) return samples[0] - 0.05;
        // Index into the sorted samples: with a 96x96 grid (9216 samples) and ocean 30, landCount
        // is 2764, so about 30% of samples fall below the line and become sea.
        int landCount = (int) Math.floor(samples.length * settings.ocean() / 100.0);
        // Clamped so an ocean of 100 cannot index one past the end of the array.
        return samples[Math.min(samples.length - 1, landCount)];
    }

    public Column column(int x, int z) {
        if (relief != null) return relief.column(x, z).asColumn();
        if (shape != null) return shape.column(x, z);
        PlanetSettings.Terrain terrain = settings.terrain();

        double c = continents.at(x, z) - landLine;
        double hill = hills.at(x, z);
        double h;

        if (c >= 0) {
            // Coasts shelve slowly; only inland can anything be tall.
            double shore = clamp(c * 6.0, 0.0, 1.0);
            double inland = smooth(clamp(c / 0.5, 0.0, 1.0));

            // Ridge lines are the sharp fold of the noise; the cube keeps them thin.
            double ridge = 1.0 - Math.abs(ridges.at(x, z) * 1.6);
            // Negative values mean off the ridge; cubing a value in [0,1] sharpens the peak, e.g.
            // 0.5 becomes 0.125.
            ridge = ridge <= 0 ? 0 : ridge * ridge * ridge;
            double mask = clamp((ridgeMask.at(x, z) + 0.1) * 2.5, 0.0, 1.0);

            h = SEA_LEVEL + 1 + terrain.land * inland
                    + terrain.hills * hill * 1.6 * shore
                    + terrain.mountains * ridge * mask * shore;

            if (terrain.rivers) {
                double r = Math.abs(rivers.at(x, z));
                double bank = 0.07;
                // Only lower land is cut by rivers, so high mountains are not carved into deep
                // gorges.
                if (r < bank && h < SEA_LEVEL + 80) {
                    double k = 1.0 - r / bank;
                    // Pulls the height toward three blocks under sea level, strongest at the river
                    // centre (k = 1) and fading to nothing at the bank.
                    h += (SEA_LEVEL - 3 - h) * k * k;
                }
            }
        } else {
            // The square root makes the sea floor drop quickly near the coast and level off
            // farther out.
            double depth = Math.sqrt(clamp(-c / 0.45, 0.0, 1.0));
            h = SEA_LEVEL - 1 - terrain.depth * depth + hill * 3.0 * depth;
        }

        // Keeps the surface at least 8 above the floor and 24 under the build top, so bedrock
        // layers and headroom remain.
        int height = (int) Math.floor(clamp(h, MIN_Y + 8, MIN_Y + HEIGHT - 24));

        // --- climate ----------------------------------------------------
        double lat = latitude(z);
        double base = settings.climate().bands()
                ? Math.cos(2 * Math.PI * (lat - 0.5))
                : settings.climate().temperature;
        // Land more than 20 blocks above sea level cools by 1 per 110 blocks of extra height.
        double temperature = base + 0.2 * warmth.at(x, z) - Math.max(0, height - SEA_LEVEL - 20) / 110.0;

        double humidity = clamp(wetness.at(x, z) * 1.5
                + (settings.climate().bands() ? 0.3 * Math.cos(6 * Math.PI * (lat - 0.5)) : 0.0), -1.0, 1.0);

        boolean water = height < SEA_LEVEL;
        PlanetBiome biome = water
                ? (c >= 0 ? inlandWater(temperature) : sea(temperature, height))
                : landBiome(x, z, height, c, temperature, humidity);

        return new Column(height, biome, temperature, humidity, water);
    }

    /** The column of a generation-3 world. */
    public TallColumn tallColumn(int x, int z) {
        if (relief == null) throw new IllegalStateException("only a Tall World (generation 3) has tall columns");
        return relief.column(x, z);
    }

    /** The biome a block belongs to. */
    public PlanetBiome biomeAt(int x, int y, int z) {
        return relief != null ? TallBiomes.at(relief.column(x, z), y) : column(x, z).biomeAt(y);
    }

    /** Fraction of the way around the planet in z; the equator is at 0.5, the pole at 0 (and 1). */
    public double latitude(int z) {
        // floorMod keeps negative z within [0, 1) so the planet wraps in z.
        return (double) Math.floorMod(z, wz) / wz;
    }

    // ---------------------------------------------------------------------
    // Biomes
    // ---------------------------------------------------------------------

    private static PlanetBiome inlandWater(double t) {
        // The frozen-river cutoff is its own constant, a little colder than FROZEN, so a cold
        // inland lake can stay liquid where the sea would already freeze.
        return t < -0.45000000000000007 ? PlanetBiome.FROZEN_RIVER : PlanetBiome.RIVER;
    }

    private static PlanetBiome sea(double t, int h) {
        boolean deep = h < SEA_LEVEL - 16;
        if (t < FROZEN) return deep ? PlanetBiome.DEEP_FROZEN_OCEAN : PlanetBiome.FROZEN_OCEAN;
        if (t < COLD)   return deep ? PlanetBiome.DEEP_COLD_OCEAN : PlanetBiome.COLD_OCEAN;
        if (t < TEMPERATE) return deep ? PlanetBiome.DEEP_OCEAN : PlanetBiome.OCEAN;
        if (t < WARM)   return deep ? PlanetBiome.DEEP_LUKEWARM_OCEAN : PlanetBiome.LUKEWARM_OCEAN;
        // The hottest deep water reuses the deep lukewarm biome.
        return deep ? PlanetBiome.DEEP_LUKEWARM_OCEAN : PlanetBiome.WARM_OCEAN;
    }

    private PlanetBiome landBiome(int x, int z, int h, double coast, double t, double w) {
        // Small-scale variety decides between biomes that share a climate.
        double v = variety.at(x, z) * 1.6;
        int shore = h - SEA_LEVEL;

        // Only near the land line and within three blocks above sea level does land count as
        // shore.
        if (coast < 0.035 && shore <= 3) {
            if (t < -0.45000000000000007) return PlanetBiome.SNOWY_BEACH;
            if (t > WARM && w < -0.2) return PlanetBiome.DESERT;
            return settings.terrain() == PlanetSettings.Terrain.MOUNTAINS && v > 0.5
                    ? PlanetBiome.STONY_SHORE : PlanetBiome.BEACH;
        }

        if (shore > 95) {
            if (t < -0.1) return PlanetBiome.FROZEN_PEAKS;
            return t < 0.44999999999999996 ? PlanetBiome.JAGGED_PEAKS : PlanetBiome.STONY_PEAKS;
        }
        if (shore > 60) {
            if (t < -0.25) return PlanetBiome.SNOWY_SLOPES;
            if (t < 0.1)   return PlanetBiome.GROVE;
            if (t < 0.5)   return PlanetBiome.WINDSWEPT_HILLS;
            return w < -0.25 ? PlanetBiome.WOODED_BADLANDS : PlanetBiome.WINDSWEPT_SAVANNA;
        }

        if (t < FROZEN) {
            if (v > 0.55 && w > 0.0) return PlanetBiome.ICE_SPIKES;
            return w > 0.05 ? PlanetBiome.SNOWY_TAIGA : PlanetBiome.SNOWY_PLAINS;
        }
        if (t < COLD) {
            if (w > 0.35) return v > 0.0 ? PlanetBiome.OLD_GROWTH_SPRUCE_TAIGA : PlanetBiome.OLD_GROWTH_PINE_TAIGA;
            return w > -0.25 ? PlanetBiome.TAIGA : PlanetBiome.PLAINS;
        }
        if (t < TEMPERATE) {
            if (w > 0.5) return shore <= 4 ? PlanetBiome.SWAMP : PlanetBiome.DARK_FOREST;
            if (w > 0.2) return v > 0.45 ? PlanetBiome.BIRCH_FOREST
                    : v < -0.5 ? PlanetBiome.FLOWER_FOREST : PlanetBiome.FOREST;
            if (w > -0.15 && shore > 30) return v > 0.3 ? PlanetBiome.CHERRY_GROVE : PlanetBiome.MEADOW;
            return v > 0.6 ? PlanetBiome.SUNFLOWER_PLAINS : PlanetBiome.PLAINS;
        }
        if (t < WARM) {
            if (w > 0.35) return PlanetBiome.SPARSE_JUNGLE;
            if (w > -0.05) return v > 0.2 ? PlanetBiome.FOREST : PlanetBiome.PLAINS;
            return shore > 25 ? PlanetBiome.SAVANNA_PLATEAU : PlanetBiome.SAVANNA;
        }
        // Hot.
        if (w > 0.4) {
            if (shore <= 3) return PlanetBiome.MANGROVE_SWAMP;
            return v > 0.45 ? PlanetBiome.BAMBOO_JUNGLE : PlanetBiome.JUNGLE;
        }
        if (w > 0.05) return PlanetBiome.SPARSE_JUNGLE;
        if (w > -0.3) return PlanetBiome.SAVANNA;
        if (shore > 22) return v > 0.0 ? PlanetBiome.WOODED_BADLANDS : PlanetBiome.BADLANDS;
        return PlanetBiome.DESERT;
    }

    // ---------------------------------------------------------------------
    // Caves, noise
    // ---------------------------------------------------------------------

    /** Whether the block is carved out, at least six blocks under the surface and above the bottom layers. */
    public boolean cave(int x, int y, int z, int surface) {
        // No caves in the top six blocks under the surface or in the lowest five layers of the
        // world.
        if (!settings.caves() || y > surface - 6 || y < MIN_Y + 5) return false;

        double depth = clamp((surface - y) / 60.0, 0.0, 1.0);
        // Caverns are bulbous; tunnels are the surface where two zero-crossing fields meet.
        double blob = cheese.at3(x, y * 1.8, z);
        // Deeper blocks lower the threshold, so caverns grow larger with depth down to 60 blocks.
        if (blob > 0.42 - 0.1 * depth) return true;

        double thresh = 0.035 + 0.02 * depth;
        // A tunnel needs both fields near zero at once, which leaves a thin line rather than a
        // sheet.
        return Math.abs(tunnelA.at3(x, y * 1.3, z)) < thresh
                && Math.abs(tunnelB.at3(x, y * 1.3, z)) < thresh;
    }

    /** Per-block deterministic random in [0,1). */
    public double random(int x, int y, int z) {
        // x and z wrap to the world size, so the same block on the other side of the seam gets the
        // same value.
        long hash = columnRandom.hash(Math.floorMod(x, wx), Math.floorMod(z, wz), y);
        // The top 53 bits of the hash scaled by 2^-53 fill a double's mantissa exactly, giving a
        // value in [0, 1).
        return (hash >>> 11) * (1.0 / (1L << 53));
    }

    // ---------------------------------------------------------------------
    // Arrival
    // ---------------------------------------------------------------------

    /** Where to arrive on this planet; computed once, returned as a copy. */
    public int[] arrival() {
        // Read the volatile field once; two threads may both compute the arrival, but findArrival
        // is deterministic so either result is the same.
        int[] cached = arrival;
        if (cached == null) arrival = cached = findArrival();
        // A copy, so a caller changing the array cannot alter the cached arrival.
        return cached.clone();
    }

    private int[] findArrival() {
        if (relief != null) return relief.findArrival();
        if (shape != null) return shape.findArrival();
        int cx = wx / 2;
        // For a banded world, start halfway between the pole and the equator.
        int cz = settings.climate().bands() ? wz / 4 : wz / 2;

        // Stride the search: full-resolution checks on every ring get slow.
        int step = Math.max(1, Math.min(wx, wz) / 64);
        int maxR = Math.max(wx, wz) / 2;

        int[] fallback = null;
        for (int r = 0; r <= maxR; r += step) {
            for (int dx = -r; dx <= r; dx += step)
                for (int dz = -r; dz <= r; dz += step) {
                    // Only the outer ring of the square at radius r is checked; inner points were
                    // already visited at smaller radii.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = Math.floorMod(cx + dx, wx);
                    int z = Math.floorMod(cz + dz, wz);
                    Column c = column(x, z);
                    // Water and high ground (more than 45 above sea level) are never arrival
                    // spots, not even as a fallback.
                    if (c.water() || c.height() > SEA_LEVEL + 45) continue;
                    // Prefer land that is neither frozen nor hot.
                    if (c.temperature() > FROZEN && c.temperature() < WARM) {
                        return new int[]{x, c.height() + 1, z};
                    }
                    // The first dry, low column found, kept in case no column of mild temperature
                    // exists.
                    if (fallback == null) fallback = new int[]{x, c.height() + 1, z};
                }
        }
        if (fallback != null) return fallback;

        // No suitable land found: arrive at the centre, above the water.
        Column c = column(cx, cz);
        // Raised to at least sea level so the arrival is never below the water surface.
        return new int[]{cx, Math.max(c.height(), SEA_LEVEL) + 1, cz};
    }

    // ---------------------------------------------------------------------
    // Map
    // ---------------------------------------------------------------------

    /** The planet as seen from space: one colour per pixel of a {@code px}-square image, hill-shaded. */
    public int[] map(int px) {
        int[] out = new int[px * px];
        double sx = (double) wx / px, sz = (double) wz / px;
        // The neighbour for shading is about one pixel east; at least one block so the slope is
        // never taken against the same column.
        int step = Math.max(1, (int) Math.round(sx));
        for (int j = 0; j < px; j++)
            for (int i = 0; i < px; i++) {
                int x = (int) ((i + 0.5) * sx), z = (int) ((j + 0.5) * sz);
                Column c = column(x, z);

                // Slope towards the east gives relief, depth darkens water.
                double shade;
                if (c.water()) {
                    // Water darkens by at most 35%, reached 31.5 blocks below sea level.
                    shade = 1.0 - clamp((SEA_LEVEL - c.height()) / 90.0, 0.0, 0.35);
                } else {
                    // A column higher than its eastern neighbour shades brighter; the effect is
                    // limited to plus or minus 30%.
                    double slope = (c.height() - column(x + step, z).height()) * 0.05;
                    shade = (1.0 + clamp(slope, -0.3, 0.3)) * (0.88 + 0.12 * clamp((c.height() - SEA_LEVEL) / 60.0, 0.0, 1.0));
                }
                out[j * px + i] = scale(c.biome().mapColor, shade);
            }
        return out;
    }

    private static int scale(int rgb, double k) {
        // Each channel is clamped to 255 because a shade above 1 could push it out of its byte.
        int r = (int) clamp(((rgb >> 16) & 0xFF) * k, 0.0, 255.0);
        int g = (int) clamp(((rgb >> 8) & 0xFF) * k, 0.0, 255.0);
        int b = (int) clamp((rgb & 0xFF) * k, 0.0, 255.0);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * NaN is compared false both times and comes back from Math.min as NaN.
     */
    static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    private static double smooth(double t) { return t * t * (3 - 2 * t); }
}
