package com.melnevex.portals.dim.planet;

import java.util.List;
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
 * Terrain for Tall Worlds: stone strata that follow the temperature of the
 * rock, caves carved from a lattice of noise fields, and deep ore deposits.
 */
final class TallTerrain {

    /** The bottom of the dimension. */
    static final int MIN_Y = -1536;
    /** The full height of a Tall World. */
    static final int HEIGHT = 3072;
    /** The top of the dimension. */
    static final int MAX_Y = 1535;

    /** The lowest block of the near-surface cave zone. */
    static final int BAND_BOTTOM = -64;

    /** The highest block that may be bedrock. */
    static final int BEDROCK_TOP = MIN_Y + 4;

    /** Rock left between a cave and the ground, water or ice above it. */
    static final int CAVE_COVER = 6;

    /** The lowest block a cave may open, above the bedrock. */
    static final int CAVE_FLOOR = MIN_Y + 6;

    /** The height difference to a neighbour at which a column counts as a cliff. */
    static final int CLIFF = 4;

    /** How far, in blocks, noise moves the strata boundaries. */
    static final int JITTER = 6;

    /** How deep below the soil the basalt crust of a floor biome reaches at least. */
    static final int CRUST = 40;
    /** How much deeper than {@link #CRUST} the crust may reach. */
    static final int CRUST_SPREAD = 30;

    /** No zone: the block is never carved. */
    static final int NONE = -1;
    static final int BAND = 0;
    static final int COOL = 1;
    static final int CAVERNS = 2;
    static final int HOT = 3;
    static final int MAGMA = 4;

    /** Cave field thresholds and tunnel widths per zone. */
    static final double BAND_CHEESE = 0.42;
    static final double BAND_CHEESE_DEEP = 0.32;
    static final double BAND_TUNNEL = 0.035;
    static final double BAND_TUNNEL_DEEP = 0.055;
    static final double COOL_CHEESE = 0.38;
    static final double COOL_TUNNEL = 0.04;
    static final double HALL_CAVERNS = 0.44;
    static final double CAVERN_TUNNEL = 0.025;
    static final double HALL_HOT = 0.54;
    static final double HALL_MAGMA = 0.6;
    /** How far below a hall's threshold its sulfur or magma lining reaches. */
    static final double SHELL = 0.03;
    /** Slack on the cell bounds. */
    private static final double EPS = 1e-9;

    /** Rock temperatures, in °C, at which the strata change. */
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

    /** Ice caps at least this thick get a blue-ice base. */
    static final int BLUE_ICE_FROM = 40;

    static final double LENSES = 0.3;

