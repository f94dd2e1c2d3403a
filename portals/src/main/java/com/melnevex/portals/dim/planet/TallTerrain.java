package com.melnevex.portals.dim.planet;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * Terrain fill for the Tall World: turns each {@link TallColumn} into blocks --
 * ground cover, strata by rock temperature, geology layers, sea-floor deposits,
 * caves by zone and deep ore deposits.
 *
 * <p>Blocks can be read one at a time ({@link #blockAt}, {@link #base}) or
 * written a whole chunk at a time ({@link #fill}); both build their columns
 * through the same {@link Work} unit. The fill settles uniform sections to a
 * single state, writes the remaining columns in runs, and carves only the
 * 4x8x4 cells whose noise bounds ({@link CaveLattice}) allow a cave.
 *
 * <p>Cave zones, top down:
 *
 * <ul>
 *   <li><b>Band (-64 and up)</b> -- cheese chambers and tunnels, the cheese
 *       threshold easing and the tunnels widening over the first sixty
 *       blocks below the ground.</li>
 *   <li><b>Cool (down to 35C)</b> -- cheese chambers and tunnels.</li>
 *   <li><b>Caverns (down to 75C)</b> -- halls and narrow tunnels.</li>
 *   <li><b>Hot (down to 135C)</b> -- halls, ringed with sulfur in volcanic
 *       provinces.</li>
 *   <li><b>Magma (below 135C)</b> -- lava pockets in a magma-block shell.</li>
 * </ul>
 */
final class TallTerrain {
    /** World bottom in block coordinates. */
    static final int MIN_Y = -1536;
    static final int HEIGHT = 3072;
    static final int MAX_Y = 1535;

    /** Top of the cave band: everything at or above it carves as {@link #BAND}. */
    static final int BAND_BOTTOM = -64;
    /** Bedrock is dithered up to here. */
    static final int BEDROCK_TOP = MIN_Y + 4;
    /** Cave reach below the terrain. */
    static final int CAVE_COVER = 6;
    /** Lowest level a cave may reach. */
    static final int CAVE_FLOOR = MIN_Y + 6;
    /** Height difference to a neighbour that counts as a cliff. */
    static final int CLIFF = 4;
    static final int JITTER = 6;

    /** Depth of the basalt cap under a lava floor, plus up to {@link #CRUST_SPREAD} more. */
    static final int CRUST = 40;
    static final int CRUST_SPREAD = 30;

    // Zone indices, uppermost first.
    static final int NONE = -1;
    static final int BAND = 0;
    static final int COOL = 1;
    static final int CAVERNS = 2;
    static final int HOT = 3;
    static final int MAGMA = 4;

    /**
     * Cheese thresholds in the band: {@link #BAND_CHEESE} at the ground,
     * easing to {@link #BAND_CHEESE_DEEP} sixty blocks down.
     */
    static final double BAND_CHEESE = 0.42;
    static final double BAND_CHEESE_DEEP = 0.32;
    /** Tunnel widths, widening with depth like the cheese. */
    static final double BAND_TUNNEL = 0.035;
    static final double BAND_TUNNEL_DEEP = 0.055;
    static final double COOL_CHEESE = 0.38;
    static final double COOL_TUNNEL = 0.04;
    static final double HALL_CAVERNS = 0.44;
    static final double CAVERN_TUNNEL = 0.025;
    static final double HALL_HOT = 0.54;
    static final double HALL_MAGMA = 0.6;
    /** Margin under a hall threshold where sulfur or magma block forms a shell. */
    static final double SHELL = 0.03;

    private static final double EPS = 1e-9;

    /** Rock temperatures (deg C) at which each stratum begins. */
    static final double TUFF_C = 35.0;
    static final double LOWER_DEEPSLATE_C = 55.0;
    static final double BASALT_C = 75.0;
    static final double SMOOTH_BASALT_C = 105.0;
    static final double BLACKSTONE_C = 135.0;

    static final BlockState AIR = Blocks.AIR.defaultBlockState();
    static final BlockState WATER = Blocks.WATER.defaultBlockState();
    static final BlockState LAVA = Blocks.LAVA.defaultBlockState();
    static final BlockState BEDROCK = Blocks.BEDROCK.defaultBlockState();
    static final BlockState STONE = Blocks.STONE.defaultBlockState();
    static final BlockState GRAVEL = Blocks.GRAVEL.defaultBlockState();
    static final BlockState DEEPSLATE = Blocks.DEEPSLATE.defaultBlockState();
    static final BlockState TUFF = Blocks.TUFF.defaultBlockState();
    static final BlockState BASALT = Blocks.BASALT.defaultBlockState();
    static final BlockState SMOOTH_BASALT = Blocks.SMOOTH_BASALT.defaultBlockState();
    static final BlockState BLACKSTONE = Blocks.BLACKSTONE.defaultBlockState();
    static final BlockState MAGMA_BLOCK = Blocks.MAGMA_BLOCK.defaultBlockState();
    static final BlockState SULFUR = Blocks.SULFUR.defaultBlockState();
    static final BlockState ICE = Blocks.ICE.defaultBlockState();
    static final BlockState PACKED_ICE = Blocks.PACKED_ICE.defaultBlockState();
    static final BlockState BLUE_ICE = Blocks.BLUE_ICE.defaultBlockState();
    static final BlockState SNOW_BLOCK = Blocks.SNOW_BLOCK.defaultBlockState();
    static final BlockState CLAY = Blocks.CLAY.defaultBlockState();
    static final BlockState TRAVERTINE = Blocks.CALCITE.defaultBlockState();

    /** Ice at least this thick keeps packed ice over its lower part; thinner ice is all packed. */
    static final int BLUE_ICE_FROM = 40;
    /** Chance of a packed-ice lens in frozen soil. */
    static final double LENSES = 0.3;
    private final PlanetChunkGenerator generator;
    private final PlanetModel model;
    private final boolean caves;
    private final int minY;
    private final int height;
    private final int maxY;
    private final int bedrockTop;
    private final int caveFloor;
    /**
     * Top of the hollow centre: levels from the world bottom up to here are
     * air on a traversable planet.
     */
    private final int terrainFloor;
    /** Per-column offset of the strata boundaries. */
    private final PeriodicField jitter;
    /** Per-column spread of the lava-floor basalt cap. */
    private final PeriodicField crust;

    /** The cave noise fields, built once per dimension. */
    private final CaveLattice.Fields caveFields;
    /** The placed deep mineralization, fed to the shared per-voxel predicate. */
    private final DeepDeposits deposits;

    /** Geology layers, springs and rock. */
    private final TallGeology geology;

    /** Sea-floor deposits. */
    private final TallSeaFloor seaFloor;

    TallTerrain(PlanetChunkGenerator generator, PlanetModel model) {
        if (!model.isTall()) {
            throw new IllegalArgumentException("only a Tall World has tall terrain");
        }
        this.generator = generator;
        this.model = model;
        PlanetSettings s = model.settings();
        this.caves = s.caves();
        this.minY = s.layout().minY();
        this.height = s.layout().height();
        this.maxY = s.layout().maxY();
        this.bedrockTop = minY + 4;
        this.caveFloor = minY + 6;
        // A traversable planet keeps its lowest sixteen levels hollow.
        this.terrainFloor = s.traversableCentre() ? minY + 16 : minY;
        long seed = s.seed();
        this.jitter = new PeriodicField(salt(seed, 301), s.blocksX(), s.blocksZ(), 48.0, 2, 0.5);
        this.crust = new PeriodicField(salt(seed, 302), s.blocksX(), s.blocksZ(), 96.0, 2, 0.5);
        this.caveFields = new CaveLattice.Fields(seed, s.blocksX(), s.blocksZ());
        this.deposits = new DeepDeposits(model);
        this.geology = Objects.requireNonNull(model.relief()).geology();
        this.seaFloor = model.relief().seaFloor();
    }

    /** A per-field seed derived from the world seed. */
    private static long salt(long seed, int field) {
        // The field number times a large odd constant spreads salts apart before mixing, so fields
        // from the same world seed differ.
        return PeriodicNoise.mix(seed + field * -7046029254386353131L);
    }

    PlanetModel model() {
        return model;
    }

    DeepDeposits deposits() {
        return deposits;
    }

    TallGeology geology() {
        return geology;
    }

    TallSeaFloor seaFloor() {
        return seaFloor;
    }

    /**
     * One column, ready to fill and carve. The runs hold the strata top down;
     * {@link #caveCeiling} is the highest level carving may open, kept below
     * the column's own ice bed and its wet or icy neighbours' ground.
     */
    static final class Col {
        TallColumn column;
        PlanetModel.Column surface;
        int top;
        int waterTop;
        int groundDepth;
        boolean bare;
        boolean volcanic;
        int caveCeiling;
        int minY = MIN_Y;
        int caveFloor = CAVE_FLOOR;
        int terrainFloor = MIN_Y;
        int ice;
        int floatBottom = Integer.MAX_VALUE;
        int floatTop = Integer.MIN_VALUE;
        int flood = Integer.MIN_VALUE;
        int frozen; // permafrost depth: packed-ice lenses in the soil down to here
        int y35;  // highest level at least 35/75/135 deg C
        int y75;
        int y135;
        /**
         * Ten slots cover the longest sequence strata() adds: two ice, stone, the mix, five
         * temperature strata and blackstone.
         */
        final int[] runBottom = new int[10];
        final @Nullable BlockState[] runState = new BlockState[10]; // null = stone/deepslate mix
        int runs;
        /** Geology's layers in this column. */
        TallGeology.@Nullable Layers layers;
        /**
         * Closed ranges, widened by one level, that caves must not open:
         * sealed geology layers in this column and next to it.
         */
        int[] sealLo = NO_SEALS;
        int[] sealHi = NO_SEALS;
        int seals;
        /** Spring ground: a clay pool bed, or a travertine rim. */
        boolean pool;
        boolean rim;
        /** This column's sea-floor deposit, if any. */
        TallSeaFloor.@Nullable Floor floor;

        /** Run index holding height {@code y} (the last run catches everything). */
        int runAt(int y) {
            // Runs are ordered top down with descending bottoms, so the first run whose bottom is
            // at or below y holds it; levels under every bottom fall into the last run.
            for (int i = 0; i < runs - 1; i++) {
                if (y >= runBottom[i]) return i;
            }
            return runs - 1;
        }

        /** Inside the hollow centre. */
        boolean inCentre(int y) {
            return y >= minY && y < terrainFloor;
        }
        int zone(int y) {
            if (y >= BAND_BOTTOM) return BAND;
            if (y > y35) return COOL;
            if (y > y75) return CAVERNS;
            if (y > y135) return HOT;
            return MAGMA;
        }

        /** The cave zone at a level, or {@link #NONE} outside the carve reach or in a seal. */
        int regime(int y) {
            if (y > caveCeiling || y < caveFloor || inCentre(y)) return NONE;
            for (int i = 0; i < seals; i++) {
                if (y >= sealLo[i] && y <= sealHi[i]) return NONE;
            }
            return zone(y);
        }

        /** Adds the sealed layers of {@code l}, widened by one level each way. */
        void seal(TallGeology.@Nullable Layers l) {
            if (l == null) return;
            for (int i = 0; i < l.n; i++) {
                if (!l.kind[i].sealed()) continue;
                if (seals == sealLo.length) {
                    sealLo = Arrays.copyOf(sealLo, Math.max(4, seals * 2));
                    sealHi = Arrays.copyOf(sealHi, Math.max(4, seals * 2));
                }
                sealLo[seals] = l.lo[i] - 1;
                sealHi[seals] = l.hi[i] + 1;
                seals++;
            }
        }

        /** Bitmask of zones spanned by the column's carve reach within [a, b]. */
        int zones(int a, int b) {
            int hi = Math.min(b, caveCeiling);
            int lo = Math.max(Math.max(a, caveFloor), terrainFloor);
            if (hi < lo) return 0;
            int top = zone(hi), bottom = zone(lo);
            // Bits top..bottom inclusive: zones run 0 (band) to 4 (magma) downward, so top <=
            // bottom. E.g. top=COOL(1), bottom=HOT(3): (2<<3)-1 = 0b1111, minus (1<<1)-1 = 0b1,
            // gives 0b1110.
            return ((2 << bottom) - 1) & ~((1 << top) - 1); // bits top..bottom
        }
    }

    private static final int[] NO_SEALS = new int[0];

    /** One column by itself -- {@link #work} runs this same assembly per cell. */
    Col column(int x, int z) {
        TallColumn tc = model.tallColumn(x, z);
        Col c = column(x, z, tc, model.tallColumn(x - 1, z), model.tallColumn(x + 1, z),
                model.tallColumn(x, z - 1), model.tallColumn(x, z + 1),
                geology.layers(x, z, tc, geology.near(x >> 4, z >> 4)));
        // A lone column is sealed against its own layers only; Work also seals each column against
        // its four neighbours' layers.
        c.seal(c.layers);  // single-column callers with no ring: own strata only
        return c;
    }

    private Col column(int x, int z, TallColumn tc, TallColumn west, TallColumn east,
            TallColumn north, TallColumn south, TallGeology.@Nullable Layers layers) {
        Col c = new Col();
        c.minY = this.minY;
        c.caveFloor = this.caveFloor;
        c.terrainFloor = this.terrainFloor;
        c.column = tc;
        c.top = tc.ground();
        // waterTop is at least the ground, so waterTop > top means standing water.
        c.waterTop = Math.max(c.top, tc.waterLevel() - 1);
        c.ice = tc.ice();
        PlanetBiome kind = tc.floor() != null ? tc.floor()
                : c.ice > 0 ? PlanetBiome.GLACIER : tc.biome();
        c.surface = new PlanetModel.Column(c.top, kind, TallRelief.band(tc.airC()), tc.humidity(), tc.water());

        // The steepest step to a neighbour decides cliff exposure.
        int drop = Math.max(Math.max(Math.abs(west.ground() - c.top), Math.abs(east.ground() - c.top)),
                Math.max(Math.abs(north.ground() - c.top), Math.abs(south.ground() - c.top)));
        c.bare = c.ice == 0 && drop >= CLIFF
                && PlanetChunkGenerator.bareOnCliffs(c.surface);
        // Under ice the ground cap is thin where the air is below freezing, and absent otherwise.
        c.groundDepth = c.bare ? 1 : c.ice > 0
                ? (tc.airC() < 0 ? Math.min(2, c.ice - 1) : -1)
                : groundDepth(kind.surface);
        // Floating ice never reaches down into the ground.
        if (tc.floatingIce() > 0) {
            c.floatTop = tc.floatingIceTop();
            // The floating ice's bottom is kept at least one level above the ground.
            c.floatBottom = Math.max(c.top + 1, tc.floatingIceBottom());
        }
        // Frozen soil gets packed-ice lenses, deeper where the air is colder.
        if (tc.permafrost() && frozenSoil(kind.surface)) {
            // Frozen depth runs from 4 to 12: air at -5C gives round(6.0)=6, clamped 2..10, plus 2
            // gives 8.
            c.frozen = 2 + Math.clamp(Math.round(-tc.airC() * 1.2), 2, 10);
            c.groundDepth = Math.max(c.groundDepth, c.frozen);
        }
        c.flood = tc.caveWaterTable();

        // Caves stay below the ice bed and below any wet or icy neighbour's ground.
        int seal = c.top - c.ice;
        for (TallColumn n : new TallColumn[] {west, east, north, south}) {
            if (n.waterLevel() - 1 > n.ground()) seal = Math.min(seal, n.ground());
            if (n.ice() > 0) seal = Math.min(seal, n.ground() - n.ice());
        }
        c.caveCeiling = seal - JITTER;
        c.volcanic = tc.province().volcanic();
        // Springs: a clay pool bed where the column is wet, a travertine rim where it is dry.
        TallGeology.Spring spring = geology.spring(x, z);
        if (spring != null) {
            int wx = model.settings().blocksX(), wz = model.settings().blocksZ();
            double d = spring.distance(Math.floorMod(x, wx),
                    Math.floorMod(z, wz), wx, wz);
            c.pool = spring.pool(d) && tc.water();
            c.rim = spring.rim(d) && !tc.water();
            // Spring ground keeps a cap and never goes bare.
            if (c.pool || c.rim) {
                c.bare = false;
                c.groundDepth = Math.max(c.groundDepth, 1);
            }
        }
        // Airless worlds: no water, ice, springs or sea floor; six levels of regolith.
        if (tc.profile().airless()) {
            c.bare = false;
            c.groundDepth = 6;
            c.waterTop = c.top;
            c.ice = 0; c.floatBottom = Integer.MAX_VALUE; c.floatTop = Integer.MIN_VALUE;
            c.frozen = 0; c.flood = Integer.MIN_VALUE;
            c.pool = false; c.rim = false;
            c.floor = null;
        }
        strata(c, x, z);

        // A placer layer, two levels deep, just under the ground cap.
        TallGeology.Layer placer = geology.placer(x, z, tc);
        if (placer != null && !c.bare && c.ice == 0) {
            int bottom = c.top - c.groundDepth - 2;
            // The placer layer is added only when it sits above the bedrock band.
            if (bottom > bedrockTop) {
                if (layers == null) layers = new TallGeology.Layers();
                layers.add(placer, bottom, bottom + 1, 0);
            }
        }
        c.layers = layers;
        if (!tc.profile().airless()) c.floor = seaFloor.floor(x, z, tc, drop);
        return c;
    }

    /** Surface kinds whose soil can freeze. */
    static boolean frozenSoil(PlanetBiome.Surface surface) {
        return switch (surface) {
            case GRASS, PODZOL, MUD, MYCELIUM, SNOW, GRAVEL, RIVER_BED -> true;
            default -> false;
        };
    }

    /** How deep each surface kind's own ground reaches before the strata take over. */
    static int groundDepth(PlanetBiome.Surface surface) {
        return switch (surface) {
            case GRASS, PODZOL, MUD, MYCELIUM -> 3;
            case SNOW, GRAVEL, RIVER_BED, STONE, SEA_GRAVEL -> 2;
            case SAND -> 6;
            case SEA_SAND -> 4;
            case BADLANDS -> 18;
        };
    }

    /**
     * The strata runs, top down: ice, then rock by temperature, then
     * blackstone to the bottom.
     */
    private void strata(Col c, int x, int z) {
        TallColumn tc = c.column;
        // Temperature strata start at -65 at the highest, just under the cave band, even where the
        // ground is higher.
        int hi = Math.min(c.top, -65);
        c.y35 = highestAtLeast(tc, TUFF_C, hi);
        c.y75 = highestAtLeast(tc, BASALT_C, hi);
        c.y135 = highestAtLeast(tc, BLACKSTONE_C, hi);
        int j = (int) Math.round(JITTER * jitter.at(x, z));
        // Boundaries are clamped to hi so jitter never lifts a temperature stratum above -65.
        int black = Math.min(hi, c.y135 + j);
        c.runs = 0;
        if (c.ice > 0) {
            int bed = c.top - c.ice;
            // Ice of 40 levels or more keeps its top quarter as packed ice over blue ice; thinner
            // ice runs packed to the bed, because the blue-ice stop at the same bottom is then
            // discarded by add(). E.g. ice=60 over bed 100: packed down to 116, blue down to 101.
            add(c, PACKED_ICE, bed + 1 + (c.ice >= BLUE_ICE_FROM ? c.ice / 4 : 0));
            add(c, BLUE_ICE, bed + 1);
        }
        if (tc.floor() != null) {
            // Lava floor: a basalt cap over deepslate.
            int basalt = c.top - c.groundDepth - (int) (CRUST + CRUST_SPREAD
                    * (0.5 + 0.5 * crust.at(x, z)));
            // The basalt cap is 40 to 70 levels under the ground cap, since crust.at spans -1..1
            // (0.5+0.5*crust gives 0..1), but is never lower than one above the blackstone.
            add(c, BASALT, Math.max(basalt, black + 1));
            add(c, DEEPSLATE, black + 1);
        } else {
            // Stone at the top, the stone/deepslate mix down to y=0, then the temperature strata.
            add(c, STONE, 8);
            add(c, null, 0);
            int tuff = Math.min(hi, c.y35 + j);
            // Each lower boundary is clamped under the one above it, so the strata stay in order
            // even when jitter or the temperature profile would cross them.
            int lower = Math.min(tuff, highestAtLeast(tc, LOWER_DEEPSLATE_C, hi) + j);
            int basalt = Math.min(lower, c.y75 + j);
            int smooth = Math.min(basalt, highestAtLeast(tc, SMOOTH_BASALT_C, hi) + j);
            black = Math.min(smooth, black);
            add(c, DEEPSLATE, tuff + 1);
            add(c, TUFF, lower + 1);
            add(c, DEEPSLATE, basalt + 1);
            add(c, BASALT, smooth + 1);
            add(c, SMOOTH_BASALT, black + 1);
        }
        // Blackstone to the bottom.
        add(c, BLACKSTONE, minY);
    }

    /** Next (lower) stop, null = keep the mixed stone/deepslate rendering. */
    private static void add(Col c, @Nullable BlockState state, int bottom) {
        // Runs are added strictly top down; a stop at or above the previous bottom would be hidden
        // by the run above, so it is dropped. This is what keeps runBottom descending for runAt.
        if (c.runs > 0 && bottom >= c.runBottom[c.runs - 1]) return;   // climb never revisits
        // Equal neighbouring states are merged by lowering the previous bottom, so an empty
        // stratum between them leaves no zero-height run. Null mix runs are never merged.
        if (c.runs > 0 && state != null && c.runState[c.runs - 1] == state) {
            c.runBottom[c.runs - 1] = bottom;   // same state: extend the run down
            return;
        }
        c.runState[c.runs] = state;
        c.runBottom[c.runs] = bottom;
        c.runs++;
    }

    /** Highest level at or below hi with rockTemperatureC >= celsius, or minY - 1 if there is none. */
    static int highestAtLeast(TallColumn c, double celsius, int hi) {
        // Binary search assumes rock temperature never falls with depth: lo always satisfies the
        // threshold and hi never does, so the loop ends with lo the highest qualifying level.
        if (c.rockTemperatureC(hi) >= celsius) return hi;
        int lo = c.minY();
        // Even the world bottom is too cool, so the level just below minY is returned and strata
        // boundaries built from it sit under the world.
        if (c.rockTemperatureC(lo) < celsius) return lo - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            if (c.rockTemperatureC(mid) >= celsius) lo = mid;
            else hi = mid;
        }
        return lo;
    }
    final class Work {
        final int minX, minZ;
        final Col[] cols = new Col[16 * 16];
        final @Nullable CaveLattice lattice;
        final List<DeepDeposits.Deposit> deposits;
        // The chunk's columns plus a one-column ring around it.
        final TallColumn[] ring = new TallColumn[18 * 18];
        int maxCeiling = Integer.MIN_VALUE;

        Work(int minX, int minZ) {
            this.minX = minX;
            this.minZ = minZ;
            // Columns and geology layers for the chunk and its one-column ring.
            TallGeology.Near near = geology.near(minX >> 4, minZ >> 4);
            final TallGeology.Layers[] layers = new TallGeology.Layers[18 * 18];
            // The ring is 18x18: indices 0 and 17 lie one column outside the chunk, so each chunk
            // column has all four neighbours without another lookup.
            for (int i = 0; i < 18; i++) for (int k = 0; k < 18; k++) {
                TallColumn tc = model.tallColumn(minX + i - 1, minZ + k - 1);
                ring[i * 18 + k] = tc;
                layers[i * 18 + k] = geology.layers(minX + i - 1, minZ + k - 1, tc, near);
            }
            for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                int at = (lx + 1) * 18 + lz + 1;
                Col c = column(minX + lx, minZ + lz, ring[at], ring[at - 18], ring[at + 18],
                        ring[at - 1], ring[at + 1], layers[at]);
                // Seal against the own layers AND the four neighbours'.
                c.seal(layers[at]);
                c.seal(layers[at - 18]); c.seal(layers[at + 18]);
                c.seal(layers[at - 1]); c.seal(layers[at + 1]);
                cols[lx * 16 + lz] = c;
                maxCeiling = Math.max(maxCeiling, c.caveCeiling);
            }
            this.lattice = caves ? new CaveLattice(caveFields, minX, minZ, minY, height) : null;
            this.deposits = TallTerrain.this.deposits.near(minX >> 4, minZ >> 4);
        }

        Col col(int lx, int lz) {
            return cols[lx * 16 + lz];
        }

        /** Local column read at (lx, lz), one beyond the chunk in either direction. */
        TallColumn near(int lx, int lz) {
            return ring[(lx + 1) * 18 + lz + 1];
        }
    }

    Work work(int minX, int minZ) {
        return new Work(minX, minZ);
    }

    /** The finished block at one position, carve and ore included -- the reference the runs must match. */
    BlockState blockAt(Work w, int lx, int lz, int y) {
        Col c = w.col(lx, lz);
        if (c.inCentre(y)) return AIR;
        int x = w.minX + lx, z = w.minZ + lz;
        BlockState base = base(c, x, y, z);
        if (w.lattice != null) {
            BlockState cave = carve(w.lattice, c, lx, y, lz);
            // A sulfur or magma-block shell replaces host rock only, as in the per-section carve,
            // so blockAt and fill agree.
            if (cave != null && (!isShell(cave) || isHost(base))) return cave;
        }
        // Ores form only in host rock that was not carved; the first deposit with an ore wins.
        if (isHost(base)) for (DeepDeposits.Deposit d : w.deposits) {
            BlockState ore = deposits.oreAt(d, x, y, z, base);
            if (ore != null) return ore;
        }
        return base;
    }

    /** The no-cave block (solid below the ground, water/ice/air above). */
    BlockState base(Col c, int x, int y, int z) {
        if (c.inCentre(y)) return AIR;
        // A sea-floor deposit owns its levels outright.
        TallSeaFloor.Floor floor = c.floor;
        if (floor != null) {
            TallSeaFloor.Piece piece = floor.at(y);
            if (piece != null) return seaFloor.state(piece, x, y, z);
        }
        if (y > c.top) {
            if (y >= c.floatBottom && y <= c.floatTop) return floating(c, y);
            return y <= c.waterTop ? WATER : AIR;
        }
        // Bedrock is certain at minY and thins upward: at minY+1 the test is random*5 < 4, at
        // minY+4 random*5 < 1, assuming model.random lies in [0, 1).
        if (y <= bedrockTop && (y == minY || model.random(x, y, z) * 5 < minY + 5 - y)) {
            return BEDROCK;
        }
        int depth = c.top - y;
        if (depth <= c.groundDepth) {
            // Airless ground: gravel over stone.
            if (c.column.profile().airless()) return depth <= 2 ? GRAVEL : STONE;
            // Spring pools get a clay bed, rims travertine.
            if (c.pool && depth == 0) return CLAY;
            if (c.rim && depth <= 1) return TRAVERTINE;
            // Permafrost: packed-ice lenses in the frozen soil layers.
            if (c.frozen > 0 && depth >= 2 && depth <= c.frozen
                    && model.random(x, y + 8192, z) < LENSES) return PACKED_ICE;
            BlockState ground = c.bare
                    ? generator.cliff(depth, x, y, z) : generator.surface(c.surface, depth, x, y, z);
            if (ground != null) return ground;
        }
        return geology.rock(c.layers, x, y, z, strataAt(c, x, y, z));
    }

    /** Floating-ice body: plain ice when thin, packed when thicker, snow on top at Y=63 and above. */
    static BlockState floating(Col c, int y) {
        int thickness = c.floatTop - c.floatBottom + 1;
        if (y == c.floatTop && c.floatTop >= 63) return SNOW_BLOCK;
        return thickness > 2 ? PACKED_ICE : ICE;
    }

    /** Stratigraphy at a depth, jittered by the per-voxel noise. */
    private BlockState strataAt(Col c, int x, int y, int z) {
        BlockState s = c.runState[c.runAt(y)];
        // In the mix run the chance of deepslate rises as y falls toward 0, given model.random in
        // [0, 1): at y=4 about half the blocks are deepslate, at y=8 and above none, and at y <= 0
        // all.
        return s != null ? s : (model.random(x, y, z) * 8 > y ? DEEPSLATE : STONE);
    }

    /**
     * The cave predicate at one block. Authoritative: the bounded tests
     * fast-skip only what it would also reject.
     */
    @Nullable BlockState carve(CaveLattice l, Col c, int lx, int y, int lz) {
        return switch (c.regime(y)) {
            case NONE -> null;
            case BAND -> {
                // The cheese threshold eases and the tunnels widen over the first sixty blocks down.
                double depth = PlanetModel.clamp((c.top - y) / 60.0, 0, 1);
                // Depth is 0 at the ground and 1 from sixty down, so the threshold runs 0.42 to
                // 0.32: thirty blocks down it is 0.37.
                if (l.value(0, lx, y, lz) > BAND_CHEESE + (BAND_CHEESE_DEEP - BAND_CHEESE) * depth) yield open(c, y);
                yield tunnel(l, lx, y, lz, BAND_TUNNEL + (BAND_TUNNEL_DEEP - BAND_TUNNEL) * depth)
                        ? open(c, y) : null;
            }
            case COOL -> {
                if (l.value(0, lx, y, lz) > COOL_CHEESE) {
                    yield open(c, y);
                }
                yield tunnel(l, lx, y, lz, COOL_TUNNEL) ? open(c, y) : null;
            }
            case CAVERNS -> {
                if (l.value(3, lx, y, lz) > HALL_CAVERNS) {
                    yield open(c, y);
                }
                yield tunnel(l, lx, y, lz, CAVERN_TUNNEL) ? open(c, y) : null;
            }
            case HOT -> {
                double h = l.value(3, lx, y, lz);
                if (h > HALL_HOT) {
                    yield open(c, y);
                }
                // Volcanic hot zones form a sulfur shell in the 0.03 margin under the hall
                // threshold.
                yield c.volcanic && h > HALL_HOT - SHELL ? SULFUR : null;
            }
            default -> {  // MAGMA
                double h = l.value(3, lx, y, lz);
                if (h > HALL_MAGMA) {
                    yield LAVA;
                }
                yield h > HALL_MAGMA - SHELL ? MAGMA_BLOCK : null;
            }
        };
    }

    /** A carved cell floods where the water table lies under it. */
    private static BlockState open(Col c, int y) {
        // Carved cells below the column's water table fill with water, except on airless worlds.
        return !c.column.profile().airless() && y < c.flood ? WATER : AIR;
    }

    /** A tunnel where both worm fields lie near zero. */
    private static boolean tunnel(CaveLattice l, int lx, int y, int lz, double width) {
        return Math.abs(l.value(1, lx, y, lz)) < width && Math.abs(l.value(2, lx, y, lz)) < width;
    }

    static boolean isHost(BlockState s) {
        return s == STONE || s == DEEPSLATE || s == TUFF || s == BASALT
                || s == SMOOTH_BASALT || s == BLACKSTONE;
    }

    /** Cave materials that are written only over host rock. */
    static boolean isShell(BlockState s) {
        return s == MAGMA_BLOCK || s == SULFUR;
    }

    /** Counters from one {@link #fill}. */
    static final class Stats {
        int uniformSections;
        int mixedSections;
        int falls;
        long carvedCells;
        long skippedCells;
        long corners;
        long ores;
    }

    /**
     * Fills the chunk section by section: a section every column holds one
     * state over becomes a single-state section; otherwise the dominant state
     * is laid first, the differing columns are written in runs, and the
     * possible cave cells and ores are applied on top. Then primes the
     * heightmaps and marks waterfalls.
     */
    Stats fill(ChunkAccess chunk) {
        Work w = new Work(chunk.getPos().getMinBlockX(), chunk.getPos().getMinBlockZ());
        Stats stats = new Stats();
        LevelChunkSection[] sections = chunk.getSections();
        int minSection = chunk.getMinSectionY();
        final BlockState[] runs = new BlockState[256];
        final double[] bounds = new double[2];
        for (int s = 0; s < sections.length; s++) {
            int y0 = (minSection + s) << 4, y1 = y0 + 15;
            if (y1 < minY || y0 > maxY) continue;   // outside the world: leave the section as it is
            // Sections wholly inside the hollow centre are replaced with air even if the run logic
            // would say otherwise.
            if (y0 >= minY && y1 < terrainFloor) {   // the hollow centre: all air
                sections[s] = single(AIR, sections[s]);
                stats.uniformSections++;
                continue;
            }
            BlockState uniform = null;
            boolean same = true;
            for (int i = 0; i < 256; i++) {
                BlockState run = single(w.cols[i], y0, y1);
                runs[i] = run;
                if (i == 0) uniform = run;
                else if (run != uniform) same = false;
            }
            if (!same) uniform = null;
            // Cells are bounded only where the section meets some column's cave reach; maxCeiling
            // is the highest ceiling over the chunk.
            int cells = w.lattice != null && y0 <= w.maxCeiling && y1 >= Math.max(caveFloor, terrainFloor)
                    ? cells(w, y0, bounds, stats) : 0;
            // A deposit meets this section, and the uniform fill under it must
            // be host rock for the predicate to write anything.
            boolean ores = oresMayReach(w, y0, y1) && (uniform == null || isHost(uniform));
            LevelChunkSection section = sections[s];
            if (uniform != null && cells == 0 && !ores) {
                // An all-air uniform section is left as it stands, assuming a new section is
                // already air.
                if (!uniform.isAir()) sections[s] = single(uniform, section);
                stats.uniformSections++;
                continue;
            }
            stats.mixedSections++;
            BlockState dominant = uniform != null ? uniform : dominant(runs);
            // The dominant state becomes the section's base so only columns that differ are
            // written over it; with no 128-column majority the base stays air.
            if (!dominant.isAir()) sections[s] = section = single(dominant, section);
            // Columns that differ from the dominant state are written over it.
            if (uniform == null) for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                BlockState run = runs[lx * 16 + lz];
                if (run == dominant) continue;
                if (run != null) {
                    for (int ly = 0; ly < 16; ly++) {
                        section.setBlockState(lx, ly, lz, run, false);
                    }
                } else {
                    fillColumn(w, section, w.col(lx, lz), lx, lz, y0, y1, dominant);
                }
            }
            if (cells != 0) carve(w, section, y0, cells);
            if (ores) stats.ores += ores(w, section, y0, y1);
        }
        heightmaps(chunk, w);
        stats.falls = falls(chunk, w);
        if (w.lattice != null) stats.corners = w.lattice.corners;
        return stats;
    }

    private static final int[][] NEIGHBOURS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * Marks the water levels of each column (at Y=63 and above) that stand
     * above a neighbour's ground, water or floating ice for post-processing,
     * so the water can flow. Returns how many positions were marked.
     */
    private static int falls(ChunkAccess chunk, Work w) {
        int marked = 0;
        var pos = new BlockPos.MutableBlockPos();
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            Col c = w.col(lx, lz);
            if (c.waterTop <= c.top || c.waterTop < 63) continue;
            int lowest = c.waterTop + 1;
            for (int[] o : NEIGHBOURS) {
                TallColumn n = w.near(lx + o[0], lz + o[1]);
                // A neighbour's reach is the highest of its ground, its water surface and its
                // floating-ice top, so water only falls where it can flow out sideways.
                int reach = Math.max(n.ground(), Math.max(n.waterLevel() - 1, n.floatingIceTop()));
                lowest = Math.min(lowest, reach + 1);
            }
            // Marked levels start above both the column's ground and the lowest neighbour reach,
            // and stop at the chunk top.
            for (int y = Math.max(lowest, c.top + 1); y <= c.waterTop && y <= chunk.getMaxY(); y++) {
                chunk.markPosForPostProcessing(pos.set(w.minX + lx, y, w.minZ + lz));
                marked++;
            }
        }
        return marked;
    }

    private static LevelChunkSection single(BlockState state, LevelChunkSection old) {
        return new LevelChunkSection(new PalettedContainer<>(state, STATES), old.getBiomes());
    }

    private static final Strategy<BlockState> STATES
            = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);

    /**
     * The one state a column holds over [y0, y1], or null when the span
     * must be filled level by level.
     */
    static @Nullable BlockState single(Col c, int y0, int y1) {
        // The hollow centre first.
        if (c.inCentre(y0)) return c.inCentre(y1) ? AIR : null;
        // A span that starts below the world floor but ends inside the centre is not single,
        // matching fillColumn.
        if (y0 < c.minY && c.inCentre(y1)) return null;
        // A sea-floor deposit owns its levels.
        if (c.floor != null && c.floor.meets(y0, y1)) return null;
        if (y0 > c.top) {
            if (y1 >= c.floatBottom && y0 <= c.floatTop) {
                // Uniform only inside the floating ice, and not over a snow top.
                if (y0 >= c.floatBottom && y1 <= c.floatTop
                        && (y1 < c.floatTop || c.floatTop < 63)) return floating(c, y0);
                return null;
            }
            if (y1 <= c.waterTop) return WATER;
            return y0 > c.waterTop ? AIR : null;
        }
        // Below the ground cap and above the bedrock: one strata run, unless geology or a run boundary cuts in.
        if (y1 <= c.top && y1 < c.top - c.groundDepth && y0 > c.minY + 4) {
            if (c.layers != null && c.layers.meets(y0, y1)) return null;
            int r = c.runAt(y1);
            // The span is one state only when the run holding its top also reaches its bottom; a
            // null mix run returns null and is filled level by level.
            return c.runBottom[r] <= y0 ? c.runState[r] : null;
        }
        return null;
    }

    /** The state held by more than half of the columns, or air if none is. */
    private static BlockState dominant(BlockState[] runs) {
        BlockState[] seen = new BlockState[8];
        int[] counts = new int[8];
        int kinds = 0;
        for (BlockState run : runs) {
            if (run == null) continue;
            int k = 0;
            while (k < kinds && seen[k] != run) k++;
            if (k == kinds) {
                // At most eight distinct states are counted; a ninth kind is not tallied, which
                // can only cost a majority, not give a wrong one.
                if (kinds == seen.length) continue;     // bounded: rare exotics lose
                seen[kinds++] = run;
            }
            counts[k]++;
        }
        BlockState best = AIR;
        // Only a strict majority (more than 128 of the 256 columns) dominates; with fewer the base
        // stays air.
        int most = 128;     // a section without a 128-column claim is not dominated by it
        for (int k = 0; k < kinds; k++) if (counts[k] > most) {
            most = counts[k];
            best = seen[k];
        }
        return best;
    }

    /** Writes a whole column top-down in runs from the decided levels. */
    private void fillColumn(Work w, LevelChunkSection section, Col c, int lx, int lz,
            int y0, int y1, BlockState present) {
        // The hollow centre first.
        if (c.inCentre(y0)) {
            int chamberTop = Math.min(y1, c.terrainFloor - 1);
            if (present != AIR) for (int yy = y0; yy <= chamberTop; yy++) {
                section.setBlockState(lx, yy & 15, lz, AIR, false);
            }
            y0 = chamberTop + 1;
            if (y0 > y1) return;
        }

        int x = w.minX + lx, z = w.minZ + lz;
        int y = y1;
        while (y >= y0) {
            BlockState state;
            int bottom;
            if (y > c.top) {
                int surface = Math.max(c.waterTop, c.floatTop);
                if (y > surface) {
                    state = AIR;
                    bottom = Math.max(y0, surface + 1);
                } else if (y >= c.floatBottom) {
                    state = floating(c, y);
                    // A snow top is one level; the ice under it is the next run.
                    bottom = state == SNOW_BLOCK ? y : Math.max(y0, c.floatBottom);
                } else {
                    state = WATER;
                    bottom = Math.max(y0, c.top + 1);
                }
            } else if (y < c.top - c.groundDepth && y > bedrockTop) {
                int r = c.runAt(y);
                BlockState run = c.runState[r];
                if (run == null) {
                    state = strataAt(c, x, y, z);
                    // Mixed stone and deepslate are decided per block, so each mix level is its
                    // own one-level run.
                    bottom = y;     // mixed jitter is per-block by definition
                } else {
                    state = run;
                    // A run is written down to its bottom, but never into the bedrock band, which
                    // is drawn block by block.
                    bottom = Math.max(Math.max(y0, c.runBottom[r]), bedrockTop + 1);
                }
            } else {
                // Ground cap and bedrock: block by block.
                state = base(c, x, y, z);
                bottom = y;
            }
            // Levels already holding the base state are skipped; fill() laid that state over the
            // whole section.
            if (state != present) for (int yy = bottom; yy <= y; yy++) {
                section.setBlockState(lx, yy & 15, lz, state, false);
            }
            y = bottom - 1;
        }
        // Geology layers over what was written, only where the span reaches them.
        TallGeology.Layers layers = c.layers;
        // Geology rewrites what the runs wrote, reading the host back from the section, so it must
        // follow the strata.
        if (layers != null && layers.meets(y0, y1)) {
            for (int i = 0; i < layers.n; i++) {
                int yy = Math.max(y0, layers.lo[i]);
                int top = Math.min(y1, layers.hi[i]);
                for (; yy <= top; yy++) {
                    BlockState host = section.getBlockState(lx, yy & 15, lz);
                    BlockState state = geology.rock(layers, x, yy, z, host);
                    if (state != host) section.setBlockState(lx, yy & 15, lz, state, false);
                }
            }
        }
        // The sea-floor deposit last, written only where it differs.
        TallSeaFloor.Floor floor = c.floor;
        // The sea-floor deposit is written last so it overrides geology, as base() returns it
        // before anything else.
        if (floor != null && floor.meets(y0, y1)) {
            int yy = Math.max(y0, floor.lo), top = Math.min(y1, floor.hi());
            for (; yy <= top; yy++) {
                TallSeaFloor.Piece piece = floor.at(yy);
                if (piece == null) continue;
                BlockState state = seaFloor.state(piece, x, yy, z);
                if (section.getBlockState(lx, yy & 15, lz) != state) {
                    section.setBlockState(lx, yy & 15, lz, state, false);
                }
            }
        }
    }

    /** 32 cell bits (4x8x4 blocks each), bounds-tested against the section's own columns. */
    private int cells(Work w, int y0, double[] b, Stats stats) {
        CaveLattice l = w.lattice;
        int mask = 0;
        for (int cj = 0; cj < 2; cj++) {
            int a = y0 + cj * 8, top = a + 7;
            if (a > w.maxCeiling || top < Math.max(caveFloor, terrainFloor)) continue;
            int j = (a - minY) / 8;
            for (int ci = 0; ci < 4; ci++) for (int ck = 0; ck < 4; ck++) {
                // The zones any of the cell's columns can carve in.
                int zones = 0;
                for (int dx = 0; dx < 4; dx++) for (int dz = 0; dz < 4; dz++) {
                    zones |= w.col(ci * 4 + dx, ck * 4 + dz).zones(a, top);
                }
                if (zones != 0 && mayCarve(l, ci, j, ck, zones, b)) {
                    // Bit index is ((ci*2+cj)*4)+ck, giving 4*2*4 = 32 cells that fill an int
                    // exactly; carve() decodes it back as ck = bits 0-1, cj = bit 2, ci = bits
                    // 3-4.
                    mask |= 1 << (((ci * 2 + cj) * 4) + ck);
                    stats.carvedCells++;
                } else stats.skippedCells++;
            }
        }
        return mask;
    }

    /** Bounds only the zones a cell can reach: a cliff column's dead regimes cost nothing. */
    private static boolean mayCarve(CaveLattice l, int i, int j, int k, int zones, double[] b) {
        // Each zone bit adds the test for that zone only; a cell is kept if any spanned zone might
        // open, and the EPS margins keep rounding from skipping a cell the exact predicate would
        // carve.
        if ((zones & 3) != 0) {          // band or cool
            boolean band = (zones & 1) != 0;
            l.bounds(0, i, j, k, b);
            // The band tests against its deepest (lowest) cheese threshold and widest tunnel, the
            // loosest values carve() can use anywhere in the band, so a skipped cell is one
            // carve() would reject at every depth.
            if (b[1] > (band ? BAND_CHEESE_DEEP : COOL_CHEESE) - EPS) return true;
            if (mayTunnel(l, i, j, k, band ? BAND_TUNNEL_DEEP : COOL_TUNNEL, b)) return true;
        }
        if ((zones & 4) != 0) {          // caverns
            l.bounds(3, i, j, k, b);
            if (b[1] > HALL_CAVERNS - EPS) return true;
            if (mayTunnel(l, i, j, k, CAVERN_TUNNEL, b)) return true;
        }
        if ((zones & 8) != 0) {          // hot: halls and their sulfur shell
            l.bounds(3, i, j, k, b);
            // The hot zone is kept down to the sulfur shell threshold even when not volcanic,
            // since the bound does not see the province; this only keeps more cells and never
            // skips a carve.
            if (b[1] > HALL_HOT - SHELL - EPS) return true;
        }
        if ((zones & 16) != 0) {         // magma: lava and its magma-block shell
            l.bounds(3, i, j, k, b);
            // Magma is the last zone tested, so its result is returned directly; the shell margin
            // keeps cells that would only get a magma-block rim.
            return b[1] > HALL_MAGMA - SHELL - EPS;
        }
        return false;
    }

    /** Both worms' least magnitudes under their widths -- each bounded independently. */
    private static boolean mayTunnel(CaveLattice l, int i, int j, int k, double width, double[] b) {
        l.bounds(1, i, j, k, b);
        // Each worm field is bounded on its own; the cell can tunnel only if both least magnitudes
        // can fall under the width, so one failing field rejects without bounding the other.
        if (CaveLattice.leastMagnitude(b[0], b[1]) >= width + EPS) return false;
        l.bounds(2, i, j, k, b);
        return CaveLattice.leastMagnitude(b[0], b[1]) < width + EPS;
    }

    /** Carves the decided cells only. */
    private void carve(Work w, LevelChunkSection section, int y0, int mask) {
        for (int bits = mask; bits != 0; bits &= bits - 1) {
            int index = Integer.numberOfTrailingZeros(bits);
            int ck = index & 3, cj = (index >> 2) & 1, ci = index >> 3;
            for (int lx = ci * 4; lx < ci * 4 + 4; lx++) {
                for (int lz = ck * 4; lz < ck * 4 + 4; lz++) {
                    Col c = w.col(lx, lz);
                    for (int ly = cj * 8; ly < cj * 8 + 8; ly++) {
                        BlockState cave = carve(w.lattice, c, lx, y0 + ly, lz);
                        // A shell material writes over host rock only.
                        if (cave != null && (!isShell(cave)
                                || isHost(section.getBlockState(lx, ly, lz)))) {
                            section.setBlockState(lx, ly, lz, cave, false);
                        }
                    }
                }
            }
        }
    }

    /** Does any deposit reach the section's levels above the hollow centre? */
    private static boolean oresMayReach(Work w, int y0, int y1) {
        // The hollow centre is the same in every column, so column 0 stands for all.
        y0 = Math.max(y0, w.cols[0].terrainFloor);
        if (y0 > y1) return false;
        for (DeepDeposits.Deposit d : w.deposits) {
            if (d.meetsHeights(y0, y1)) return true;
        }
        return false;
    }

    /** Applies deposits over the finished host rock; returns how many ore blocks were placed. */
    private int ores(Work w, LevelChunkSection section, int y0, int y1) {
        // No ore is placed inside the hollow centre, which is air.
        y0 = Math.max(y0, terrainFloor);
        if (y0 > y1) return 0;
        int placed = 0;
        for (DeepDeposits.Deposit d : w.deposits) {
            if (!d.meetsHeights(y0, y1)) continue;
            // The deposit box is clipped to this chunk and section; each position is still checked
            // for host rock.
            int x0 = Math.max(w.minX, d.x() - d.rx()), x1 = Math.min(w.minX + 15, d.x() + d.rx());
            int ya = Math.max(y0, d.y() - d.ry()), yb = Math.min(y1, d.y() + d.ry());
            int z0 = Math.max(w.minZ, d.z() - d.rz()), z1 = Math.min(w.minZ + 15, d.z() + d.rz());
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                int lx = x - w.minX, lz = z - w.minZ;
                for (int y = ya; y <= yb; y++) {
                    BlockState host = section.getBlockState(lx, y & 15, lz);
                    if (!isHost(host)) continue;
                    BlockState ore = deposits.oreAt(d, x, y, z, host);
                    if (ore != null) {
                        section.setBlockState(lx, y & 15, lz, ore, false);
                        placed++;
                    }
                }
            }
        }
        return placed;
    }

    /** Ocean floor on any solid (what an entity walks on), world surface on anything but air. */
    private static void heightmaps(ChunkAccess chunk, Work w) {
        Heightmap floor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Predicate<BlockState> solid = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
        int minY = chunk.getMinY(), maxY = chunk.getMaxY();
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            Col c = w.col(lx, lz);
            boolean surfaced = false, floored = false;
            // Floating ice is the first non-air block from above, so it fixes the surface without
            // a scan.
            if (c.floatTop > c.top && c.floatTop <= maxY) {
                // Floating ice tops the surface, and the floor too where it is solid.
                BlockState ice = floating(c, c.floatTop);
                surface.update(lx, c.floatTop, lz, ice);
                surfaced = true;
                if (solid.test(ice)) { floor.update(lx, c.floatTop, lz, ice); floored = true; }
            }
            if (!surfaced && c.waterTop > c.top && c.waterTop <= maxY && c.waterTop >= minY) {
                surface.update(lx, c.waterTop, lz, WATER);
                surfaced = true;
            }
            // The scan starts at the ground, or higher where a sea-floor deposit rises over it,
            // since above it there is only water, ice or air, handled before.
            int from = c.floor != null ? Math.max(c.top, c.floor.hi()) : c.top;
            // The scan stops once both heightmaps are set, and reads the finished section so
            // carved caves and ores count.
            for (int y = Math.min(from, maxY); y >= minY && (!surfaced || !floored); y--) {
                BlockState state = chunk.getSection(chunk.getSectionIndex(y))
                        .getBlockState(lx, y & 15, lz);
                if (!surfaced && !state.isAir()) { surface.update(lx, y, lz, state); surfaced = true; }
                if (!floored && solid.test(state)) { floor.update(lx, y, lz, state); floored = true; }
            }
        }
    }

    /** base(...) over one whole column. */
    BlockState[] baseColumn(int x, int z, int minY, int height) {
        Col c = column(x, z);
        BlockState[] out = new BlockState[height];
        for (int i = 0; i < height; i++) out[i] = base(c, x, minY + i, z);
        return out;
    }

}
