/*
 * Computes underground deposits for one periodic world from its seed and a per-column source.
 * Every query hashes or samples wrapped coordinates, so the same inputs always give the same
 * seams, bands, aquifers, pipes, pockets and springs. Chunk generation calls near once per chunk
 * to gather the kimberlite pipes and gas pockets that can reach it, then layers per column to
 * build a priority-sorted band list, then rock per block to swap host stone for the winning band's
 * block. Pipe fields, springs, pocket sites and pocket descriptions are built on first use and
 * cached in atomic arrays shared between callers. withSpring reshapes surface columns for spring
 * pools, and describe builds a one-line diagnostic from the same queries.
 */
package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.GasMix;
import com.melnevex.core.environment.Underground;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Deposits for the tall worlds: coal seams, banded iron, aquifers, kimberlite pipes, gas pockets,
 * river placers and springs. Everything is a pure function of seed and coordinates, periodic on
 * the world's size, so a re-gen finds the same deposits.
 *
 * <ul>
 *   <li><b>Coal</b> — up to three folded seams under basins, thinning to nothing at the mask edge.
 *       None on airless worlds.
 *   <li><b>Fuel gases</b> — {@link #coalGas} in the seams, firedamp pockets on seam roofs and
 *       blackdamp pockets deeper down, each with its {@code GasMix}.
 *   <li><b>Iron</b> — banded iron under interior columns; <b>gold</b> and <b>tin</b> placers in
 *       river beds.
 *   <li><b>Kimberlite pipes</b> — fields of pipes under interior land reaching down from -70; some
 *       carry scattered diamond ore.
 *   <li><b>Aquifers</b> — sandstone lenses under basins, wet where the lens is thick, with a head
 *       of smoothed ground + 8. {@link #spring} puts surface pools where that head stands above
 *       the ground.
 *   <li><b>Pockets</b> — firedamp and blackdamp voids (see {@link #pockets}) that carve to air,
 *       kept away from aquifers.
 * </ul>
 * Deposits only replace host stone.
 */
final class TallGeology {
    /**
     * Placers need a river surface standing above this y.
     */
    private static final int SEA = 63;

    /** Blocks of cover every ore band keeps below the ground. */
    static final int COVER = 24;
    /** The highest y any deposit band may reach. */
    static final int LAYER_TOP = -66;

    // ---- coal -----------------------------------------------------------------------------------
    static final int COAL_TOP = -76;
    /**
     * The top seam sits between COAL_TOP and this many blocks lower, picked by coalTop: a field
     * value of 0 gives 24 * 0.5 = 12, so the top seam centres near -88 before folding.
     */
    static final int COAL_TOP_SPREAD = 24;
    static final int SEAMS = 3;
    /**
     * Seam-to-seam gap is this base plus up to SEAM_SPACING_SPREAD, so a field value of 0 gives 24
     * + 7 = 31 blocks between seam centres.
     */
    static final int SEAM_SPACING = 24;
    static final int SEAM_SPACING_SPREAD = 14;
    /** mask ≤ this holds no coal. */
    static final double COAL_MASK = -0.30;

    // ---- iron bands -----------------------------------------------------------------------------
    static final int BIF_TOP = -84;
    /**
     * Band tops spread this far below BIF_TOP, before the cap under LAYER_TOP and the ground
     * cover.
     */
    static final int BIF_TOP_SPREAD = 160;
    /**
     * Base band thickness; bandedIron adds up to BIF_THICK_SPREAD and then caps it by how far the
     * mask clears BIF_MASK.
     */
    static final int BIF_THICK = 9;
    static final int BIF_THICK_SPREAD = 8;
    static final double BIF_MASK = -0.05;
    /** Share of band blocks that turn to ore, so bands read as broken beds, not a solid wall. */
    static final double IRON_BAND_FILL = 0.45;

    // ---- aquifers -------------------------------------------------------------------------------
    static final int AQUIFER_TOP = -78;
    static final int AQUIFER_TOP_SPREAD = 90;
    /** Head rises this many blocks over the smoothed ground. */
    static final int HEAD_RISE = 8;
    static final double AQUIFER_MASK = -0.25;
    /** The aquifer holds water only where the mask is above this. */
    static final double AQUIFER_WET = -0.15;

    // ---- river placers ---------------------------------------------------------------------------
    static final int CLEAR = 6;

    // ---- kimberlite pipes ------------------------------------------------------------------------
    static final int FIELD_CELL = 256;
    /**
     * Share of field cells that hold pipes at all; a cell must also centre on dry interior land.
     */
    static final double FIELD_CHANCE = 0.40;
    /** The top of every pipe. */
    static final int PIPE_TOP = -70;
    /** Share of diamond-pipe kimberlite that turns to diamond ore. */
    static final double DIAMOND_SHARE = 0.0015;

    // ---- pockets ---------------------------------------------------------------------------------
    static final double FIREDAMP_CHANCE = 0.15;
    /**
     * Base blackdamp chance for columns that are neither volcanic nor basin.
     */
    static final double BLACKDAMP_CHANCE = 0.03;
    /** Blackdamp chance under volcanic and basin columns. */
    static final double BLACKDAMP_CHANCE_RICH = 0.06;

    // ---- springs ---------------------------------------------------------------------------------
    static final int SPRING_CELL = 128;
    /**
     * Share of spring cells that even try to place a spring; most tries still fail the ground and
     * aquifer checks in makeSpring.
     */
    static final double SPRING_CHANCE = 0.70;
    /** Most a spring's neighbourhood may vary in ground height. */
    static final int SPRING_RELIEF = 3;

    // ---- river placers ---------------------------------------------------------------------------
    static final double GOLD_PLACER_FILL = 0.22;
    /**
     * Share of placer-layer blocks that roll to tin ore; the rest stay host.
     */
    static final double TIN_PLACER_FILL = 0.20;

    /** What fills one replaced stone. Priority is declaration order: earlier wins. */
    enum Layer {
        /** A gas pocket's void, carved to air. */
        VOID,
        /** The wet part of an aquifer. */
        WATER,
        /** Aquifer walls. */
        SANDSTONE,
        KIMBERLITE,
        DIAMOND_KIMBERLITE,
        COAL,
        BANDED_IRON,
        GOLD_PLACER,
        TIN_PLACER;

        /**
         * True for the two kinds that put air or water in place of stone rather than another
         * solid.
         */
        boolean sealed() {
            return this == VOID || this == WATER;
        }
    }

    /** One column's replacement bands, sorted by layer priority. */
    static final class Layers {
        /**
         * Count of filled slots; array entries at n and beyond are unused.
         */
        int n;
        /** Parallel arrays; param is the coal seam index or the iron band top, else 0. */
        int[] lo = new int[8];
        int[] hi = new int[8];
        int[] param = new int[8];
        Layer[] kind = new Layer[8];
        /**
         * Union bounds of every band added, so rock and meets can reject a y without scanning;
         * they keep their sentinels while n is 0.
         */
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        /**
         * Adds one band, dropping inverted ranges, so callers may pass empty coal seams without
         * checking. Full arrays double. Adding COAL and then VOID leaves VOID at index 0, because
         * VOID's ordinal is lower.
         */
        void add(Layer k, int from, int to, int p) {
            if (to < from) return;
            if (n == kind.length) {
                lo = Arrays.copyOf(lo, n * 2); hi = Arrays.copyOf(hi, n * 2);
                param = Arrays.copyOf(param, n * 2); kind = Arrays.copyOf(kind, n * 2);
            }
            // Insertion sort by ascending priority; ties keep insertion order.
            int i = n++;
            while (i > 0 && kind[i - 1].ordinal() > k.ordinal()) {
                lo[i] = lo[i - 1]; hi[i] = hi[i - 1]; param[i] = param[i - 1]; kind[i] = kind[i - 1];
                i--;
            }
            lo[i] = from; hi[i] = to; param[i] = p; kind[i] = k;
            min = Math.min(min, from); max = Math.max(max, to);
        }

        /** Does any layer touch {@code [y0..y1]}? */
        boolean meets(int y0, int y1) {
            // The min/max test rejects most queries before the per-band overlap scan.
            if (n == 0 || y1 < min || y0 > max) return false;
            for (int i = 0; i < n; i++) {
                if (y1 >= lo[i] && y0 <= hi[i]) return true;
            }
            return false;
        }
    }

    /** The per-column source the deposits read depths against. */
    interface Columns {
        TallColumn at(int x, int z);
    }

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();
    private static final BlockState SANDSTONE = Blocks.SANDSTONE.defaultBlockState();
    /**
     * Kimberlite is drawn as smooth basalt and is package-visible, unlike the other fill states.
     */
    static final BlockState KIMBERLITE = Blocks.SMOOTH_BASALT.defaultBlockState();

    private final int wx;
    private final int wz;
    private final int minY;
    /** minY (+16 on traversable centres) + 8: the lowest a pipe may reach. */
    private final int bodyBottom;
    private final boolean airless;
    private final Columns columns;
    private final TallRelief relief;

    /**
     * Hash source for per-block rolls and for the cached field, pocket and spring cells.
     */
    private final PeriodicNoise noise;
    private final PeriodicField coalMask;
    private final PeriodicField coalTop;
    private final PeriodicField coalFold;
    private final PeriodicField coalSpacing;
    private final PeriodicField coalThick;
    private final PeriodicField bifMask;
    private final PeriodicField bifDepth;
    private final PeriodicField bifFold;
    private final PeriodicField bifThick;
    private final PeriodicField aquiferMask;
    private final PeriodicField aquiferDepth;
    private final PeriodicField aquiferLens;
    private final PeriodicField placerPatch;
    /**
     * Number of pipe-field cells across the world; fieldW and fieldD are their real-valued sizes,
     * so the cells tile the whole width with no leftover strip.
     */
    private final int fieldsX;
    private final int fieldsZ;
    private final int springsX;
    private final int springsZ;
    private final double fieldW;
    private final double fieldD;
    /**
     * One lazily built Field per cell, indexed cj * fieldsX + ci.
     */
    private final AtomicReferenceArray<Field> fields;
    /**
     * One lazily built Spring per spring cell, holding Spring.NONE where no spring fits.
     */
    private final AtomicReferenceArray<Spring> springs;
    /** Hashed per-chunk cache of pocket sites. */
    private final AtomicReferenceArray<Sites> sites = new AtomicReferenceArray<>(64 * 64);
    /** Hashed cache of {@link #describe(PocketSite)} results. */
    private final AtomicReferenceArray<Described> described = new AtomicReferenceArray<>(64 * 64);
    /**
     * Must stay a power of two, because slots are picked by masking a hash with SITE_SLOTS - 1.
     */
    private static final int SITE_SLOTS = 64 * 64;
    /** Width of a spring's rim beyond its pool radius. */
    static final double RIM = 1.5;

    TallGeology(PlanetSettings settings, TallRelief relief, Columns columns) {
        this.wx = settings.blocksX();
        this.wz = settings.blocksZ();
        this.minY = settings.layout().minY();
        this.airless = settings.profile().airless();
        // Traversable centres lift the lowest pipe root 16 blocks higher.
        this.bodyBottom = settings.layout().minY() + (settings.traversableCentre() ? 16 : 0) + 8;
        this.relief = relief;
        this.columns = columns;
        long seed = settings.seed();
        // Each stream gets its own salt number so the fields below do not correlate with each
        // other.
        this.noise = new PeriodicNoise(salt(seed, 400));
        this.coalMask = new PeriodicField(salt(seed, 401), wx, wz, 700, 2, 0.5);
        this.coalTop = new PeriodicField(salt(seed, 402), wx, wz, 1200, 2, 0.5);
        this.coalFold = new PeriodicField(salt(seed, 403), wx, wz, 240, 2, 0.5);
        this.coalSpacing = new PeriodicField(salt(seed, 404), wx, wz, 900, 1, 0.5);
        this.coalThick = new PeriodicField(salt(seed, 405), wx, wz, 180, 2, 0.5);
        this.bifMask = new PeriodicField(salt(seed, 411), wx, wz, 900, 2, 0.5);
        this.bifDepth = new PeriodicField(salt(seed, 412), wx, wz, 1400, 2, 0.5);
        this.bifFold = new PeriodicField(salt(seed, 413), wx, wz, 200, 2, 0.5);
        this.bifThick = new PeriodicField(salt(seed, 414), wx, wz, 400, 1, 0.5);
        this.aquiferMask = new PeriodicField(salt(seed, 421), wx, wz, 800, 2, 0.5);
        this.aquiferDepth = new PeriodicField(salt(seed, 422), wx, wz, 900, 1, 0.5);
        this.aquiferLens = new PeriodicField(salt(seed, 423), wx, wz, 160, 2, 0.5);
        this.placerPatch = new PeriodicField(salt(seed, 431), wx, wz, 220, 2, 0.5);
        // Rounds to the nearest whole number of 256-block cells: a 1000-block world gives
        // round(3.906) = 4 cells of 250 blocks each.
        this.fieldsX = Math.max(1, Math.round(wx / (float) FIELD_CELL));
        this.fieldsZ = Math.max(1, Math.round(wz / (float) FIELD_CELL));
        this.fieldW = (double) wx / fieldsX;
        this.fieldD = (double) wz / fieldsZ;
        this.fields = new AtomicReferenceArray<>(fieldsX * fieldsZ);
        // Whole 128-block cells only: a 1000-block world gets 7 cells covering 896 blocks, and the
        // last 104 blocks never hold a spring.
        this.springsX = wx / SPRING_CELL;
        this.springsZ = wz / SPRING_CELL;
        // Guards the array size against a negative product.
        this.springs = new AtomicReferenceArray<>(Math.max(0, springsX * springsZ));
    }

    private static long salt(long seed, int field) {
        // Spreads each field number across the seed by an odd multiplier before mixing, so
        // neighbouring numbers give unrelated salts.
        return PeriodicNoise.mix(seed + field * 0x9E3779B97F4A7C15L);
    }

    private static double unit(long hash, int shift) {
        // Reads one 16-bit slice of the hash as a fraction in [0, 1); shifts 0, 16, 32 and 48 read
        // disjoint slices of one hash.
        return ((hash >>> shift) & 0xFFFF) / 65536.0;
    }

    /** A stable [0,1) per (wrapped column, y, channel). */
    double random(int x, int y, int z, int salt) {
        // Wrapping x and z first keeps the roll periodic with the world; y and the channel salt
        // are folded into one hash input.
        long h = noise.hash(Math.floorMod(x, wx), Math.floorMod(z, wz), y * 31 + salt);
        // The top 53 bits scaled by 2^-53 fill the whole double mantissa, so the result lies in
        // [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    private static boolean basin(TallColumn.Province p) {
        // Passive margins count as basin for coal, aquifers, pockets and springs.
        return p == TallColumn.Province.BASIN || p == TallColumn.Province.PASSIVE_MARGIN;
    }

    private static boolean shallow(TallColumn c) {
        // Columns with a floor are excluded from every deposit that calls this.
        return c.floor() == null;
    }

    /**
     * The coal seams of a column, written into {@code lo}/{@code hi} (an empty seam has
     * {@code hi < lo}). Returns whether any seam exists.
     */
    boolean coal(int x, int z, TallColumn c, int[] lo, int[] hi) {
        // No coal on airless bodies.
        if (airless || c.profile().airless()) return false;
        // Coal needs a basin-type province and no floor.
        if (!basin(c.province()) || !shallow(c)) return false;
        double mask = coalMask.at(x, z);
        if (mask <= COAL_MASK) return false;
        // Trace with every field at 0 and mask 0: top = -76 - 12 = -88, fold 0, spacing 31, edge =
        // (0.30 * 12) = 3, so seams centre at -88, -119 and -150.
        int top = COAL_TOP - (int) (COAL_TOP_SPREAD * (0.5 + 0.5 * coalTop.at(x, z)));
        int fold = (int) Math.round(5 * coalFold.at(x, z));
        int spacing = SEAM_SPACING + (int) (SEAM_SPACING_SPREAD * (0.5 + 0.5 * coalSpacing.at(x, z)));
        // Seams thin to nothing towards the mask edge.
        int edge = (int) ((mask - COAL_MASK) * 12.0);
        boolean any = false;
        for (int i = 0; i < SEAMS; i++) {
            int yc = top + fold - i * spacing;
            // Offset sample points give each seam its own thickness from the same field.
            double v = coalThick.at(x + i * 1709, z - i * 977);
            // Thickness 0 below -0.45, otherwise 1 to 3: v = 0 gives 1 + (int) 0.99 = 1, v = 0.5
            // gives 1 + (int) 2.09 = 3.
            int t = v < -0.45 ? 0 : Math.min(3, 1 + (int) ((v + 0.45) * 2.2));
            t = Math.min(t, edge);
            // A seam of thickness 3 centred at -88 spans -89 to -87; thickness 1 spans just -88.
            int l = yc - t / 2;
            int h = l + t - 1;
            // A seam is kept only if its roof keeps COVER blocks under the ground and stays at or
            // below LAYER_TOP; otherwise it is written empty as hi = lo - 1 so callers can test hi
            // < lo.
            if (t > 0 && h <= c.ground() - COVER && h <= LAYER_TOP) { lo[i] = l; hi[i] = h; any = true; }
            else { lo[i] = yc; hi[i] = yc - 1; }
        }
        return any;
    }

    /** Seam gas content at a block, or 0 outside any coal seam. */
    double coalGas(int x, int y, int z) {
        // Recomputes the column's seams on every call; callers that already hold them avoid this.
        TallColumn c = columns.at(x, z);
        int[] lo = new int[SEAMS];
        int[] hi = new int[SEAMS];
        if (!coal(x, z, c, lo, hi)) return 0;
        for (int i = 0; i < SEAMS; i++) {
            if (y < lo[i] || y > hi[i]) continue;
            // Returns on the first seam holding y, using the depth below the ground as cover.
            return gasContent(c.ground() - y);
        }
        return 0;
    }

    /** Seam gas by burial depth. */
    static double gasContent(int cover) {
        // Linear in burial depth beyond 40 blocks: cover 140 gives 0.2, cover 540 or more gives
        // 1.0, and shallow cover is held at the 0.05 floor.
        return Math.clamp((cover - 40) / 500.0, 0.05, 1.0);
    }

    /** The banded iron band of a column as {@code {top, bottom}}, or null. */
    int @Nullable [] bandedIron(int x, int z, TallColumn c) {
        // Iron needs interior land with no floor and a non-negative shore value.
        if (c.province() != TallColumn.Province.INTERIOR || !shallow(c)) return null;
        if (c.shore() < 0.0) return null;
        double mask = bifMask.at(x, z);
        if (mask <= BIF_MASK) return null;
        // Depth spread plus a fold of up to about 8 blocks: with both fields at 0 the top is -84 -
        // 80 = -164.
        int top = BIF_TOP - (int) (BIF_TOP_SPREAD * (0.5 + 0.5 * bifDepth.at(x, z)))
                + (int) Math.round(8 * bifFold.at(x, z));
        int thick = BIF_THICK + (int) (BIF_THICK_SPREAD * (0.5 + 0.5 * bifThick.at(x, z)));
        // Thickness thins towards the mask edge: mask 0 gives 3 + (int) 2.0 = 5, so a band that
        // would be 13 thick is cut to 5.
        thick = Math.min(thick, 3 + (int) ((mask - BIF_MASK) * 40.0));
        // The top is pulled down under LAYER_TOP and under the ground less COVER, keeping the
        // thickness.
        top = Math.min(top, Math.min(LAYER_TOP, c.ground() - COVER));
        // The pair is {top, bottom}, top first; layers and describe read index 0 as the higher y.
        return thick <= 0 ? null : new int[]{top, top - thick + 1};
    }

    /** Every third block down from the band top holds iron. */
    static boolean ironBand(int top, int y) {
        // With top -100 the ore rows are -100, -103, -106 and so on; the rows between stay host.
        return Math.floorMod(top - y, 3) == 0;
    }

    /**
     * The aquifer under a basin column: a sandstone lens, wet where the mask and lens are high
     * enough. {@code waterTop == MIN_VALUE} means dry.
     */
    Underground.@Nullable Aquifer aquifer(int x, int z, TallColumn c) {
        if (airless || c.profile().airless()) return null;
        if (!basin(c.province()) || !shallow(c)) return null;
        // Only land columns with a non-negative shore value, in basin-type provinces, carry an
        // aquifer.
        if (c.shore() < 0.0) return null;
        double mask = aquiferMask.at(x, z);
        if (mask <= AQUIFER_MASK) return null;
        // With the depth field at 0 the lens top is -78 - 45 = -123.
        int top = AQUIFER_TOP - (int) (AQUIFER_TOP_SPREAD * (0.5 + 0.5 * aquiferDepth.at(x, z)));
        // The lens top must sit at least 40 blocks under the ground.
        if (top > c.ground() - 40) return null;
        double lens = aquiferLens.at(x, z);
        // Water depth w is 0 to 3: the mask must clear AQUIFER_WET and the lens exceed -0.1, then
        // lens 0.4 gives 1 + (int) 2.0 = 3.
        int w = mask > AQUIFER_WET && lens > -0.1 ? Math.min(3, 1 + (int) ((lens + 0.1) * 4.0)) : 0;
        // Three blocks of wall plus the water depth: top -123 with w = 1 puts the bottom at -127.
        int bottom = top - 3 - w;
        // Sea level floors the smoothed ground before the rise: smoothed ground 70.4 gives a head
        // of round(78.4) = 78, and ground 50 gives 63 + 8 = 71.
        int head = (int) Math.round(Math.max(c.smoothedGround(), 63.0) + (double) HEAD_RISE);
        // When wet, the two inner values span w blocks from top - 1 - w up to top - 2; when dry
        // both are MIN_VALUE, the marker the callers test.
        return w > 0
                ? new Underground.Aquifer(top, bottom, top - 2, top - 1 - w, head)
                : new Underground.Aquifer(top, bottom, Integer.MIN_VALUE, Integer.MIN_VALUE, head);
    }

    /** One kimberlite pipe: its top and root radius and the depth its root reaches below -70. */
    record Pipe(int x, int z, int topRadius, int rootRadius, int depth, boolean diamonds) {
        /** The lowest kimberlite y at horizontal distance across the pipe, or {@code INT_MAX} outside. */
        int bottomAt(double d) {
            // Outside the top radius the pipe is absent, reported as MAX_VALUE.
            if (d > topRadius) return Integer.MAX_VALUE;
            int root = PIPE_TOP - depth;
            if (d <= rootRadius) return root;
            // The walls rise linearly from the root radius to the top radius: depth 400, root 6,
            // top 20 and d = 13 give -470 + ceil(400 * 7 / 14) = -270, and d = 20 reaches -70.
            return root + (int) Math.ceil(depth * (d - rootRadius) / (topRadius - rootRadius));
        }
    }

    /**
     * A field's pipes, stored as an unmodifiable list.
     */
    record Field(List<Pipe> pipes) {
        /**
         * Shared empty field for cells that hold no pipes.
         */
        static final Field NONE = new Field(List.of());
    }

    /**
     * Wraps the cell indexes so callers may pass cells past either world edge, then builds and
     * caches the field on first use.
     */
    Field field(int i, int j) {
        int ci = Math.floorMod(i, fieldsX);
        int cj = Math.floorMod(j, fieldsZ);
        int k = cj * fieldsX + ci;
        Field f = fields.get(k);
        if (f == null) {
            f = makeField(ci, cj);
            // If another caller stored a field first, this one returns its own copy, built from
            // the same cell inputs.
            fields.compareAndSet(k, null, f);
        }
        return f;
    }

    private Field makeField(int i, int j) {
        long h = noise.hash(i, j, 0x4B1B);
        // Roughly 40% of cells hold a field.
        if (unit(h, 0) >= FIELD_CHANCE) return Field.NONE;
        // The field centre lies in the middle 40% of its cell.
        int cx = (int) ((i + 0.3 + 0.4 * unit(h, 16)) * fieldW);
        int cz = (int) ((j + 0.3 + 0.4 * unit(h, 32)) * fieldD);
        TallColumn c = columns.at(cx, cz);
        // Fields centred on water or off interior land are dropped whole.
        if (c.province() != TallColumn.Province.INTERIOR || c.water()) return Field.NONE;
        // Three to eight pipes per field.
        int n = 3 + (int) (unit(h, 48) * 6);
        List<Pipe> pipes = new ArrayList<>(n);
        for (int p = 0; p < n; p++) {
            long g = noise.hash(i, j, 0x4B1B + 1 + p);
            double angle = unit(g, 0) * 2 * Math.PI;
            // Each pipe lies 20 to just under 90 blocks from the field centre, at a random angle.
            double dist = 20 + 70 * unit(g, 16);
            int px = cx + (int) Math.round(Math.cos(angle) * dist);
            int pz = cz + (int) Math.round(Math.sin(angle) * dist);
            // Top radius 10 to 26 and root radius 4 to 7 blocks.
            int top = 10 + (int) (unit(g, 32) * 17);
            int root = 4 + (int) (unit(g, 40) * 4);
            // Depth is 300 to 499 blocks, cut so the root never goes below bodyBottom.
            int depth = Math.min(300 + (int) (unit(g, 48) * 200), PIPE_TOP - bodyBottom);
            // The low byte under 86 marks a diamond pipe, about 86 in 256 pipes.
            pipes.add(new Pipe(px, pz, top, root, depth, (g & 0xFF) < 86));
        }
        return new Field(List.copyOf(pipes));
    }

    /**
     * A pre-generated gas pocket: an ellipsoid void on a coal seam roof (firedamp, {@code y} the
     * floor) or deep in the rock (blackdamp, {@code y} the centre). {@code mix} and
     * {@code overpressureKpa} flow to {@code Underground.Pocket} unchanged.
     */
    record PocketSite(Underground.Gas gas, int x, int y, int z, int rx, int ry, int rz,
                      int seam, GasMix mix, double overpressureKpa) {
        /** The void's height at normalised distance {@code d}, or 0 outside. */
        int heightAt(double d) {
            // Ellipsoid profile: with ry 3 at the centre firedamp is 3 tall and blackdamp 7; at d
            // = 0.8, k = 0.6, giving 2 and 5. Blackdamp heights are always odd so they centre on
            // y.
            if (d >= 1.0) return 0;
            double k = Math.sqrt(1.0 - d * d);
            return gas == Underground.Gas.FIREDAMP
                    ? Math.max(1, (int) Math.round(ry * k))
                    : 1 + 2 * (int) Math.round(ry * k);
        }

        /** Wrapped horizontal distance to (px, pz), scaled by the radii: 1 is the ellipse edge. */
        double distance(int px, int pz, int wx, int wz) {
            // Offsets are wrapped, so pockets near a world edge measure across the seam correctly.
            double dx = ContinentModel.wrap(px - x, wx) / rx;
            double dz = ContinentModel.wrap(pz - z, wz) / rz;
            return Math.sqrt(dx * dx + dz * dz);
        }

        /** Does this pocket's bounding box touch the column box {@code [minX..maxX] x [minZ..maxZ]}? */
        boolean meetsColumns(int minX, int minZ, int maxX, int maxZ, int wx, int wz) {
            // Compares the wrapped centre offset with the summed half-widths of the pocket and the
            // column box.
            double dx = ContinentModel.wrap((minX + maxX) / 2.0 - x, wx);
            double dz = ContinentModel.wrap((minZ + maxZ) / 2.0 - z, wz);
            return Math.abs(dx) <= rx + (maxX - minX) / 2.0 && Math.abs(dz) <= rz + (maxZ - minZ) / 2.0;
        }
    }

    /**
     * Keeps the key so a slot reused by another chunk is recognised as a miss.
     */
    private record Sites(long key, List<PocketSite> pockets) {}

    /** The pockets whose home chunk is {@code (chunkX, chunkZ)}, wrapped onto the world. */
    List<PocketSite> pockets(int chunkX, int chunkZ) {
        // Airless worlds hold no pockets.
        if (airless) return List.of();
        // Wraps chunk coordinates onto the world's chunk grid so the cache and hashes are
        // periodic.
        int tx = Math.floorMod(chunkX, wx >> 4);
        int tz = Math.floorMod(chunkZ, wz >> 4);
        // Packs both wrapped chunk coordinates into one key.
        long key = ((long) tx << 32) | (tz & 0xFFFFFFFFL);
        // Mixing before masking spreads neighbouring chunks across the slots; two chunks sharing a
        // slot just evict each other and get recomputed.
        int slot = (int) (PeriodicNoise.mix(key) & (SITE_SLOTS - 1));
        Sites s = sites.get(slot);
        if (s != null && s.key == key) return s.pockets;
        List<PocketSite> found = new ArrayList<>(2);
        PocketSite f = firedamp(tx, tz);
        if (f != null) found.add(f);
        PocketSite b = blackdamp(tx, tz);
        if (b != null) found.add(b);
        List<PocketSite> out = found.isEmpty() ? List.of() : List.copyOf(found);
        // The result is cached even when empty, so chunks without pockets also skip recomputation.
        sites.set(slot, new Sites(key, out));
        return out;
    }

    /** The methane pocket in this chunk, if a seam passes the depth and aquifer gates. */
    private @Nullable PocketSite firedamp(int tx, int tz) {
        long h = noise.hash(tx, tz, 0xF1DA);
        // About 15% of chunks try a firedamp pocket.
        if (unit(h, 0) >= FIREDAMP_CHANCE) return null;
        // The pocket column lies 4 to 11 blocks into the chunk on each axis.
        int x = (tx << 4) + 4 + (int) ((h >>> 16) & 0x7);
        int z = (tz << 4) + 4 + (int) ((h >>> 19) & 0x7);
        TallColumn c = columns.at(x, z);
        int[] lo = new int[SEAMS];
        int[] hi = new int[SEAMS];
        if (!coal(x, z, c, lo, hi)) return null;
        int first = (int) (((h >>> 22) & 0xFF) % SEAMS);    // roll the first seam to try; wrap past empty ones
        for (int k = 0; k < SEAMS; k++) {
            int s = (first + k) % SEAMS;
            // Empty seams are skipped; the loop wraps so every seam gets one try.
            if (hi[s] < lo[s]) continue;
            int floor = hi[s] + 1;                  // the pocket sits on the seam roof
            // Height is 2 or 3 blocks, later stored as ry.
            int height = 2 + (int) ((h >>> 26) & 0x1);
            int cover = c.ground() - floor;
            // The seam needs at least 60 blocks of cover, and the pocket roof must stay at or
            // below LAYER_TOP.
            if (cover < 60 || floor + height - 1 > LAYER_TOP) continue;
            // An aquifer near the chosen seam cancels the pocket outright instead of trying the
            // next seam.
            if (nearAquifer(x, z, c, floor, floor + height - 1)) return null;
            int rx = 3 + (int) ((h >>> 28) & 0x3);
            int rz = 3 + (int) ((h >>> 30) & 0x3);
            // Methane rises from 0.6 at 60 blocks cover to 0.95 at 660 or more: cover 360 gives
            // 0.6 + 0.35 * 0.5 = 0.775.
            double methane = 0.6 + 0.35 * Math.clamp((cover - 60) / 600.0, 0.0, 1.0);
            GasMix mix = GasMix.of(0.0, methane, 0.01);
            // Overpressure grows with cover and is capped at 2000: cover 80 gives 101.325 * 2 =
            // 202.65.
            double over = Math.min(101.325 * cover / 40.0, 2000.0);
            // y is the pocket floor and the seam index is stored so voidSpan can follow that
            // seam's roof in each column.
            return new PocketSite(Underground.Gas.FIREDAMP, x, floor, z, rx, height, rz, s, mix, over);
        }
        return null;
    }

    /** The blackdamp pocket in this chunk, if one fits between the hot rock and the cover. */
    private @Nullable PocketSite blackdamp(int tx, int tz) {
        long h = noise.hash(tx, tz, 0xB1AC);
        int x = (tx << 4) + 4 + (int) ((h >>> 16) & 0x7);
        int z = (tz << 4) + 4 + (int) ((h >>> 19) & 0x7);
        double roll = unit(h, 0);
        // A single roll serves both chances: rolls under 0.03 pass everywhere, and rolls from 0.03
        // up to 0.06 pass only in rich columns.
        if (roll >= BLACKDAMP_CHANCE_RICH) return null;
        TallColumn c = columns.at(x, z);
        if (!shallow(c)) return null;
        TallColumn.Province p = c.province();
        boolean rich = p.volcanic() || basin(p);
        // Rich columns are volcanic, basin or passive margin.
        if (!rich && roll >= BLACKDAMP_CHANCE) return null;
        // Keep the pocket at least 16 blocks above rock of 75 or hotter.
        int hot = TallTerrain.highestAtLeast(c, 75.0, Math.min(c.ground(), LAYER_TOP));
        // The pocket stays at or below -90 and at least 150 blocks under the ground.
        int top = Math.min(-90, c.ground() - 150);
        // Ground 100 with hot rock from -300 gives top -90 and bottom -284, leaving a 194-block
        // range.
        int bottom = Math.max(minY + 40, hot + 16);
        // Fewer than 16 blocks between the bounds leaves no room, so no pocket.
        if (top - bottom < 16) return null;
        // The centre is chosen in [bottom, top).
        int y = bottom + (int) (unit(h, 32) * (top - bottom));
        // Horizontal radii 4 to 7 and vertical radius 2 or 3.
        int rx = 4 + (int) ((h >>> 48) & 0x3);
        int rz = 4 + (int) ((h >>> 50) & 0x3);
        int ry = 2 + (int) ((h >>> 52) & 0x1);
        // The check covers the whole vertical extent, centre plus and minus ry.
        if (nearAquifer(x, z, c, y - ry, y + ry)) return null;
        // Oxygen 0.10 to 0.16 and carbon dioxide 0.06 to 0.15, with no methane and no
        // overpressure.
        double oxygen = 0.1 + 0.06 * unit(h, 22);
        double co2 = 0.06 + 0.09 * unit(h, 38);
        // Seam -1 marks no seam; voidSpan never reads it for blackdamp.
        return new PocketSite(Underground.Gas.BLACKDAMP, x, y, z, rx, ry, rz, -1,
                GasMix.of(oxygen, 0, co2), 0.0);
    }

    /** Whether the column's aquifer lies within six blocks of [from..to]. */
    private boolean nearAquifer(int x, int z, TallColumn c, int from, int to) {
        Underground.Aquifer aquifer = aquifer(x, z, c);
        // Any overlap with the lens widened by six blocks on each side counts as near.
        return aquifer != null && to >= aquifer.bottom() - 6 && from <= aquifer.top() + 6;
    }

    /** The pocket whose void holds block (x, y, z), or null. */
    @Nullable PocketSite pocketAt(int x, int y, int z) {
        // The column and its seams are computed only once a pocket actually covers (x, z).
        TallColumn c = null;
        int[] lo = new int[SEAMS];
        int[] hi = new int[SEAMS];
        boolean coal = false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Pocket centres sit 4 to 11 blocks into their home chunk and reach at most 7
                // blocks out, so only the 3 by 3 chunks around x, z can hold a pocket covering it.
                for (PocketSite p : pockets((x >> 4) + dx, (z >> 4) + dz)) {
                    int height = p.heightAt(p.distance(x, z, wx, wz));
                    if (height == 0) continue;
                    if (c == null) {
                        c = columns.at(x, z);
                        coal = coal(x, z, c, lo, hi);
                    }
                    // The same span rule as layers, so this finds exactly the pocket that was
                    // carved.
                    int[] span = voidSpan(p, c, coal, lo, hi, height);
                    if (span != null && y >= span[0] && y <= span[1]) return p;
                }
            }
        }
        return null;
    }

    /**
     * The void span {@code {bottom, top}} of {@code p} in column {@code c}, given the column's
     * coal seams, or {@code null} where the column carves nothing. Blackdamp centres on
     * {@code p.y}; firedamp sits on its seam's roof, capped at LAYER_TOP and below the cover.
     */
    static int @Nullable [] voidSpan(PocketSite p, TallColumn c, boolean coal, int[] lo, int[] hi, int height) {
        if (p.gas == Underground.Gas.BLACKDAMP) {
            // An odd height centres on y: height 7 gives half 3 and the span y-3 to y+3.
            int half = (height - 1) / 2;
            return new int[]{p.y - half, p.y + half};
        }
        // Firedamp follows its own seam's roof in this column, so the void bends with the folded
        // seam; where the seam is absent the stored floor p.y is used.
        int floor = coal && hi[p.seam] >= lo[p.seam] ? hi[p.seam] + 1 : p.y;
        // The roof is cut at LAYER_TOP rather than shifting the floor.
        int top = Math.min(floor + height - 1, LAYER_TOP);
        // A column whose roof would break into the cover band, or whose cut left no room, carves
        // nothing.
        return top < floor || top > c.ground() - COVER ? null : new int[]{floor, top};
    }

    /** The carvable volume of {@code p} in blocks. */
    int volume(PocketSite p) {
        // Sums voidSpan heights over the pocket's bounding rectangle, matching what layers carves.
        int v = 0;
        int[] lo = new int[SEAMS];
        int[] hi = new int[SEAMS];
        for (int dx = -p.rx; dx <= p.rx; dx++) {
            for (int dz = -p.rz; dz <= p.rz; dz++) {
                int x = p.x + dx;
                int z = p.z + dz;
                int height = p.heightAt(p.distance(x, z, wx, wz));
                if (height == 0) continue;
                TallColumn c = columns.at(x, z);
                // The scratch seam arrays are overwritten for each column.
                int[] span = voidSpan(p, c, coal(x, z, c, lo, hi), lo, hi, height);
                if (span != null) v += span[1] - span[0] + 1;
            }
        }
        return v;
    }

    private record Described(PocketSite site, Underground.Pocket pocket) {}

    /** The {@code Underground.Pocket} for {@code p}, cached. */
    Underground.Pocket describe(PocketSite p) {
        // Position plus gas kind picks the slot; the full equals check below catches collisions.
        long key = ((long) p.x << 32 | (p.z & 0xFFFFFFFFL)) ^ p.gas.ordinal();
        int slot = (int) (PeriodicNoise.mix(key) & (SITE_SLOTS - 1));
        Described d = described.get(slot);
        // A slot holding a different site is a miss and gets overwritten.
        if (d != null && d.site.equals(p)) return d.pocket;
        Underground.Pocket pocket = new Underground.Pocket(p.gas, p.x, p.y, p.z, p.rx, p.ry, p.rz,
                p.mix, p.overpressureKpa, volume(p));
        described.set(slot, new Described(p, pocket));
        return pocket;
    }

    /** The pipes and pockets that may reach a chunk, plus scratch seam arrays. */
    record Near(List<Pipe> pipes, List<PocketSite> pockets, int[] lo, int[] hi) {
        /**
         * Fresh scratch arrays that layers overwrites with each column's seams, so one Near serves
         * one chunk's columns.
         */
        Near(List<Pipe> pipes, List<PocketSite> pockets) { this(pipes, pockets, new int[SEAMS], new int[SEAMS]); }
    }

    /** Everything that could reach the columns of chunk {@code (chunkX, chunkZ)}, one block past each side. */
    Near near(int chunkX, int chunkZ) {
        // The box is the chunk plus one block on each side: 18 columns from minX to maxX.
        int minX = (chunkX << 4) - 1;
        int minZ = (chunkZ << 4) - 1;
        int maxX = minX + 17;
        int maxZ = minZ + 17;
        List<Pipe> pipes = new ArrayList<>(0);
        // Field cells to scan: pipes lie up to 90 blocks from their field centre.
        int reach = 117;
        // Floor division keeps negative coordinates in the correct cell; field wraps the indexes.
        int i0 = (int) Math.floor((minX - reach) / fieldW);
        int i1 = (int) Math.floor((maxX + reach) / fieldW);
        int j0 = (int) Math.floor((minZ - reach) / fieldD);
        int j1 = (int) Math.floor((maxZ + reach) / fieldD);
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                for (Pipe p : field(i, j).pipes()) {
                    // Wrapped offset from the box centre, which lies 8.5 blocks from each edge.
                    double dx = ContinentModel.wrap((minX + maxX) / 2.0 - p.x, wx);
                    double dz = ContinentModel.wrap((minZ + maxZ) / 2.0 - p.z, wz);
                    // The +9 is the box half-width rounded up; contains drops a pipe seen twice
                    // when the scanned cells wrap onto the same field.
                    if (Math.abs(dx) <= p.topRadius + 9 && Math.abs(dz) <= p.topRadius + 9 && !pipes.contains(p)) {
                        pipes.add(p);
                    }
                }
            }
        }
        List<PocketSite> pockets = new ArrayList<>(0);
        // Pockets reach at most one chunk from home, so 3 by 3 home chunks suffice.
        for (int cx = chunkX - 1; cx <= chunkX + 1; cx++) {
            for (int cz = chunkZ - 1; cz <= chunkZ + 1; cz++) {
                for (PocketSite p : pockets(cx, cz)) {
                    // Only pockets whose bounding box meets this chunk's columns are kept.
                    if (p.meetsColumns(minX, minZ, maxX, maxZ, wx, wz)) pockets.add(p);
                }
            }
        }
        return new Near(pipes, pockets);
    }

    /** The deposit bands of column {@code (x, z)}, or null if it has none. */
    @Nullable Layers layers(int x, int z, TallColumn c, Near near) {
        // Stays null until some band applies, so most columns cost no allocation.
        Layers out = null;
        int[] lo = near.lo();
        int[] hi = near.hi();
        boolean coal = coal(x, z, c, lo, hi);
        if (coal) {
            out = new Layers();
            // Adds all seams with their index as param; empty seams are dropped by add.
            for (int i = 0; i < SEAMS; i++) out.add(Layer.COAL, lo[i], hi[i], i);
        }
        int[] iron = bandedIron(x, z, c);
        if (iron != null) {
            if (out == null) out = new Layers();
            // The band top goes in param so at can pick ore rows with ironBand.
            out.add(Layer.BANDED_IRON, iron[1], iron[0], iron[0]);
        }
        Underground.Aquifer aquifer = aquifer(x, z, c);
        if (aquifer != null) {
            if (out == null) out = new Layers();
            // Sandstone covers the whole lens; the water band wins its rows by priority.
            out.add(Layer.SANDSTONE, aquifer.bottom(), aquifer.top(), 0);
            if (aquifer.waterTop() != Integer.MIN_VALUE) {
                out.add(Layer.WATER, aquifer.waterBottom(), aquifer.waterTop(), 0);
            }
        }
        for (Pipe p : near.pipes()) {
            double d = Math.hypot(ContinentModel.wrap(x - p.x, wx), ContinentModel.wrap(z - p.z, wz));
            int bottom = p.bottomAt(d);
            // Pipes are skipped where their -70 top would enter the cover band, that is where the
            // ground is below -46.
            if (bottom == Integer.MAX_VALUE || PIPE_TOP > c.ground() - COVER) continue;
            if (out == null) out = new Layers();
            // Every pipe runs from its bottom at this distance up to -70.
            out.add(p.diamonds ? Layer.DIAMOND_KIMBERLITE : Layer.KIMBERLITE, bottom, PIPE_TOP, 0);
        }
        // Pocket voids come last in code yet win by priority.
        for (PocketSite p : near.pockets()) {
            int height = p.heightAt(p.distance(x, z, wx, wz));
            if (height == 0) continue;
            int[] span = voidSpan(p, c, coal, lo, hi, height);
            if (span == null) continue;
            if (out == null) out = new Layers();
            out.add(Layer.VOID, span[0], span[1], 0);
        }
        return out;
    }

    /** The placer a column's river bed earns, if any. */
    @Nullable Layer placer(int x, int z, TallColumn c) {
        if (airless || c.profile().airless()) return null;
        // Only non-negative-shore water columns with no floor.
        if (!c.water() || c.shore() < 0.0 || c.floor() != null) return null;
        // Ice, river surfaces at or below sea level and water deeper than ten blocks all rule out
        // placers.
        if (c.ice() > 0 || c.waterLevel() <= SEA || c.floorDepth() > 10.0) return null;
        boolean river = c.biome() == PlanetBiome.RIVER || c.biome() == PlanetBiome.FROZEN_RIVER;
        if (!river) return null;
        // Patches above 0.15 only, so placers come in stretches along a river.
        if (placerPatch.at(x, z) <= 0.15) return null;
        // Strong arc drainage gives gold and takes precedence over tin.
        if (relief.arcDrainage(x, z) >= 0.5) return Layer.GOLD_PLACER;
        if (c.province() == TallColumn.Province.INTERIOR || c.province() == TallColumn.Province.BASIN) {
            // Tin needs interior or basin rivers with smoothed ground of at least 153.
            if (c.smoothedGround() >= 153.0) return Layer.TIN_PLACER;
        }
        return null;
    }

    /** What goes in place of one replaced stone, or null to keep {@code host}. */
    @Nullable BlockState at(Layers l, int i, int x, int y, int z, BlockState host) {
        // The switch covers every Layer kind; null lets a lower-priority band at the same y answer
        // instead.
        return switch (l.kind[i]) {
            case VOID -> AIR;
            case WATER -> WATER;
            case SANDSTONE -> SANDSTONE;
            case KIMBERLITE -> KIMBERLITE;
            case DIAMOND_KIMBERLITE ->
                    random(x, y, z, 0xD1A) < DIAMOND_SHARE ? DeepDeposits.Kind.DIAMOND.ore(host) : KIMBERLITE;
            case COAL -> DeepDeposits.Kind.COAL.ore(host);
            // Iron is tested only on every third row, and then 45% of those blocks turn to ore.
            case BANDED_IRON -> ironBand(l.param[i], y) && random(x, y, z, 0x1B1F) < IRON_BAND_FILL
                    ? DeepDeposits.Kind.IRON.ore(host) : null;
            case GOLD_PLACER -> random(x, y, z, 0x601D) < GOLD_PLACER_FILL ? DeepDeposits.Kind.GOLD.ore(host) : null;
            case TIN_PLACER -> random(x, y, z, 0x7111) < TIN_PLACER_FILL ? DeepDeposits.Kind.TIN.ore(host) : null;
        };
    }

    /** {@code host}, or its deposit replacement; only host stone is replaced. */
    BlockState rock(@Nullable Layers l, int x, int y, int z, BlockState host) {
        // Bounds and host checks return the original state before any band is scanned.
        if (l == null || y < l.min || y > l.max || !TallTerrain.isHost(host)) return host;
        for (int i = 0; i < l.n; i++) {
            if (y < l.lo[i] || y > l.hi[i]) continue;
            // The highest-priority layer that answers wins.
            BlockState s = at(l, i, x, y, z, host);
            if (s != null) return s;
        }
        return host;
    }

    /** One groundwater spring: a pool of radius r cut below its rim height {@code surface}. */
    record Spring(int x, int z, int r, int surface, int head) {
        /**
         * The negative radius marks an empty cell; callers compare by identity.
         */
        static final Spring NONE = new Spring(0, 0, -1, 0, 0);

        double distance(int px, int pz, int wx, int wz) {
            return Math.hypot(ContinentModel.wrap(px - x, wx), ContinentModel.wrap(pz - z, wz));
        }

        /** Pool floor: three below the surface at the centre, two inside 0.55 r, one beyond. */
        int floorAt(double d) {
            // With r = 4, d < 1 is three deep, d < 2.2 two deep and the rest one deep.
            return surface - (d < 1.0 ? 3 : d < r * 0.55 ? 2 : 1);
        }

        boolean pool(double d) {
            return d <= r;
        }

        /** The bank ring just outside the pool. */
        boolean rim(double d) {
            return d > r && d <= r + RIM;
        }
    }

    /** The spring whose pool or rim covers (x, z), or null. */
    @Nullable Spring spring(int x, int z) {
        // Airless worlds and worlds narrower than one spring cell have no springs.
        if (airless || springsX == 0 || springsZ == 0) return null;
        int tx = Math.floorMod(x, wx);
        int tz = Math.floorMod(z, wz);
        // Springs sit 16 to 111 blocks into their cell with a reach of at most 5.5, so only this
        // cell can cover (x, z).
        int i = tx / SPRING_CELL;
        int j = tz / SPRING_CELL;
        // Points in the leftover strip beyond the last whole cell have no spring.
        if (i >= springsX || j >= springsZ) return null;
        Spring s = springOfCell(i, j);
        if (s == Spring.NONE) return null;
        double d = s.distance(tx, tz, wx, wz);
        // Pool and rim both count.
        return d <= s.r + RIM ? s : null;
    }

    /** The cached spring of grid cell {@code (i, j)}, or {@link Spring#NONE}. */
    private Spring springOfCell(int i, int j) {
        // Same lazy, race-tolerant caching as field.
        int k = j * springsX + i;
        Spring s = springs.get(k);
        if (s == null) {
            s = makeSpring(i, j);
            springs.compareAndSet(k, null, s);
        }
        return s;
    }

    /** {@code raw} with a spring's pool cut into it where (x, z) lies in one; otherwise {@code raw}. */
    TallColumn withSpring(TallColumn raw, int x, int z) {
        // Only dry, basin-type columns on worlds with air get pools.
        if (airless || raw.profile().airless() || raw.water() || !basin(raw.province())) return raw;
        Spring s = spring(x, z);
        if (s == null) return raw;
        // Measures from the wrapped point, matching spring's own test.
        double d = s.distance(Math.floorMod(x, wx), Math.floorMod(z, wz), wx, wz);
        if (!s.pool(d)) return raw;
        // The new ground is never raised; it only drops to the pool floor.
        int ground = Math.min(raw.ground(), s.floorAt(d));
        // Rebuilds the column as water, with the rim height feeding the water fields and the cut
        // depth measured down to the new ground; every other value is copied from raw.
        return new TallColumn(ground, s.surface + 1, true, s.surface - ground, raw.shore(), raw.biome(), raw.floor(),
                raw.airC(), raw.seaC(), raw.humidity(), raw.continent(), raw.cave(), raw.deepDark(), raw.province(),
                raw.heatFlow(), raw.smoothedGround(), raw.rockTopY(), raw.rockTopC(), raw.ice(), raw.floatingIce(),
                raw.minY(), raw.profile());
    }

    private Spring makeSpring(int i, int j) {
        if (airless) return Spring.NONE;
        long h = noise.hash(i, j, 0x5B1E);
        if (unit(h, 0) >= SPRING_CHANCE) return Spring.NONE;

        // The centre stays 16 to 111 blocks into the cell, so the pool and rim never leave it.
        int x = i * SPRING_CELL + 16 + (int) (unit(h, 16) * 96);
        int z = j * SPRING_CELL + 16 + (int) (unit(h, 32) * 96);
        // Pool radius 2 to 4 blocks.
        int r = 2 + (int) (unit(h, 48) * 3);

        TallColumn c = columns.at(x, z);
        if (!basin(c.province()) || !springGround(c)) return Spring.NONE;
        // Needs a shore value of at least 20 and an airC of at least 2.
        if (c.shore() < 20.0 || c.airC() < 2.0) return Spring.NONE;
        Underground.Aquifer aquifer = aquifer(x, z, c);
        // Only a wet aquifer can feed a spring.
        if (aquifer == null || aquifer.waterTop() == Integer.MIN_VALUE) return Spring.NONE;

        int reach = r + 2;   // scan the pool and its rim
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        int rimLow = Integer.MAX_VALUE;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double d = Math.hypot(dx, dz);
                if (d > r + RIM) continue;
                TallColumn n = columns.at(x + dx, z + dz);
                // Any unsuitable column in the pool or rim cancels the spring.
                if (!springGround(n) || !basin(n.province())) return Spring.NONE;
                lowest = Math.min(lowest, n.ground());
                highest = Math.max(highest, n.ground());
                // The rim's lowest ground sets the pool surface.
                if (d > r) rimLow = Math.min(rimLow, n.ground());
            }
        }
        // The pool and rim ground may vary by three blocks at most.
        if (highest - lowest > 3) return Spring.NONE;
        if (rimLow <= 63) return Spring.NONE;   // the rim must stand above sea level
        // Rim 70 needs a head of at least 72.
        if (aquifer.headY() < rimLow + 2) return Spring.NONE;   // the head must stand at least two above the rim

        // The surface is rimLow, so the pool fills to the lowest rim column and never spills.
        return new Spring(x, z, r, rimLow, aquifer.headY());
    }

    /** Dry, ice-free, unfrozen ground with no floor. */
    private static boolean springGround(TallColumn c) {
        // Ground must be dry, free of ice and floating ice, not permafrost and without a floor.
        return !c.water() && c.ice() == 0 && c.floatingIce() == 0
                && !c.permafrost() && c.floor() == null;
    }

    /** A one-line summary of the geology at (x, y, z). */
    String describe(int x, int y, int z) {
        // Each part reruns its own query, so the summary always matches what generation would
        // place.
        TallColumn c = columns.at(x, z);
        StringBuilder b = new StringBuilder("Geology: ").append(c.province().name().toLowerCase(Locale.ROOT));
        int[] lo = new int[SEAMS];
        int[] hi = new int[SEAMS];
        if (coal(x, z, c, lo, hi)) {
            b.append(", coal at");
            for (int i = 0; i < SEAMS; i++) if (hi[i] >= lo[i]) b.append(' ').append(hi[i]);
        }
        int[] iron = bandedIron(x, z, c);
        if (iron != null) b.append(", banded iron ").append(iron[0]).append("..").append(iron[1]);
        Underground.Aquifer aquifer = aquifer(x, z, c);
        if (aquifer != null) {
            b.append(", aquifer ").append(aquifer.top()).append("..").append(aquifer.bottom())
                    .append(aquifer.waterTop() == Integer.MIN_VALUE ? " dry" : " wet")
                    .append(" head ").append(aquifer.headY());
        }
        // The block's chunk gather is reused; only pipes whose top radius covers (x, z) are
        // listed.
        for (Pipe p : near(x >> 4, z >> 4).pipes()) {
            double d = Math.hypot(ContinentModel.wrap(x - p.x, wx), ContinentModel.wrap(z - p.z, wz));
            if (d <= p.topRadius) b.append(p.diamonds ? ", diamond pipe" : ", kimberlite pipe");
        }
        Spring s = spring(x, z);
        if (s != null) b.append(", spring (head ").append(s.head).append(')');
        // Names the pocket whose void holds this exact block.
        PocketSite p = pocketAt(x, y, z);
        if (p != null) b.append(", in ").append(p.gas.name().toLowerCase(Locale.ROOT));
        // Nonzero only inside a coal seam.
        double g = coalGas(x, y, z);
        if (g > 0) b.append(String.format(Locale.ROOT, ", seam gas %.2f", g));
        return b.toString();
    }

    /** Every pipe in the world. */
    List<Pipe> allPipes() {
        List<Pipe> out = new ArrayList<>();
        // Forces every field cell to be built and cached.
        for (int j = 0; j < fieldsZ; j++) for (int i = 0; i < fieldsX; i++) out.addAll(field(i, j).pipes());
        return out;
    }

    /** Every spring in the world. */
    List<Spring> allSprings() {
        List<Spring> out = new ArrayList<>();
        // Forces every spring cell to be built, leaving out the empty ones.
        for (int j = 0; j < springsZ; j++) for (int i = 0; i < springsX; i++) {
            Spring s = springOfCell(i, j);
            if (s != Spring.NONE) out.add(s);
        }
        return out;
    }
}