    private static final Strategy<BlockState> STATES =
            Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);

    private final PlanetChunkGenerator generator;
    private final PlanetModel model;
    private final boolean caves;
    private final PeriodicField jitter;
    private final PeriodicField crust;
    private final CaveLattice.Fields caveFields;
    private final DeepDeposits deposits;

    TallTerrain(PlanetChunkGenerator generator, PlanetModel model) {
        if (!model.isTall()) throw new IllegalArgumentException("only a Tall World has tall terrain");
        this.generator = generator;
        this.model = model;
        PlanetSettings s = model.settings();
        this.caves = s.caves();
        long seed = s.seed();
        // Each field gets its own salt, so the jitter, crust and cave fields stay uncorrelated
        // under one seed.
        this.jitter = new PeriodicField(salt(seed, 301), s.blocksX(), s.blocksZ(), 48.0, 2, 0.5);
        this.crust = new PeriodicField(salt(seed, 302), s.blocksX(), s.blocksZ(), 96.0, 2, 0.5);
        this.caveFields = new CaveLattice.Fields(seed, s.blocksX(), s.blocksZ());
        this.deposits = new DeepDeposits(model);
    }

    private static long salt(long seed, int field) {
        return PeriodicNoise.mix(seed + field * 0x9E3779B97F4A7C15L);
    }

    PlanetModel model() {
        return model;
    }

    DeepDeposits deposits() {
        return deposits;
    }

    /** Per-column values the fill reads repeatedly. */
    static final class Col {
        TallColumn column;
        PlanetModel.Column surface;
        int top;
        int waterTop;
        int groundDepth;
        boolean bare;
        boolean volcanic;
        /** Highest block a cave may use. */
        int caveCeiling;
        /** Thickness of the ice cap, in blocks. */
        int ice;
        /** Span of the floating ice above {@link #top}; bottom above top when
         * there is none. */
        int floatBottom = Integer.MAX_VALUE;
        int floatTop = Integer.MIN_VALUE;
        /** Caves below this fill with water. */
        int flood = Integer.MIN_VALUE;
        /** Permafrost depth in blocks, 0 when there is none. */
        int frozen;

        // Highest blocks at which the rock reaches 35, 75 and 135 °C.
        int y35, y75, y135;

        // The column as runs of one block state, top down, each given by its
        // bottom; a null state is the stone and deepslate mix.
        final int[] runBottom = new int[10];
        final @Nullable BlockState[] runState = new BlockState[10];
        int runs;

        /** The run holding {@code y}. */
        int runAt(int y) {
            // Runs are ordered top down, so the first run whose bottom is at or below y holds it.
            // The last run is returned without a test, so a y below every bottom still maps to it.
            for (int i = 0; i < runs - 1; i++) if (y >= runBottom[i]) return i;
            return runs - 1;
        }

        /** The cave zone of {@code y}, from the temperature boundaries. */
        int zone(int y) {
            if (y >= BAND_BOTTOM) return BAND;
            if (y > y35) return COOL;
            if (y > y75) return CAVERNS;
            if (y > y135) return HOT;
            return MAGMA;
        }

        /** The zone {@code y} is carved in, or {@link #NONE} outside the cave range. */
        int regime(int y) {
            return (y <= caveCeiling && y >= CAVE_FLOOR) ? zone(y) : NONE;
        }

        /** Which zones the span {@code a..b} can touch, one bit per zone. */
        int zones(int a, int b) {
            int hi = Math.min(b, caveCeiling);
            // The span is clipped to the cave range first; when nothing is left no zone is touched
            // and the mask is 0.
            int lo = Math.max(a, CAVE_FLOOR);
            if (hi < lo) return 0;
            int top = zone(hi);
            int bottom = zone(lo);
            // Bits from the zone of the highest block through the zone of the lowest, because
            // zones grow deeper as y falls. For example, a span from the cool zone (1) down into
            // the hot zone (3) gives (1 << 4) - 1 = 0b1111, with the band bit cleared by ~0b1,
            // which leaves 0b1110.
            return ((1 << (bottom + 1)) - 1) & ~((1 << top) - 1);
        }
    }

    Col column(int x, int z) {
        return column(x, z, model.tallColumn(x, z),
                model.tallColumn(x - 1, z), model.tallColumn(x + 1, z),
                model.tallColumn(x, z - 1), model.tallColumn(x, z + 1));
    }

    private Col column(int x, int z, TallColumn tc, TallColumn west, TallColumn east,
                       TallColumn north, TallColumn south) {
        Col c = new Col();
        c.column = tc;
        c.top = tc.ground();
        // A waterLevel at or below the ground yields top, which means no water stands above this
        // column.
        c.waterTop = Math.max(c.top, tc.waterLevel() - 1);
        c.ice = tc.ice();
        var kind = tc.floor() != null ? tc.floor() : c.ice > 0 ? PlanetBiome.GLACIER : tc.biome();
        c.surface = new PlanetModel.Column(c.top, kind, TallRelief.band(tc.airC()),
                tc.humidity(), tc.water());

        int drop = Math.max(
                Math.max(Math.abs(west.ground() - c.top), Math.abs(east.ground() - c.top)),
                Math.max(Math.abs(north.ground() - c.top), Math.abs(south.ground() - c.top)));
        c.bare = c.ice == 0 && drop >= CLIFF
                && PlanetChunkGenerator.bareOnCliffs(c.surface);
        c.groundDepth = c.bare ? 1
                : c.ice > 0 ? (tc.airC() < 0 ? Math.min(2, c.ice - 1) : -1)
                : groundDepth(kind.surface);
        if (tc.floatingIce() > 0) {
            c.floatTop = tc.floatingIceTop();
            c.floatBottom = Math.max(c.top + 1, tc.floatingIceBottom());
        }
        if (tc.permafrost() && frozenSoil(kind.surface)) {
            // For example, air at -5 °C gives round(6) = 6, clamped to 2..10, for a frozen depth
            // of 8 blocks.
            c.frozen = 2 + Math.clamp(Math.round(-tc.airC() * 1.2), 2, 10);
            c.groundDepth = Math.max(c.groundDepth, c.frozen);
        }
        c.flood = tc.caveWaterTable();

        // Caves stay below the bed of any water or ice here and beside.
        int seal = c.top - c.ice;
        for (TallColumn n : new TallColumn[]{west, east, north, south}) {
            if (n.waterLevel() - 1 > n.ground()) seal = Math.min(seal, n.ground());
            if (n.ice() > 0) seal = Math.min(seal, n.ground() - n.ice());
        }
        c.caveCeiling = seal - CAVE_COVER;
        c.volcanic = tc.province().volcanic();

        strata(c, x, z);
        return c;
    }

    /** Surfaces that freeze into permafrost. */
    static boolean frozenSoil(PlanetBiome.Surface surface) {
        return switch (surface) {
            case GRASS, PODZOL, MUD, MYCELIUM, SNOW, GRAVEL, RIVER_BED -> true;
            default -> false;
        };
    }

    /** How many blocks of surface material each surface lays down. */
    static int groundDepth(PlanetBiome.Surface surface) {
        return switch (surface) {
            case GRASS, PODZOL, MUD, MYCELIUM -> 3;
            case BADLANDS -> 18;
            case SAND -> 6;
            case SNOW, GRAVEL, RIVER_BED -> 2;
            case SEA_SAND -> 4;
            case SEA_GRAVEL, STONE -> 2;
        };
    }

    /** The strata runs of a column, from the rock temperature boundaries. */
    private void strata(Col c, int x, int z) {
        TallColumn tc = c.column;
        // The strata boundaries are held below the near-surface band (BAND_BOTTOM is -64) and
        // below the ground, so the band keeps its stone and deepslate layers.
        int hi = Math.min(c.top, -65);
        c.y35 = highestAtLeast(tc, TUFF_C, hi);
        c.y75 = highestAtLeast(tc, BASALT_C, hi);
        c.y135 = highestAtLeast(tc, BLACKSTONE_C, hi);

        // One noise offset moves all boundaries of the column alike.
        int j = (int) Math.round(JITTER * jitter.at(x, z));
        // The blackstone boundary is computed before the branch because the floor-biome crust also
        // stops above it.
        int black = Math.min(hi, c.y135 + j);

        c.runs = 0;
        if (c.ice > 0) {
            // An ice cap: packed ice, over a blue-ice base when the cap is thick.
            int bed = c.top - c.ice;
            // A cap of 40 blocks puts its lowest 10 blocks (40 / 4) in blue ice and the rest in
            // packed ice. Thinner caps collapse the blue run to nothing.
            add(c, PACKED_ICE, bed + 1 + (c.ice >= BLUE_ICE_FROM ? c.ice / 4 : 0));
            add(c, BLUE_ICE, bed + 1);
        }
        if (tc.floor() != null) {
            // A floor biome: a basalt crust over deepslate.
            int basalt = c.top - c.groundDepth
                    - (int) (CRUST + CRUST_SPREAD * (0.5 + 0.5 * crust.at(x, z)));
            // The crust never reaches below the blackstone top. Its depth is CRUST plus 0 to
            // CRUST_SPREAD, so when the field spans -1..1 it is 40 to 70 blocks below the soil.
            add(c, BASALT, Math.max(basalt, black + 1));
            add(c, DEEPSLATE, black + 1);
        } else {
            add(c, STONE, 8); // stone above y 8
            add(c, null, 0); // stone and deepslate mixed down to 0
            int tuff = Math.min(hi, c.y35 + j);
            // Each boundary is clamped to the one above it, so the runs stay in order even when
            // the temperature curve or the jitter would cross them.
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
        add(c, BLACKSTONE, MIN_Y); // blackstone to the bottom
    }

    /** Appends a run below the previous ones, merging equal neighbours. */
    private static void add(Col c, @Nullable BlockState state, int bottom) {
        // A run whose bottom is not below the previous run's bottom would cover no blocks, so it
        // is dropped. This keeps the bottoms strictly decreasing, which runAt relies on.
        if (c.runs > 0 && bottom >= c.runBottom[c.runs - 1]) return; // hidden by the run above
        // Only named states merge. A null run is the per-block stone and deepslate mix, so two
        // null runs must not be treated as one uniform block.
        if (c.runs > 0 && state != null && c.runState[c.runs - 1] == state) {
            c.runBottom[c.runs - 1] = bottom;
            return;
        }
        c.runState[c.runs] = state;
        c.runBottom[c.runs] = bottom;
        c.runs++;
    }

    /** The highest block at or below {@code hi} whose rock has reached
     * {@code celsius}, found by binary search; below {@link #MIN_Y} if none. */
    static int highestAtLeast(TallColumn c, double celsius, int hi) {
        // Rock is taken to warm with depth. If hi is already hot enough the answer is hi; if even
        // MIN_Y is too cool, MIN_Y - 1 means there is no such block.
        if (c.rockTemperatureC(hi) >= celsius) return hi;
        int lo = MIN_Y;
        if (c.rockTemperatureC(lo) < celsius) return lo - 1;
        // The invariant is that lo is hot enough and hi is not, so lo ends as the highest block
        // that reaches the temperature.
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            if (c.rockTemperatureC(mid) >= celsius) lo = mid;
            else hi = mid;
        }
        return lo;
    }

    /** The columns, neighbour ring, cave lattice and deposits of one chunk. */
    final class Work {
        final int minX, minZ;
        final Col[] cols = new Col[16 * 16];
        final @Nullable CaveLattice lattice;
        final List<DeepDeposits.Deposit> deposits;
        final TallColumn[] ring = new TallColumn[18 * 18];

        /** The highest cave ceiling among the chunk's columns. */
        int maxCeiling = Integer.MIN_VALUE;

        Work(int minX, int minZ) {
            this.minX = minX;
            this.minZ = minZ;
            // The chunk's columns plus a ring of one block around them.
            for (int i = 0; i < 18; i++) for (int k = 0; k < 18; k++) {
                // The ring is 18 x 18 columns, the chunk plus one block on each side, so each
                // column's four neighbours are read from it and not fetched again.
                ring[i * 18 + k] = model.tallColumn(minX + i - 1, minZ + k - 1);
            }
            for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
                Col c = column(minX + lx, minZ + lz,
                        ring[(lx + 1) * 18 + lz + 1],
                        ring[lx * 18 + lz + 1], ring[(lx + 2) * 18 + lz + 1],
                        ring[(lx + 1) * 18 + lz], ring[(lx + 1) * 18 + lz + 2]);
                cols[lx * 16 + lz] = c;
                maxCeiling = Math.max(maxCeiling, c.caveCeiling);
            }
            lattice = caves ? new CaveLattice(caveFields, minX, minZ) : null;
            // Deposits are looked up by chunk coordinate.
            deposits = TallTerrain.this.deposits.near(minX >> 4, minZ >> 4);
        }

        Col col(int lx, int lz) {
            return cols[lx * 16 + lz];
        }

        TallColumn near(int lx, int lz) {
            return ring[(lx + 1) * 18 + lz + 1];
        }
    }

    Work work(int minX, int minZ) {
        return new Work(minX, minZ);
    }

    /** The final block at {@code y}: the base block, then caves, then ores. */
    BlockState blockAt(Work w, int lx, int lz, int y) {
        Col c = w.col(lx, lz);
        int x = w.minX + lx;
        int z = w.minZ + lz;
        BlockState base = base(c, x, y, z);

        // Magma and sulfur linings only replace host rock.
        if (w.lattice != null) {
            BlockState cave = carve(w.lattice, c, lx, y, lz);
            // A shell block only replaces host rock, so sulfur and magma never overwrite soil, ice
            // or water. Open cave blocks replace anything.
            if (cave != null && (!isShell(cave) || isHost(base))) return cave;
        }

        if (isHost(base)) for (DeepDeposits.Deposit d : w.deposits) {
            if (deposits.has(d, x, y, z)) return d.kind().ore;
        }
        return base;
    }

    /** The block without caves and ores. */
    BlockState base(Col c, int x, int y, int z) {
        if (y > c.top) {
            if (y >= c.floatBottom && y <= c.floatTop) return floating(c, y);
            return y <= c.waterTop ? WATER : AIR;
        }
        // Bedrock: solid at the bottom, thinning out up to BEDROCK_TOP.
        if (y <= BEDROCK_TOP && (y == MIN_Y || model.random(x, y, z) * 5 < BEDROCK_TOP + 1 - y)) {
            return BEDROCK;
        }
        int depth = c.top - y;
        if (depth <= c.groundDepth) {
            // Permafrost: patches of packed ice in the frozen soil.
            if (c.frozen > 0 && depth >= 2 && depth <= c.frozen
                    && model.random(x, y + 8192, z) < 0.3) {
                return PACKED_ICE;
            }
            BlockState ground = c.bare ? generator.cliff(depth, x, y, z)
                    : generator.surface(c.surface, depth, x, y, z);
            // A null surface block falls through to the strata below.
            if (ground != null) return ground;
        }
        return strataAt(c, x, y, z);
    }

    /** Floating ice: snow on a top at or above sea level, packed ice when the
     * pack is thicker than two blocks. */
    static BlockState floating(Col c, int y) {
        int thickness = c.floatTop - c.floatBottom + 1;
        if (y == c.floatTop && c.floatTop >= 63) return SNOW_BLOCK;
        return thickness > 2 ? PACKED_ICE : ICE;
    }

    /** The strata run at {@code y}; in the mixed run deepslate grows likelier
     * with depth. */
    private BlockState strataAt(Col c, int x, int y, int z) {
        BlockState s = c.runState[c.runAt(y)];
        if (s != null) return s;
        // Deepslate wins when random * 8 > y. Every block at or below 0 becomes deepslate and none
        // from 8 upward, with a linear blend between, provided random lies in 0..1.
        return model.random(x, y, z) * 8 > y ? DEEPSLATE : STONE;
    }

    /** The cave block at {@code y}, or {@code null} where nothing is carved. */
    @Nullable BlockState carve(CaveLattice l, Col c, int lx, int y, int lz) {
        return switch (c.regime(y)) {
            case NONE -> null;
            case BAND -> {
                // Halls and tunnels widen over the first 60 blocks below the surface.
                double depth = PlanetModel.clamp((c.top - y) / 60.0, 0.0, 1.0);
                // The cheese threshold eases from 0.42 at the surface to 0.32 at 60 blocks down,
                // so halls grow larger with depth.
                if (l.value(0, lx, y, lz) > BAND_CHEESE + (BAND_CHEESE_DEEP - BAND_CHEESE) * depth) {
                    yield open(c, y);
                }
                yield tunnel(l, lx, y, lz, BAND_TUNNEL + (BAND_TUNNEL_DEEP - BAND_TUNNEL) * depth)
                        ? open(c, y) : null;
            }
            case COOL ->
                l.value(0, lx, y, lz) > COOL_CHEESE ? open(c, y)
                        : tunnel(l, lx, y, lz, COOL_TUNNEL) ? open(c, y) : null;
            case CAVERNS ->
                l.value(3, lx, y, lz) > HALL_CAVERNS ? open(c, y)
                        : tunnel(l, lx, y, lz, CAVERN_TUNNEL) ? open(c, y) : null;
            case HOT -> {
                // In volcanic provinces sulfur lines the halls.
                double h = l.value(3, lx, y, lz);
                if (h > HALL_HOT) yield open(c, y);
                // The sulfur shell is the band of the hall field within SHELL below the hall
                // threshold, and it exists only in volcanic provinces.
                yield c.volcanic && h > HALL_HOT - SHELL ? SULFUR : null;
            }
            default -> {
                // Lava pools lined with magma blocks.
                double h = l.value(3, lx, y, lz);
                if (h > HALL_MAGMA) yield LAVA;
                // Magma is the band just under the lava threshold, so every lava pool sits in a
                // magma skin where the field is smooth.
                yield h > HALL_MAGMA - SHELL ? MAGMA_BLOCK : null;
            }
        };
    }

    /** Water below the column's cave water table, air above it. */
    private static BlockState open(Col c, int y) {
        return y < c.flood ? WATER : AIR;
    }

    /** Two independent smooth fields near zero together. */
    private static boolean tunnel(CaveLattice l, int lx, int y, int lz, double width) {
        return Math.abs(l.value(1, lx, y, lz)) < width
                && Math.abs(l.value(2, lx, y, lz)) < width;
    }

    static boolean isHost(BlockState s) {
        return s == STONE || s == DEEPSLATE || s == TUFF || s == BASALT || s == SMOOTH_BASALT || s == BLACKSTONE;
    }

    static boolean isShell(BlockState s) {
        return s == MAGMA_BLOCK || s == SULFUR;
    }

    /** Counts from one fill. */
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
     * Fills every section of the chunk: the strata first, written as whole
     * runs, then caves and ores only in the sections and cells they may reach.
     */
    Stats fill(ChunkAccess chunk) {
        Work w = new Work(chunk.getPos().getMinBlockX(), chunk.getPos().getMinBlockZ());
        Stats stats = new Stats();
        LevelChunkSection[] sections = chunk.getSections();
        int minSection = chunk.getMinSectionY();
        BlockState[] runs = new BlockState[16 * 16];
        double[] bounds = new double[2];
        for (int s = 0; s < sections.length; s++) {
            int y0 = (minSection + s) << 4;
            int y1 = y0 + 15;
            if (y1 < MIN_Y || y0 > MAX_Y) continue; // outside the terrain

            // Whether every column is one block over the whole section.
            BlockState uniform = null;
            boolean same = true;
            for (int i = 0; i < 16 * 16; i++) {
                // A null entry means the column is not a single block over this section; it makes
                // the section non-uniform.
                BlockState run = single(w.cols[i], y0, y1);
                runs[i] = run;
                if (i == 0) uniform = run;
                else if (run != uniform) same = false;
            }
            if (!same) uniform = null;

            // Cave cells are looked for only where the section overlaps the span from CAVE_FLOOR
            // to the highest ceiling in the chunk.
            int cells = w.lattice != null && y0 <= w.maxCeiling && y1 >= CAVE_FLOOR
                    ? cells(w, y0, bounds, stats) : 0;
            // Ores can land only in host rock. A uniform section of another block, such as air or
            // water, needs no ore pass.
            boolean ores = oresMayReach(w, y0, y1)
                    && (uniform == null || isHost(uniform));
            LevelChunkSection section = sections[s];
            if (uniform != null && cells == 0 && !ores) {
                // An all-air section is left as it is, and any other uniform block replaces it
                // with a single-state container that keeps its biomes.
                if (!uniform.isAir()) sections[s] = single(uniform, section);
                stats.uniformSections++;
                continue;
            }
            stats.mixedSections++;
            BlockState dominant = uniform != null ? uniform : dominant(runs);
            // The section starts as the dominant block and only the columns that differ are
            // written. When the dominant block is air, the existing section is kept as the base.
            if (!dominant.isAir()) section = single(dominant, section);
            sections[s] = section;
            // Columns that differ from the dominant block are written over it.
            if (uniform == null) for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    BlockState run = runs[lx * 16 + lz];
                    if (run == dominant) continue;
                    if (run != null) {
                        for (int ly = 0; ly < 16; ly++) section.setBlockState(lx, ly, lz, run, false);
                        continue;
                    }
                    // A null run means the column changes within the section, so it is written
                    // block by block or run by run.
                    fillColumn(w, section, w.col(lx, lz), lx, lz, y0, y1, dominant);
                }
            }
            // Carving reads the written section to decide where shells may go, so it must follow
            // the strata writes. Ores come last so they replace only rock that is left.
            if (cells != 0) carve(w, section, y0, cells);
            if (ores) stats.ores += ores(w, section, y0, y1);
        }
        heightmaps(chunk, w);
        stats.falls = falls(chunk, w);
        if (w.lattice != null) stats.corners = w.lattice.corners;
        return stats;
    }

    /**
     * Marks the water of each sea column that stands above a neighbour's
     * ground, water or ice for post-processing, so it can flow.
     */
    private static int falls(ChunkAccess chunk, Work w) {
        int marked = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            Col c = w.col(lx, lz);
            // Only water above the ground whose top is at or above y 63 is considered.
            if (c.waterTop <= c.top || c.waterTop < 63) continue;
            int lowest = c.waterTop + 1;
            for (int[] d : NEIGHBOURS) {
                TallColumn n = w.near(lx + d[0], lz + d[1]);
                int reach = Math.max(n.ground(),
                        Math.max(n.waterLevel() - 1, n.floatingIceTop()));
                // The lowest is the height just above the lowest neighbour's ground, water or
                // floating ice. Water from there up to waterTop has an open side and is marked so
                // it can flow.
                lowest = Math.min(lowest, reach + 1);
            }
            for (int y = Math.max(lowest, c.top + 1); y <= c.waterTop
                    && y <= chunk.getMaxY(); y++) {
                chunk.markPosForPostProcessing(pos.set(w.minX + lx, y, w.minZ + lz));
                marked++;
            }
        }
        return marked;
    }

    private static final int[][] NEIGHBOURS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private static LevelChunkSection single(BlockState state, LevelChunkSection old) {
        return new LevelChunkSection(new PalettedContainer<>(state, STATES), old.getBiomes());
    }

    /** The one block filling a column over {@code y0..y1}, or {@code null}
     * when the column is not one block there. */
    static @Nullable BlockState single(Col c, int y0, int y1) {
        if (y0 > c.top) {
            if (y1 >= c.floatBottom && y0 <= c.floatTop) {
                if (y0 >= c.floatBottom && y1 <= c.floatTop
                        && (y1 < c.floatTop || c.floatTop < 63)) {
                    return floating(c, y0);
                }
                return null; // part ice, part water or air
            }
            // For a column with no water, waterTop equals top, so every window above top is air.
            if (y1 <= c.waterTop) return WATER;
            return y0 > c.waterTop ? AIR : null;
        }
        // A window counts as one strata run only if it lies wholly below the soil layer and above
        // the bedrock zone.
        if (y1 <= c.top && y1 < c.top - c.groundDepth && y0 > BEDROCK_TOP) {
            int r = c.runAt(y1);
            // The window is uniform only if the run at its top reaches down to y0. A null run
            // state, the mixed run, still returns null.
            return c.runBottom[r] <= y0 ? c.runState[r] : null;
        }
        return null;
    }

    /** The block more than half the columns are, or air when none is. */
    private static BlockState dominant(BlockState[] runs) {
        BlockState[] seen = new BlockState[8];
        int[] counts = new int[8];
        int kinds = 0;
        for (BlockState run : runs) {
            if (run == null) continue;
            int k = 0;
            while (k < kinds && seen[k] != run) k++;
            if (k == kinds) {
                // With more than eight distinct blocks the extra ones go uncounted. This cannot
                // change the result, because a majority block is always among the first eight
                // seen.
                if (kinds == seen.length) continue; // no room left: not counted
                seen[kinds++] = run;
            }
            counts[k]++;
        }
        BlockState best = AIR;
        // A block must fill more than 128 of the 256 columns to win; otherwise air is returned and
        // the caller keeps its section as the base.
        int most = 256 / 2;
        for (int k = 0; k < kinds; k++) {
            if (counts[k] > most) {
                most = counts[k];
                best = seen[k];
            }
        }
        return best;
    }

    /** Writes the column's blocks over the section window, one run at a time. */
    private void fillColumn(Work w, LevelChunkSection section, Col c,
                            int lx, int lz, int y0, int y1, BlockState present) {
        int x = w.minX + lx, z = w.minZ + lz;
        for (int y = y1; y >= y0; ) {
            BlockState state;
            int bottom;
            if (y > c.top) {
                // Water or floating ice may be the highest block, and anything above the higher of
                // the two is air.
                int surface = Math.max(c.waterTop, c.floatTop);
                if (y > surface) {
                    state = AIR;
                    bottom = Math.max(y0, surface + 1);
                } else if (y >= c.floatBottom) {
                    state = floating(c, y);
                    // The snow cap is a single block.
                    bottom = state == SNOW_BLOCK ? y : Math.max(y0, c.floatBottom);
                } else {
                    state = WATER;
                    bottom = Math.max(y0, c.top + 1);
                }
            } else if (y < c.top - c.groundDepth && y > BEDROCK_TOP) {
                int r = c.runAt(y);
                BlockState run = c.runState[r];
                if (run == null) {
                    state = strataAt(c, x, y, z);
                    bottom = y;
                } else {
                    state = run;
                    // Run writes stop above BEDROCK_TOP, so the bedrock zone is left to base().
                    bottom = Math.max(Math.max(y0, c.runBottom[r]), BEDROCK_TOP + 1);
                }
            } else {
                state = base(c, x, y, z);
                bottom = y;
            }
            // Blocks that already equal the dominant fill are skipped.
            if (state != present) {
                for (int yy = bottom; yy <= y; yy++) section.setBlockState(lx, yy & 15, lz, state, false);
            }
            y = bottom - 1;
        }
    }

    /** A bit mask of the section's 4x8x4 cells that may hold caves. */
    private int cells(Work w, int y0, double[] b, Stats stats) {
        CaveLattice l = w.lattice;
        int mask = 0;
        for (int cj = 0; cj < 2; cj++) {
            int a = y0 + cj * 8;
            // A section has two 8-block cell layers; cj picks the lower or upper one.
            int top = a + 8 - 1;
            if (a > w.maxCeiling || top < CAVE_FLOOR) continue; // no cave reaches here
            // J counts 8-block layers from MIN_Y. This is the lattice's vertical cell index.
            int j = (a - MIN_Y) / 8;
            for (int ci = 0; ci < 4; ci++) for (int ck = 0; ck < 4; ck++) {
                int zones = 0;
                for (int dx = 0; dx < 4; dx++) for (int dz = 0; dz < 4; dz++) {
                    zones |= w.col(ci * 4 + dx, ck * 4 + dz).zones(a, top);
                }
                if (zones != 0 && mayCarve(l, ci, j, ck, zones, b)) {
                    // The bit index is ci * 8 + cj * 4 + ck, matching the decoding in carve: ck in
                    // bits 0-1, cj in bit 2, ci in bits 3-4, so 32 bits cover all 4x2x4 cells.
                    mask |= 1 << (((ci * 2 + cj) * 4) + ck);
                    stats.carvedCells++;
                } else stats.skippedCells++;
            }
        }
        return mask;
    }

    /** Whether a cell touching the given zones may hold anything carved,
     * judged from the lattice's bounds over the cell. */
    private static boolean mayCarve(CaveLattice l, int i, int j, int k, int zones, double[] b) {
        // The bit tests follow the zone constants: BAND 1, COOL 2, CAVERNS 4, HOT 8, MAGMA 16.
        // These checks use the deepest band values, the lowest thresholds and widest tunnels, so
        // no carvable block is missed.
        if ((zones & 3) != 0) { // band and cool zones
            boolean band = (zones & 1) != 0;
            l.bounds(0, i, j, k, b);
            // EPS gives slack so a cell is never wrongly skipped when a bound lands exactly on a
            // threshold.
            if (b[1] > (band ? BAND_CHEESE_DEEP : COOL_CHEESE) - EPS) return true;
            if (mayTunnel(l, i, j, k, band ? BAND_TUNNEL_DEEP : COOL_TUNNEL, b)) return true;
        }
        if ((zones & 4) != 0) {
            l.bounds(3, i, j, k, b);
            if (b[1] > HALL_CAVERNS - EPS) return true;
            if (mayTunnel(l, i, j, k, CAVERN_TUNNEL, b)) return true;
        }
        if ((zones & 8) != 0) {
            l.bounds(3, i, j, k, b);
            // HOT and MAGMA test down to the shell threshold, so the linings are also reached.
            if (b[1] > HALL_HOT - SHELL - EPS) return true;
        }
        if ((zones & 16) != 0) {
            l.bounds(3, i, j, k, b);
            return b[1] > HALL_MAGMA - SHELL - EPS;
        }
        return false;
    }

    /** Whether {@link #tunnel} may hold anywhere in a cell. */
    private static boolean mayTunnel(CaveLattice l, int i, int j, int k, double width, double[] b) {
        l.bounds(1, i, j, k, b);
        // A tunnel needs both fields near zero. If either field's least magnitude over the cell is
        // at least the width, the cell cannot hold one.
        if (CaveLattice.leastMagnitude(b[0], b[1]) >= width + EPS) return false;
        l.bounds(2, i, j, k, b);
        return CaveLattice.leastMagnitude(b[0], b[1]) < width + EPS;
    }

    /** Carves the cells set in {@code mask}, block by block. */
    private void carve(Work w, LevelChunkSection section, int y0, int mask) {
        // Each pass clears the lowest set bit, so every marked cell is visited once.
        for (int bits = mask; bits != 0; bits &= bits - 1) {
            int index = Integer.numberOfTrailingZeros(bits);
            int ck = index & 3, cj = (index >> 2) & 1, ci = index >> 3;
            for (int lx = ci * 4; lx < ci * 4 + 4; lx++) for (int lz = ck * 4; lz < ck * 4 + 4; lz++) {
                Col c = w.col(lx, lz);
                for (int ly = cj * 8; ly < cj * 8 + 8; ly++) {
                    BlockState cave = carve(w.lattice, c, lx, y0 + ly, lz);
                    // The shell test reads the section's current block, which may already be a
                    // cave block or ore.
                    if (cave != null && (!isShell(cave) || isHost(section.getBlockState(lx, ly, lz)))) {
                        section.setBlockState(lx, ly, lz, cave, false);
                    }
                }
            }
        }
    }

    // --- Ores ---------------------------------------------------------------

    /** Whether any deposit near the chunk reaches the section's heights. */
    private static boolean oresMayReach(Work w, int y0, int y1) {
        for (DeepDeposits.Deposit deposit : w.deposits) {
            if (deposit.meetsHeights(y0, y1)) return true;
        }
        return false;
    }

    /** Turns the host blocks of the section that lie in a deposit into its
     * ore; returns how many were placed. */
    private int ores(Work w, LevelChunkSection section, int y0, int y1) {
        int placed = 0;
        for (DeepDeposits.Deposit deposit : w.deposits) {
            if (!deposit.meetsHeights(y0, y1)) continue;
            int x0 = Math.max(w.minX, deposit.x() - deposit.rx());
            int x1 = Math.min(w.minX + 15, deposit.x() + deposit.rx());
            int ya = Math.max(y0, deposit.y() - deposit.ry());
            int yb = Math.min(y1, deposit.y() + deposit.ry());
            int z0 = Math.max(w.minZ, deposit.z() - deposit.rz());
            int z1 = Math.min(w.minZ + 15, deposit.z() + deposit.rz());
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) for (int y = ya; y <= yb; y++) {
                if (!deposits.has(deposit, x, y, z)) continue;
                int lx = x - w.minX, lz = z - w.minZ;
                // Ore replaces only host rock, so caves, shells, soil and ice carved or laid
                // earlier keep their blocks.
                if (isHost(section.getBlockState(lx, y & 15, lz))) {
                    section.setBlockState(lx, y & 15, lz, deposit.kind().ore, false);
                    placed++;
                }
            }
        }
        return placed;
    }

    /** Sets the world-generation heightmaps from the column tables and the
     * filled sections. */
    private static void heightmaps(ChunkAccess chunk, Work w) {
        Heightmap floor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Predicate<BlockState> solid = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
        int minY = chunk.getMinY(), maxY = chunk.getMaxY();
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            Col c = w.col(lx, lz);
            boolean surfaced = false, floored = false;
            // Floating ice tops the column.
            if (c.floatTop > c.top && c.floatTop <= maxY) {
                BlockState ice = floating(c, c.floatTop);
                surface.update(lx, c.floatTop, lz, ice);
                surfaced = true;
                if (solid.test(ice)) {
                    floor.update(lx, c.floatTop, lz, ice);
                    floored = true;
                }
            }
            // Without floating ice, a water surface sets the world-surface map and the scan below
            // finds the floor.
            if (!surfaced && c.waterTop > c.top && c.waterTop <= maxY && c.waterTop >= minY) {
                surface.update(lx, c.waterTop, lz, WATER);
                surfaced = true;
            }
            // The scan stops as soon as both maps are set, and it reads the filled sections, so
            // caves and ores are counted.
            for (int y = Math.min(c.top, maxY); y >= minY && !(surfaced && floored); y--) {
                BlockState state = chunk.getSection(chunk.getSectionIndex(y)).getBlockState(lx, y & 15, lz);
                if (!surfaced && !state.isAir()) {
                    surface.update(lx, y, lz, state);
                    surfaced = true;
                }
                if (!floored && solid.test(state)) {
                    floor.update(lx, y, lz, state);
                    floored = true;
                }
            }
        }
    }

    /** The base blocks of one column: no caves, no ore. */
    BlockState[] baseColumn(int x, int z, int minY, int height) {
        Col c = column(x, z);
        BlockState[] out = new BlockState[height];
        for (int i = 0; i < height; i++) out[i] = base(c, x, minY + i, z);
        return out;
    }
}
