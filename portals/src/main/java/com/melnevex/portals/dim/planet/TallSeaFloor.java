package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.Physics;
import com.melnevex.core.material.BlackSmokerBlock;
import com.melnevex.core.material.BrineBlock;
import com.melnevex.core.material.MethaneHydrate;
import com.melnevex.core.material.MethaneHydrateBlock;
import com.melnevex.core.material.NoduleBlock;
import com.melnevex.core.material.SeaFloorBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/**
 * Deep-sea-floor features for the tall column world: sulfide chimneys and
 * mounds in vent fields, ferromanganese nodules on abyssal plains, cobalt
 * crusts on deep ridge and hotspot floor, cold seeps with optional brine
 * pools on continental slopes, and whale falls on deep open floor.
 *
 * <p>Everything is derived from the planet seed and wrapped world
 * coordinates, so results do not depend on generation order. Features are
 * painted per column as a {@link Floor}; active chimneys also warm the
 * surrounding water through {@link #ventWaterC}.
 */
final class TallSeaFloor {

    enum Piece {
        /** Water refilling dug-out pits and pool basins. */
        WATER,
        /** Sulfide chimney wall and flange. */
        SULFIDE_CHIMNEY,
        /** Live black smoker at a chimney tip. */
        BLACK_SMOKER,
        /** Pale young chimney wall. */
        ANHYDRITE,
        /** Sulfide mound body. */
        MASSIVE_SULFIDE,
        /** Ore in vent-field ground, resolved to a <code>DeepDeposits</code> ore. */
        VENT_ORE,
        /** Ferromanganese nodules: concretions on abyssal ground. */
        NODULES,
        /** Cobalt-rich ferromanganese crust on deep ridge and hotspot floor. */
        CRUST,
        /** Seep carbonate. */
        CARBONATE,
        /** Sulfur-oxidizing mat at seeps and whale falls. */
        MAT_WHITE,
        /** Orange mat variant. */
        MAT_ORANGE,
        /** Methane hydrate: seep outcrops and buried lenses. */
        HYDRATE,
        /** Brine pool fill. */
        BRINE,
        /** Floor ooze: brine pool bottoms and whale-fall halos. */
        OOZE,
        /** Remaining flesh on a scavenger-stage whale fall. */
        FLESH,
        BONE_X,
        BONE_Y,
        BONE_Z,
        /** Bone-eating worms on exposed bone. */
        OSEDAX,
        /** Sponges on reef-stage bones. */
        SPONGE,
        /** Dead coral on reef-stage bones. */
        DEAD_CORAL
    }

    /**
     * A run of painted pieces in one column, from {@link #lo} upward;
     * null entries are unpainted.
     */
    static final class Floor {
        /** World y of {@code pieces[0]}. */
        final int lo;
        final Piece[] pieces;

        Floor(int lo, Piece[] pieces) {
            this.lo = lo;
            this.pieces = pieces;
        }

        int hi() { return this.lo + this.pieces.length - 1; }

        @Nullable Piece at(int y) {
            int i = y - this.lo;
            return i >= 0 && i < this.pieces.length ? this.pieces[i] : null;
        }

        /** Whether any piece lies within the inclusive band [y0, y1]. */
        boolean meets(int y0, int y1) { return y1 >= this.lo && y0 <= hi(); }

        @Override
        public String toString() {
            return this.lo + ":" + Arrays.toString(this.pieces);
        }
    }

    enum SeepStage {
        /** Gas flowing: carbonates and live mat. */
        ACTIVE,
        /** Mat gone patchy. */
        WANING,
        /** Spent: no mat, more carbonate, no hydrate outcrops. */
        DEAD
    }

    /** Decay stage of a whale fall. */
    enum WhaleStage {
        /** Flesh still on the carcass. */
        SCAVENGER,
        /** Bone-eating worms move in. */
        OPPORTUNIST,
        /** Bacterial mat around the carcass; few worms. */
        SULFOPHILIC,
        /** Spent bone settled by sponges and dead coral. */
        REEF
    }

    /** A hydrothermal chimney in a vent field. */
    record Chimney(int x, int z, int base, int height, int flange, boolean active, boolean young, double ventC) {
        static final Chimney NONE = new Chimney(0, 0, 0, 0, 0, false, false, Double.NaN);

        /**
         * The orifice is the top block of the stack, which is base + height, since the stack
         * starts at base + 1.
         */
        int orifice() { return this.base + this.height; }
    }

    /** A massive-sulfide mound in a vent field. */
    record Mound(int x, int z, int base, int r, int height, boolean active) {
        static final Mound NONE = new Mound(0, 0, 0, 0, 0, false);

        /** Sulfide top surface at horizontal distance {@code d} from the mound axis. */
        int top(double d) {
            // The mound is a parabolic dome: the full height on the axis and the base at the rim.
            // With height 6 and r 10, d = 5 gives base + round(6 * 0.75) = base + 5.
            return this.base + (int) Math.round(this.height * (1.0 - d / this.r * (d / this.r)));
        }
    }

    /** A dished seep hollow inside a seep's radius. */
    record Pit(int x, int z, double r, int depth) {}

    record Knoll(int x, int z, double r, int height, boolean hydrate) {}

    /** A brine pool: a basin filled with brine up to {@code surface}, deepest at the centre. */
    record Pool(int x, int z, int r, int depth, int surface) {
        /** Brine depth at horizontal distance {@code d} from the pool axis. */
        int depthAt(double d) {
            // Brine depth falls from the full depth at the centre to 1 at the rim. With depth 6
            // and r 8, d = 4 gives 1 + round(5 * 0.75) = 5.
            return 1 + (int) Math.round((this.depth - 1) * (1.0 - d / this.r * (d / this.r)));
        }
    }

    /** A cold seep: pits and knolls on a continental slope, sometimes with a brine pool. */
    record Seep(int x, int z, int y, int r, SeepStage stage, List<Pit> pits,
                List<Knoll> knolls, @Nullable Pool pool, int lensDepth, int lensThick) {
        static final Seep NONE = new Seep(0, 0, 0, 0, SeepStage.DEAD, List.of(), List.of(), null, 0, 0);

        /** Paint reach around the centre, with extra room for a pool's rim. */
        double reach() { return this.r + (this.pool != null ? 3.0 : 0.0) + 2.0; }
    }

    /**
     * A whale fall: a skeleton lying on the floor with an ooze halo around it.
     *
     * @param length the spine length; the skull lies at the end given by {@code sign}
     */
    record Whale(int x, int z, int length, boolean alongX, int sign, WhaleStage stage, int halo) {
        static final Whale NONE = new Whale(0, 0, 0, true, 1, WhaleStage.REEF, 0);

        /** Half-width of the rib span. */
        int width() { return Math.max(2, (int) Math.round(this.length / 5.0)); }
    }

    /**
     * Slot table size for the chimney cache; the slot index is masked with 0x7FFF, so this must
     * stay 1 << 15 or the mask must change with it.
     */
    private static final int CHIMNEY_SLOTS = 1 << 15;
    private static final int BONE_TOP = 8;

    private final int wx;
    private final int wz;
    private final boolean airless;
    private final TallGeology.Columns columns;
    private final PeriodicNoise noise;
    private final PeriodicField activity;
    private final PeriodicField noduleField;
    private final PeriodicField crustPatch;
    private final PeriodicField saltField;
    private final PeriodicField lensJitter;
    private final int chimneysX;
    private final int chimneysZ;
    private final int moundsX;
    private final int moundsZ;
    private final int seepsX;
    private final int seepsZ;
    private final int whalesX;
    private final int whalesZ;
    /** Chimney cache keyed by hashed cell index; collisions overwrite. */
    private final AtomicReferenceArray<Slot> chimneys = new AtomicReferenceArray<>(CHIMNEY_SLOTS);
    /** One roll per mound cell; NONE entries cache the no-mound verdict. */
    private final AtomicReferenceArray<Mound> mounds;
    /** One roll per seep cell; NONE entries cache the no-seep verdict. */
    private final AtomicReferenceArray<Seep> seeps;
    /** One roll per whale cell; NONE entries cache the no-fall verdict. */
    private final AtomicReferenceArray<Whale> whales;

    TallSeaFloor(PlanetSettings settings, TallGeology.Columns columns) {
        this.wx = settings.blocksX();
        this.wz = settings.blocksZ();
        this.airless = settings.profile().airless();
        this.columns = columns;
        long seed = settings.seed();
        this.noise = new PeriodicNoise(salt(seed, 500));
        this.activity = new PeriodicField(salt(seed, 501), this.wx, this.wz, 700.0, 2, 0.5);
        this.noduleField = new PeriodicField(salt(seed, 502), this.wx, this.wz, 420.0, 2, 0.5);
        this.crustPatch = new PeriodicField(salt(seed, 503), this.wx, this.wz, 90.0, 2, 0.5);
        this.saltField = new PeriodicField(salt(seed, 504), this.wx, this.wz, 1600.0, 2, 0.5);
        this.lensJitter = new PeriodicField(salt(seed, 505), this.wx, this.wz, 40.0, 1, 0.5);
        // Grid counts use integer division; a world width under 8, 128, 512 or 256 blocks gives
        // zero cells and no features of that kind.
        this.chimneysX = this.wx / 8;
        this.chimneysZ = this.wz / 8;
        this.moundsX = this.wx / 128;
        this.moundsZ = this.wz / 128;
        this.seepsX = this.wx / 512;
        this.seepsZ = this.wz / 512;
        this.whalesX = this.wx / 256;
        this.whalesZ = this.wz / 256;
        // Math.max guards the array length; the counts are products of the cell grids.
        this.mounds = new AtomicReferenceArray<>(Math.max(0, this.moundsX * this.moundsZ));
        this.seeps = new AtomicReferenceArray<>(Math.max(0, this.seepsX * this.seepsZ));
        this.whales = new AtomicReferenceArray<>(Math.max(0, this.whalesX * this.whalesZ));
    }

    private static long salt(long seed, int field) {
        // Each field number gives an independent seed; mixing after the multiply spreads nearby
        // field numbers apart.
        return PeriodicNoise.mix(seed + field * -7046029254386353131L);
    }

    /** Sixteen bits of a hash starting at {@code shift}, as a fraction in [0, 1). */
    private static double unit(long hash, int shift) {
        // Reads bits [shift, shift + 16); shifts 0, 16, 32 and 48 use disjoint bits of one hash,
        // so those draws are independent. Shifts that overlap, such as 8 with 16 or 24 with 32,
        // share bits.
        return ((hash >>> shift) & 0xFFFFL) / 65536.0;
    }

    // ---- Painting --------------------------------------------------------

    /** Uniform random value in [0, 1) for a block, wrapped and salted. */
    double random(int x, int y, int z, int salt) {
        // The layer and the salt are folded into one argument, so different salts on nearby layers
        // can collide; y * 31 + salt with y = 0, salt 31 equals y = 1, salt 0.
        long h = this.noise.hash(Math.floorMod(x, this.wx), Math.floorMod(z, this.wz), y * 31 + salt);
        // The top 53 bits scaled by 2^-53 give a double in [0, 1) that never reaches 1.
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Whether the vent activity field is above threshold here. */
    boolean active(int x, int z) {
        return this.activity.at(Math.floorMod(x, this.wx), Math.floorMod(z, this.wz)) > ACTIVE_ABOVE;
    }

    static final double ACTIVE_ABOVE = 0.08;

    /**
     * Piece buffer for one column, spanning {@link Edits#SPAN} blocks from
     * {@link Edits#BELOW} under the ground. The array is reused per thread
     * and cleared by {@link Edits#done}.
     */
    private static final class Edits {
        static final int SPAN = 224;
        static final int BELOW = 96;

        /**
         * One buffer per thread, so nested or concurrent floors on one thread would share it;
         * floor builds and drains it within one call.
         */
        private static final ThreadLocal<Piece[]> SCRATCH = ThreadLocal.withInitial(() -> new Piece[SPAN]);

        /**
         * The buffer comes in empty only because done clears the range it painted; an Edits that
         * is dropped without done leaves stale pieces for the next column.
         */
        final Piece[] p = SCRATCH.get();
        final int base;
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;

        Edits(int ground) { this.base = ground - BELOW; }

        void set(int y, Piece piece) {
            int i = y - this.base;
            // Pieces outside the span of 96 below to 127 above the ground are dropped silently
            // rather than failing.
            if ((i < 0) || (i >= SPAN)) return;
            this.p[i] = piece;
            this.lo = Math.min(this.lo, i);
            this.hi = Math.max(this.hi, i);
        }

        /** Returns the painted run, or null if nothing was painted, and clears the buffer. */
        @Nullable Floor done() {
            // lo still above hi means set was never called; the buffer is already clean.
            if (this.lo > this.hi) return null;
            Floor f = new Floor(this.base + this.lo, Arrays.copyOfRange(this.p, this.lo, this.hi + 1));
            // Only the painted range is cleared; everything outside it was never written.
            Arrays.fill(this.p, this.lo, this.hi + 1, null);
            return f;
        }
    }

    /**
     * Paints a column's sea-floor features, or returns null if there are
     * none. Airless planets and columns without water or a floor biome get
     * nothing.
     */
    @Nullable Floor floor(int x, int z, TallColumn c, int drop) {
        if (this.airless || c.profile().airless()) return null;
        PlanetBiome kind = c.floor();
        if (kind == null || !c.water()) return null;
        int tx = Math.floorMod(x, this.wx);
        int tz = Math.floorMod(z, this.wz);
        // The painters run in this order and later ones overwrite earlier pieces at the same y, so
        // whale beats seep beats vents beats nodules beats crust.
        Edits e = new Edits(c.ground());
        crust(e, tx, tz, c, kind, drop);
        nodules(e, tx, tz, c, kind, drop);
        vents(e, tx, tz, c, kind);
        seep(e, tx, tz, c);
        whale(e, tx, tz, c);
        return e.done();
    }

    static final double CRUST_DEPTH = 800.0;
    static final double CRUST_PATCH = 0.05;

    private void crust(Edits e, int x, int z, TallColumn c, PlanetBiome kind, int drop) {
        TallColumn.Province p = c.province();
        // drop below 1 means no crust; drop of 3 or more also paints the block under the ground.
        if ((drop < 1) || (kind == PlanetBiome.VENT_FIELD) || (c.floorDepth() < CRUST_DEPTH)) return;
        if ((p != TallColumn.Province.RIDGE) && (p != TallColumn.Province.HOTSPOT)) return;
        if (this.crustPatch.at(x, z) < CRUST_PATCH) return;
        e.set(c.ground(), Piece.CRUST);
        if (drop >= 3) e.set(c.ground() - 1, Piece.CRUST);
    }

    static final double NODULE_SHORE = 600.0;
    static final double NODULE_DEPTH = 1000.0;
    static final double NODULE_FIELD = 0.08;
    static final double NODULE_RICH = 0.18;

    /**
     * Nodule coverage of an abyssal-plain column: zero near shore or in
     * shallow water, fading in with distance offshore.
     */
    double noduleCover(int x, int z, TallColumn c) {
        TallColumn.Province p = c.province();
        if ((c.floor() != PlanetBiome.ABYSSAL_PLAIN)
            || (p == TallColumn.Province.RIDGE) || (p == TallColumn.Province.HOTSPOT)
            || (c.floorDepth() < NODULE_DEPTH) || (-c.shore() < NODULE_SHORE)){
                return 0.0;}
        double off = -c.shore();
        // Near shore the field is pulled down by up to 0.3, easing to nothing over 200 blocks; for
        // example 700 blocks offshore gives t = 0.5, smooth = 0.5, and a pull of 0.15.
        double m = this.noduleField.at(x, z) - 0.3 * (1.0 - smooth(clamp((off - NODULE_SHORE) / 200.0, 0.0, 1.0)));
        if (m <= NODULE_FIELD) return 0.0;
        // Cover runs from 0.15 just past the threshold to 0.6 at m = 0.26 and above; for example m
        // = 0.17 gives 0.15 + 0.45 * 0.5 = 0.375.
        return 0.15 + 0.45 * clamp((m - NODULE_FIELD) / NODULE_RICH, 0.0, 1.0);
    }

    private void nodules(Edits e, int x, int z, TallColumn c, PlanetBiome kind, int drop) {
        // Nodules go on flat ground only; a drop of more than 1 skips them.
        if ((kind != PlanetBiome.ABYSSAL_PLAIN) || (drop > 1)) return;
        double cover = noduleCover(x, z, c);
        if (cover > 0.0 && random(x, c.ground(), z, 1805) < cover){
            // Nodules sit one block above the ground, in the water.
            e.set(c.ground() + 1, Piece.NODULES);}
    }

    static final double VENT_ORE_SHARE = 0.12;
    static final double DEAD_VENT_ORE_SHARE = 0.07;
    static final double VENT_ORE_DEEP = 0.05;

    private void vents(Edits e, int x, int z, TallColumn c, PlanetBiome kind) {
        // Ridge columns outside vent fields still get chimney flanges and mound bodies from nearby
        // cells; only ore is limited to vent fields.
        if ((kind != PlanetBiome.VENT_FIELD) && (c.province() != TallColumn.Province.RIDGE)) return;
        int g = c.ground();
        // Top of the ground, raised by a mound if one covers this column.
        int surface = g;
        boolean onMound = false;
        Mound m = moundAt(x, z);
        if (m != null) {
            double d = Math.hypot(x - m.x(), z - m.z());
            if (d < m.r()) {
                int top = m.top(d);
                // A mound top below this column's ground paints nothing and leaves the surface as
                // it is.
                if (top >= g) {
                    onMound = true;
                    for (int y = g; y <= top; y++) {
                        e.set(y, Piece.MASSIVE_SULFIDE);
                    }
                    surface = top;
                }
            }
        }
        // Scattered ore in vent-field ground, down to one block below it;
        // a mound stands in for it. Inactive fields get less.
        if ((kind == PlanetBiome.VENT_FIELD) && !onMound) {
            double share = active(x, z) ? VENT_ORE_SHARE : DEAD_VENT_ORE_SHARE;
            if (random(x, g, z, 229) < share) e.set(g, Piece.VENT_ORE);
            if (random(x, g - 1, z, 230) < VENT_ORE_DEEP) e.set(g - 1, Piece.VENT_ORE);
        }
        // Cell indices come from wrapped, non-negative x and z, so plain division matches the
        // chimney grid.
        Chimney ch = chimney(x / 8, z / 8);
        if (ch == Chimney.NONE) return;
        int dx = x - ch.x();
        int dz = z - ch.z();
        // The chimney column itself: young stacks are anhydrite, the rest
        // sulfide, with a black smoker tip when active.
        if ((dx == 0) && (dz == 0)) {
            for (int i = 1; i <= ch.height(); i++) {
                Piece wall = ch.young() ? Piece.ANHYDRITE : Piece.SULFIDE_CHIMNEY;
                // Only the top block of an active chimney is the smoker; an inactive one is wall
                // all the way up.
                e.set(ch.base() + i, (i == ch.height()) && ch.active() ? Piece.BLACK_SMOKER : wall);
            }
            return;
        }
        // The flange: a collar around the chimney from the surface up to the flange height.
        if ((ch.flange() > 0) && (Math.abs(dx) <= 1) && (Math.abs(dz) <= 1)) {
            // An empty loop when the mound surface is already above the flange top.
            for (int y = surface + 1; y <= ch.base() + ch.flange(); y++) {e.set(y, Piece.SULFIDE_CHIMNEY);}
        }
    }

    /** Column ground raised by any mound the chimney stands atop. */
    private int surfaceAt(int x, int z, int ground) {
        Mound m = moundAt(x, z);
        if (m == null) return ground;
        double d = Math.hypot(x - m.x(), z - m.z());
        // Never below the ground itself.
        return d < m.r() ? Math.max(ground, m.top(d)) : ground;
    }

    // ---- Mounds ----------------------------------------------------------

    static final int MOUND_CELL = 128;
    static final double MOUND_CHANCE = 0.8;
    static final int MOUND_TRIES = 16;

    /**
     * The mound of the {@value #MOUND_CELL}-block cell holding the column,
     * or null. Rolled once per cell and placed on the first of several
     * random spots that lies in a vent field.
     */
    @Nullable Mound moundAt(int x, int z) {
        int i = x / MOUND_CELL;
        int j = z / MOUND_CELL;
        // Cells past the last whole cell get nothing; with wx = 1000 there are 7 mound cells and x
        // from 896 to 999 returns null. Negative x is not checked here, so callers pass wrapped
        // coordinates.
        if ((i >= this.moundsX) || (j >= this.moundsZ)) return null;
        int k = j * this.moundsX + i;
        Mound m = this.mounds.get(k);
        // Null means the cell was never rolled; Mound.NONE means it was rolled and has no mound,
        // so that verdict is cached too.
        if (m == null) {
            m = makeMound(i, j);
            // compareAndSet keeps the first mound stored; a racing thread's equal result is
            // dropped, and a later get returns the stored one.
            this.mounds.compareAndSet(k, null, m);
        }
        return m == Mound.NONE ? null : m;
    }

    private Mound makeMound(int i, int j) {
        long h = this.noise.hash(i, j, 1037);
        if (unit(h, 0) >= MOUND_CHANCE) return Mound.NONE;
        for (int t = 0; t < MOUND_TRIES; t++) {
            long g = this.noise.hash(i, j, 1038 + t);
            // The spot is kept 20 blocks inside each cell edge, giving offsets 20 to 107, so a
            // mound of radius up to 16 stays inside its cell.
            int x = i * MOUND_CELL + 20 + (int) (unit(g, 0) * 88.0);
            int z = j * MOUND_CELL + 20 + (int) (unit(g, 16) * 88.0);
            TallColumn c = this.columns.at(x, z);
            if (c.floor() != PlanetBiome.VENT_FIELD) continue;
            // The size comes from h, not g, so it is the same whichever try succeeds. r is 8 to
            // 16, and the height is at most r - 2 so the dome stays lower than it is wide.
            int r = 8 + (int) (unit(h, 16) * 9.0);
            int height = Math.min(r - 2, 4 + (int) (unit(h, 32) * 9.0));
            // The mound base is the ground at its centre; columns around it use that same base.
            return new Mound(x, z, c.ground(), r, height, active(x, z));
        }
        return Mound.NONE;
    }

    // ---- Chimneys --------------------------------------------------------

    static final int CHIMNEY_CELL = 8;
    static final double SOURCE_C = 350.0;
    static final double CHIMNEY_CHANCE = 0.5;
    static final double DEAD_CHIMNEY_CHANCE = 0.3;

    private record Slot(int key, Chimney chimney) {}

    /**
     * The chimney of cell (i, j), or {@link Chimney#NONE} outside the grid
     * or when the cell has none.
     */
    Chimney chimney(int i, int j) {
        if ((i < 0) || (j < 0) || (i >= this.chimneysX) || (j >= this.chimneysZ)) return Chimney.NONE;
        int key = j * this.chimneysX + i;
        // Spread keys over the slot table before masking.
        int slot = (int) (PeriodicNoise.mix(key) & 0x7FFFL);
        Slot s = this.chimneys.get(slot);
        // The key check is what makes an overwritten slot safe: a slot holding another cell's
        // chimney is treated as a miss, never returned.
        if ((s != null) && (s.key() == key)) return s.chimney();
        Chimney c = makeChimney(i, j);
        // A plain set rather than compareAndSet: makeChimney gives the same result for a cell
        // whichever thread builds it, so a racing write stores an equal value.
        this.chimneys.set(slot, new Slot(key, c));
        return c;
    }

    private Chimney makeChimney(int i, int j) {
        long h = this.noise.hash(i, j, 3137);
        // The chimney sits 2 to 5 blocks into its 8-block cell, so neighbouring chimneys are at
        // least 5 blocks apart.
        int x = i * CHIMNEY_CELL + 2 + (int) ((h >>> 20) & 3L);
        int z = j * CHIMNEY_CELL + 2 + (int) ((h >>> 22) & 3L);
        TallColumn c = this.columns.at(x, z);
        if (c.floor() != PlanetBiome.VENT_FIELD) return Chimney.NONE;
        boolean active = active(x, z);
        if (unit(h, 0) >= (active ? CHIMNEY_CHANCE : DEAD_CHIMNEY_CHANCE)) return Chimney.NONE;
        // Heights skew short with a rare tall tail.
        double k = unit(h, 24);
        double s = unit(h, 40);
        // About 70% are 2 to 6 tall, about 28.5% are 6 to 15, and about 1.5% are 20 to 45.
        int height = (k < 0.70) ? 2 + (int) (s * 5.0)
            : (k < 0.985) ? 6 + (int) (s * 10.0)
            : 20 + (int) (s * 26.0);
        // A dead chimney is half as tall, rounded, and at least 1 block.
        if (!active) height = Math.max(1, (int) Math.round(height * 0.5));
        // The base sits on the mound top when the chimney stands on a mound, so the stack rises
        // from the mound surface.
        int base = surfaceAt(x, z, c.ground());
        // Only stacks 8 or taller get a flange, at a quarter of the height and at least 2.
        int flange = (height >= 8) ? Math.max(2, height / 4) : 0;
        // Vent temperature is capped by SOURCE_C and by the boiling point
        // just above the orifice.
        double ventC = active
            ? Math.min(SOURCE_C, Physics.boilingPointC(c.pressureAtm(base + height + 1)))
            : Double.NaN;
        // Only active stacks of 3 or less count as young.
        return new Chimney(x, z, base, height, flange, active, active && (height <= 3), ventC);
    }

    /**
     * Water temperature at a block near ridge chimneys: the base
     * temperature plus the strongest active chimney's excess, capped at the
     * local boiling point.
     */
    double ventWaterC(int x, int y, int z, TallColumn c, double base) {
        if (this.airless || c.profile().airless()) return base;
        if ((c.province() != TallColumn.Province.RIDGE) || (c.floor() == null)
            || (y <= c.ground()) || (y > c.ground() + PLUME_REACH)) {
                return base;}
        int tx = Math.floorMod(x, this.wx);
        int tz = Math.floorMod(z, this.wz);
        int ci = tx / CHIMNEY_CELL;
        int cj = tz / CHIMNEY_CELL;
        double excess = 0.0;
        // A 7 by 7 block of cells covers chimneys up to about 24 blocks away; cell indices wrap so
        // plumes cross the world seam.
        for (int di = -3; di <= 3; di++) {
            for (int dj = -3; dj <= 3; dj++) {
                Chimney ch = chimney(
                    Math.floorMod(ci + di, this.chimneysX),
                    Math.floorMod(cj + dj, this.chimneysZ));
                if (!ch.active()) continue;
                excess = Math.max(excess, excessC(
                    ch,
                    ContinentModel.wrap(tx - ch.x(), this.wx),
                    y,
                    ContinentModel.wrap(tz - ch.z(), this.wz),
                    base));
            }
        }
        if (excess <= 0.0) return base;
        // The result is capped at the local boiling point even when several plumes overlap.
        return Math.min(base + excess, Physics.boilingPointC(c.pressureAtm(y)));
    }

    static final double JET_RADIUS = 0.6;
    static final double JET_SPREAD = 0.12;
    static final double JET_LENGTH = 3.0;
    static final double DIFFUSE_C = 20.0;
    static final double DIFFUSE_REACH = 8.0;
    static final int HEAT_CELLS = 3;
    static final int PLUME_REACH = 120;

    /**
     * Excess temperature one chimney adds at an offset from it: a plume
     * above the orifice that widens and weakens with height, and a diffuse
     * warm zone around the chimney foot.
     */
    static double excessC(Chimney ch, double dx, int y, double dz, double base) {
        double d2 = dx * dx + dz * dz;
        double excess = 0.0;
        // The half-block offsets measure from the middle of the orifice block.
        double above = y - ch.orifice() - 0.5;
        if (above >= 0.0) {
            // The plume weakens as L to the power -5/3; 3.5 blocks up gives L = 2 and about 0.31
            // of the vent excess.
            double L = 1.0 + Math.max(0.0, above - 0.5) / 3.0;
            // The plume widens by 0.12 per block; at 10 blocks up the radius is 1.8.
            double r = 0.6 + 0.12 * above;
            excess = (ch.ventC() - base) * Math.pow(L, -5.0 / 3.0) * Math.exp(-d2 / (r * r));
        }
        // Diffuse warming in the few blocks above the chimney base.
        double foot = y - ch.base();
        // The foot zone covers 1 to 6 blocks above the base; it gives up to 20 C at the axis and
        // falls by a factor of e every 8 blocks outward.
        if ((foot >= 1.0) && (foot <= HEAT_CELLS + 3)) {
            excess = Math.max(excess, DIFFUSE_C * Math.exp(-Math.sqrt(d2) / DIFFUSE_REACH)
                * Math.exp(-(foot - 1.0) / 2.0));
        }
        return excess;
    }

    // ---- Cold seeps --------------------------------------------------------

    static final int SEEP_CELL = 512;
    static final int SEEP_TRIES = 48;
    static final double SEEP_CHANCE = 0.85;
    static final double SEEP_GRADIENT = 0.45;
    static final double SALT_ABOVE = 0.12;
    static final double POOL_CHANCE = 0.6;
    static final double RIM = 2.0;
    static final int RIM_WALL = 5;

    /** Whether methane hydrate is stable just above the seabed, with a 0.5 C margin. */
    static boolean hydrateFloor(TallColumn c) {
        if (c.profile().airless()) return false;
        int y = c.ground() + 1;
        // The 0.5 C margin makes this stricter than bare stability at the measured temperature.
        return MethaneHydrate.stable(c.pressureAtm(y), c.waterTemperatureC(y) + 0.5);
    }

    /**
     * Whether hydrate is stable at a buried block, using hydrostatic
     * pressure from the water level and the rock temperature there.
     */
    static boolean hydrateBelow(TallColumn c, int y) {
        if (c.profile().airless()) return false;
        // The pressure counts only the water column from the water level down to y, not the rock
        // over it.
        double p = Physics.waterPressureAtm(1.0, c.waterLevel() - y, true);
        return MethaneHydrate.stable(p, c.rockTemperatureC(y));
    }

    /**
     * Rolls a cell's seep: tries random spots for deep, gentle continental
     * slope on a margin where hydrate is stable at the floor.
     */
    private Seep makeSeep(int i, int j) {
        long h = this.noise.hash(i, j, 24297);
        if (unit(h, 0) >= SEEP_CHANCE) return Seep.NONE;
        for (int t = 0; t < SEEP_TRIES; t++) {
            long g = this.noise.hash(i, j, 24298 + t);
            // The spot is kept 96 blocks inside each cell edge, giving offsets 96 to 415, so
            // radius, pool and reach stay inside the 512 cell.
            int x = i * SEEP_CELL + 96 + (int) (unit(g, 0) * 320.0);
            int z = j * SEEP_CELL + 96 + (int) (unit(g, 16) * 320.0);
            TallColumn c = this.columns.at(x, z);
            TallColumn.Province p = c.province();
            if ((c.floor() != PlanetBiome.CONTINENTAL_SLOPE) || (c.floorDepth() < 300.0)
                || ((p != TallColumn.Province.PASSIVE_MARGIN) && (p != TallColumn.Province.ACTIVE_MARGIN))
                || !hydrateFloor(c) || (gradient(x, z, 8) > SEEP_GRADIENT)){
                    continue;}
            return buildSeep(x, z, c, g);
        }
        return Seep.NONE;
    }

    private Seep buildSeep(int x, int z, TallColumn c, long g) {
        // The seep's own numbers are hashed from its position, so the try that found it does not
        // change them beyond the extra draws taken from g.
        long h = this.noise.hash(x, z, 24299);
        int r = 20 + (int) (unit(h, 0) * 31.0);
        double roll = unit(h, 16);
        SeepStage stage = (roll < 0.60) ? SeepStage.ACTIVE : (roll < 0.85) ? SeepStage.WANING : SeepStage.DEAD;
        Pool pool = null;
        if ((c.province() == TallColumn.Province.PASSIVE_MARGIN) && (this.saltField.at(x, z) > SALT_ABOVE)
            && (unit(h, 32) < POOL_CHANCE)) {
                // The pool radius starts at 4 to 12 and may shrink to 3; its depth is 2 to 4.
                pool = pool(x, z, c, 4 + (int) (unit(h, 48) * 9.0), 2 + (int) (unit(g, 32) * 3.0));}
        List<Pit> pits = new ArrayList<>();
        int n = 3 + (int) (unit(g, 48) * 6.0);
        // Pits and knolls stay outside the pool and its rim.
        double inner = pool != null ? pool.r() + RIM + 4.0 : 0.0;
        for (int k = 0; k < n; k++) {
            long q = this.noise.hash(x, z, 24300 + k);
            double angle = unit(q, 0) * 2.0 * Math.PI;
            // The pit's distance runs from inner out to 0.85 r; when the pool takes most of the
            // radius the span floors at 1 block, and pits may then reach past r.
            double dist = inner + unit(q, 16) * Math.max(1.0, r * 0.85 - inner);
            double pr = 3.0 + unit(q, 32) * 7.0;
            // The pit is trimmed to stay within r, but never below RIM.
            if (dist + pr > r) pr = Math.max(RIM, r - dist);
            pits.add(new Pit(
                x + (int) Math.round(Math.cos(angle) * dist),
                z + (int) Math.round(Math.sin(angle) * dist),
                pr,
                2 + (int) (unit(q, 48) * 3.0)));
        }
        List<Knoll> knolls = new ArrayList<>();
        int chemoherms = 2 + (int) (unit(h, 8) * 3.0);
        int outcrops = (stage == SeepStage.DEAD) ? 0 : 1 + (int) (unit(h, 24) * 3.0);
        for (int k = 0; k < (chemoherms + outcrops); k++) {
            long q = this.noise.hash(x, z, 24304 + k);
            double angle = unit(q, 0) * 2.0 * Math.PI;
            double dist = inner + unit(q, 16) * Math.max(1.0, r * 0.8 - inner);
            // The first chemoherms entries are carbonate; the rest are hydrate outcrops, and dead
            // seeps have none.
            boolean hydrate = k >= chemoherms;
            knolls.add(new Knoll(
                x + (int) Math.round(Math.cos(angle) * dist),
                z + (int) Math.round(Math.sin(angle) * dist),
                1.0 + unit(q, 32) * 1.5,
                hydrate ? 1 + (int) (unit(q, 48) * 2.0) : 1 + (int) (unit(q, 48) * 3.0),
                hydrate));
        }
        return new Seep(x, z, c.ground(), r, stage, List.copyOf(pits), List.copyOf(knolls),
            pool, 3 + (int) (unit(h, 40) * 6.0), 2 + (int) (unit(g, 8) * 4.0));
    }

    /** The seep backing a cell, or {@link Seep#NONE}. */
    private Seep seepOfCell(int i, int j) {
        int k = j * this.seepsX + i;
        Seep s = this.seeps.get(k);
        if (s == null) {
            s = makeSeep(i, j);
            this.seeps.compareAndSet(k, null, s);
        }
        return s;
    }

    /** The seep of the cell holding the column, or null. */
    @Nullable Seep seepAt(int x, int z) {
        int i = x / SEEP_CELL;
        int j = z / SEEP_CELL;
        if ((i >= this.seepsX) || (j >= this.seepsZ)) return null;
        Seep s = seepOfCell(i, j);
        return s == Seep.NONE ? null : s;
    }

    /** Central-difference ground slope at (x, z) over {@code span} blocks. */
    private double gradient(int x, int z, int span) {
        double gx = (this.columns.at(x + span, z).ground() - this.columns.at(x - span, z).ground()) / (2.0 * span);
        double gz = (this.columns.at(x, z + span).ground() - this.columns.at(x, z - span).ground()) / (2.0 * span);
        return Math.hypot(gx, gz);
    }

    /**
     * Fits a brine pool at (x, z), shrinking the radius until the
     * surrounding ground allows it, or null if none fits.
     */
    private @Nullable Pool pool(int x, int z, TallColumn c, int r, int depth) {
        int surface = c.ground();
        // The radius shrinks one block at a time down to 3; below that there is no pool.
        for (; r >= 3; r--) {
            boolean fits = true;
            // Probe the rim just outside the radius and the ground part way in.
            for (int a = 0; (a < 16) && fits; a++) {
                // Sixteen probes spaced 22.5 degrees apart.
                double angle = a * Math.PI / 8.0;
                double ca = Math.cos(angle);
                double sa = Math.sin(angle);
                int rim = this.columns.at(x + (int) Math.round(ca * (r + 1)), z + (int) Math.round(sa * (r + 1)))
                    .ground();
                int in = this.columns.at(x + (int) Math.round(ca * r * 0.6), z + (int) Math.round(sa * r * 0.6))
                    .ground();
                // The rim may not drop too far below the surface, and the
                // inner ground may not rise far above it.
                fits = ((surface + 1 - rim) <= RIM_WALL) && (in <= (surface + 3));
            }
            if (fits) return new Pool(x, z, r, depth, surface);
        }
        return null;
    }

    /** Paints the seep covering this column, if any. */
    private void seep(Edits e, int x, int z, TallColumn c) {
        Seep s = seepAt(x, z);
        if (s == null) return;
        double d = Math.hypot(x - s.x(), z - s.z());
        if (d > s.reach()) return;
        int g = c.ground();
        // Brine pool first: brine up to the pool surface over an ooze
        // bottom, then a carbonate rim around it.
        Pool pool = s.pool();
        if (pool != null) {
            double dp = Math.hypot(x - pool.x(), z - pool.z());
            if (dp <= pool.r()) {
                // The bottom is never above the ground, so the basin only digs down.
                int bottom = Math.min(g, pool.surface() - pool.depthAt(dp));
                // Blocks above the pool surface but up to the ground become water, which cuts the
                // basin into higher ground.
                for (int y = bottom + 1; y <= g || y <= pool.surface(); y++) {e.set(y, y <= pool.surface() ? Piece.BRINE : Piece.WATER);}
                e.set(bottom, Piece.OOZE);
                return;
            }
            if (dp <= pool.r() + RIM) {
                int rim = pool.surface() + 1;
                for (int y = g; y <= rim; y++) {e.set(y, Piece.CARBONATE);}
                // Ground standing above the rim still gets a carbonate cap on its top block.
                if (g > rim) e.set(g, Piece.CARBONATE);
                return;
            }
        }
        // The pool and its rim return before this line, so pits and knolls never paint inside
        // them.
        if (d > s.r()) return;
        int dig = 0;
        for (Pit p : s.pits()) {
            double dd = Math.hypot(x - p.x(), z - p.z());
            // Pits dish like the mound, deepest at the centre; overlapping pits take the deeper
            // dig.
            if (dd < p.r()) dig = Math.max(dig, (int) Math.round(p.depth() * (1.0 - dd / p.r() * (dd / p.r()))));
        }
        int top = g - dig;
        for (int y = top + 1; y <= g; y++) {e.set(y, Piece.WATER);} // dig the pit, refilling it with water
        // Mat and carbonate on the floor; mat thins out as the seep dies.
        double mat = switch (s.stage()) {
            case ACTIVE -> (dig > 0) ? 0.55 : (d < s.r() * 0.6) ? 0.20 : 0.05;
            case WANING -> 0.06;
            case DEAD -> 0.0;
        };
        // Carbonate runs from 0.45 at the centre to 0.10 at the edge, plus 0.15 on dead seeps; mat
        // is rolled first and carbonate takes the next band of the same roll.
        double carbonate = 0.10 + 0.35 * (1.0 - d / s.r()) + (s.stage() == SeepStage.DEAD ? 0.15 : 0.0);
        double roll = random(x, top, z, 1505);
        if (roll < mat) {
            e.set(top, random(x, top, z, 1506) < 0.6 ? Piece.MAT_WHITE : Piece.MAT_ORANGE);
        } else if (roll < (mat + carbonate)) {
            e.set(top, Piece.CARBONATE);
            if (random(x, top - 1, z, 1507) < 0.5) e.set(top - 1, Piece.CARBONATE);
        }
        for (Knoll k : s.knolls()) {
            double dd = Math.hypot(x - k.x(), z - k.z());
            if (dd > k.r()) continue;
            // The height never drops below 1, so every column within a knoll's radius gets at
            // least one block.
            int height = Math.max(1, (int) Math.round(k.height() * (1.0 - dd / (k.r() + 0.5))));
            for (int y = top + 1; y <= (top + height); y++) {e.set(y, k.hydrate() ? Piece.HYDRATE : Piece.CARBONATE);}
        }
        // Buried hydrate lens under the inner seep, wherever hydrate is stable.
        if (d < s.r() * 0.75) {
            int lensDepth = top - s.lensDepth() - (int) Math.round(2.0 * this.lensJitter.at(x, z));
            // The lens runs downward for lensThick blocks; only blocks where hydrate is stable are
            // painted, so a lens can have gaps.
            for (int y = lensDepth; y > (lensDepth - s.lensThick()); y--) {
                if (hydrateBelow(c, y)){
                    e.set(y, Piece.HYDRATE);}
            }
        }
    }

    // ---- Whale falls -------------------------------------------------------

    static final int WHALE_CELL = 256;
    static final double WHALE_CHANCE = 0.2;
    static final double WHALE_SLOPE = 0.30;
    static final int CORRIDOR_NEAR = 200;
    static final int CORRIDOR_FAR = 2500;
    static final int WHALE_RELIEF = 7;

    /**
     * Rolls a cell's whale fall: a random spot offshore on deep floor
     * outside vent fields, flat enough for the skeleton.
     */
    private Whale makeWhale(int i, int j) {
        long h = this.noise.hash(i, j, 14878);
        long g = this.noise.hash(i, j, 14879);
        if (unit(h, 0) >= WHALE_CHANCE) return Whale.NONE;
        // The spot is kept 40 blocks inside each cell edge, giving offsets 40 to 215, so the halo
        // stays inside the 256 cell.
        int x = i * WHALE_CELL + 40 + (int) (unit(h, 16) * 176.0);
        int z = j * WHALE_CELL + 40 + (int) (unit(h, 32) * 176.0);
        TallColumn c = this.columns.at(x, z);
        double off = -c.shore();
        if ((c.floor() == null) || (c.floor() == PlanetBiome.VENT_FIELD) || (off < CORRIDOR_NEAR)
            || (off > CORRIDOR_FAR) || (c.floorDepth() < 400.0)) return Whale.NONE;
        // Shallower floor keeps only some of its falls.
        if ((c.floorDepth() < NODULE_DEPTH) && (unit(h, 48) > 0.30)){
            return Whale.NONE;}
        // A few falls are large.
        int length = (unit(g, 0) < 0.08) ? 20 + (int) (unit(g, 16) * 6.0) : 12 + (int) (unit(g, 16) * 5.0);
        boolean alongX = (g & 1L) == 0L;
        int sign = (g & 2L) == 0L ? 1 : -1;
        // The ground must be flat enough past both ends and both sides of the body.
        int width = Math.max(2, (int) Math.round(length / 5.0));
        int half = length / 2 + 2;
        int[][] probes = {{half, 0}, {-half, 0}, {0, width + 1}, {0, -(width + 1)}};
        for (int[] o : probes) {
            int px = x + (alongX ? o[0] : o[1]);
            int pz = z + (alongX ? o[1] : o[0]);
            // A relief of more than 7 blocks at any probe drops the fall; there is no second try.
            if (Math.abs(this.columns.at(px, pz).ground() - c.ground()) > WHALE_RELIEF) return Whale.NONE;
        }
        double roll = unit(g, 32);
        WhaleStage stage = (roll < 0.10) ? WhaleStage.SCAVENGER
            : (roll < 0.25) ? WhaleStage.OPPORTUNIST
            : (roll < 0.75) ? WhaleStage.SULFOPHILIC
            : WhaleStage.REEF;
        // The halo is length / 2 + 6 to length / 2 + 12; length 14 gives 13 to 19.
        return new Whale(x, z, length, alongX, sign, stage, length / 2 + 6 + (int) (unit(g, 48) * 7.0));
    }

    /** The whale fall backing a cell, or {@link Whale#NONE}. */
    private Whale whaleOfCell(int i, int j) {
        int k = j * this.whalesX + i;
        Whale w = this.whales.get(k);
        if (w == null) {
            w = makeWhale(i, j);
            this.whales.compareAndSet(k, null, w);
        }
        return w;
    }

    @Nullable Whale whaleAt(int x, int z) {
        int i = x / WHALE_CELL;
        int j = z / WHALE_CELL;
        if ((i >= this.whalesX) || (j >= this.whalesZ)) return null;
        Whale w = whaleOfCell(i, j);
        return w == Whale.NONE ? null : w;
    }

    /**
     * Paints the whale fall covering this column: an ooze halo, mat on
     * sulfophilic falls, the skeleton up to {@value #BONE_TOP} blocks over
     * the ground, and life on its exposed top.
     */
    private void whale(Edits e, int x, int z, TallColumn c) {
        Whale w = whaleAt(x, z);
        if (w == null) return;
        // A positive along points towards the skull whichever way the whale faces.
        int along = ((w.alongX() ? x - w.x() : z - w.z()) * w.sign());
        int across = w.alongX() ? z - w.z() : x - w.x();
        double d = Math.hypot(along, across);
        // One extra block lets the halo edge round outward; k goes to 0 or below there, so no ooze
        // is painted beyond the halo.
        if (d > w.halo() + 1) return;
        int g = c.ground();
        double k = 1.0 - d / w.halo();
        if (k > 0.0 && (random(x, g, z, 14880) < (0.25 + 0.6 * k))){
            e.set(g, Piece.OOZE);}
        // Sulfophilic falls lay a mat around the carcass.
        int width = w.width();
        if ((w.stage() == WhaleStage.SULFOPHILIC) && (Math.abs(across) <= width + 3) && (Math.abs(along) <= (w.length() / 2 + 2))
            && (random(x, g, z, 14881) < 0.55)) {
                e.set(g, Piece.MAT_WHITE);}
        // Indexed 1 to BONE_TOP by height above the ground; index 0 is never used.
        Piece[] bones = new Piece[BONE_TOP + 1];
        skeleton(w, along, Math.abs(across), bones);
        int top = 0;
        for (int hgt = 1; hgt <= BONE_TOP; hgt++) {
            if (bones[hgt] != null) {
                e.set(g + hgt, bones[hgt]);
                top = hgt;
            }
        }
        // Flesh on top carries no life.
        if ((top == 0) || (bones[top] == Piece.FLESH)){
            return;}
        // Exposed bone at the top carries worms, sponges or dead coral by stage.
        double r = random(x, g + top, z, 14882);
        Piece on = switch (w.stage()) {
            case SCAVENGER -> null;
            case OPPORTUNIST -> (r < 0.35) ? Piece.OSEDAX : null;
            case SULFOPHILIC -> (r < 0.08) ? Piece.OSEDAX : null;
            case REEF -> (r < 0.12) ? Piece.SPONGE : (r < 0.37) ? Piece.DEAD_CORAL : null;
        };
        // Life sits one block above the top bone and is dropped when that would pass BONE_TOP.
        if ((on != null) && (top < BONE_TOP)){
            e.set(g + top + 1, on);}
    }

    /**
     * The skeleton pieces of a whale fall at one column, indexed by height
     * above the ground, for a column {@code along} the spine (towards the
     * skull) and {@code across} to the side: skull, spine, rib arches,
     * flippers, and flesh on scavenger-stage falls.
     */
    static void skeleton(Whale w, int along, int across, Piece[] out) {
        int length = w.length();
        int half = length / 2;
        int width = w.width();
        int height = width;
        int skull = Math.max(3, (int) Math.round(length / 5.0));
        // For length 14: half 7, skull 3, skullBack 5, ribFront 3, ribs 4, ribBack -3.
        int skullBack = half - skull + 1;
        int ribFront = skullBack - 2;
        int ribs = Math.max(3, (int) Math.round(length / 4.0));
        // Ribs sit on every other column, so the span is 2 * (ribs - 1) long.
        int ribBack = ribFront - 2 * (ribs - 1);
        Piece lengthwise = w.alongX() ? Piece.BONE_X : Piece.BONE_Z;
        Piece sideways = w.alongX() ? Piece.BONE_Z : Piece.BONE_X;
        // Skull, with a snout ahead of it.
        if ((along >= skullBack) && (along <= half)) {
            if (across <= 1) {
                out[1] = Piece.BONE_Y;
                out[2] = Piece.BONE_Y;
            } else if (across == 2) {
                out[1] = sideways;
            }
        } else if ((along > half) && (along <= (half + 2)) && (across == 2)){
                out[1] = lengthwise;
            }
        // Spine: rising from the tail to full height at the ribs, with
        // upright bones on alternate columns there.
        if ((across == 0) && (along >= -half) && (along < skullBack)) {
            int hs = (along >= ribBack) ? height
                : 1 + (int) Math.round((height - 1) * (double) (along + half) / Math.max(1, ribBack + half));
            // The spine rises from height 1 at the tail to full height at ribBack; the clamp keeps
            // it in range when the width exceeds BONE_TOP.
            out[Math.clamp(hs, 1, BONE_TOP)] = lengthwise;
            if ((along >= ribBack) && (along <= ribFront) && (Math.floorMod(along - ribBack, 2) == 1)
                && ((height + 1) <= BONE_TOP)){
                    out[height + 1] = Piece.BONE_Y;
                }
        }
        // Ribs: an arch on every other column from ribBack to ribFront.
        if ((across >= 1) && (across <= width) && (along <= ribFront) && (along >= ribBack)
            && (Math.floorMod(ribFront - along, 2) == 0)) {
                int lo = arch(across, width, height);
                // The rib fills from this column's arch height up to just under the next column
                // inward; a one-block step is laid flat, and a taller step is filled with upright
                // bone.
                int hi = Math.max(lo, arch(across - 1, width, height) - 1);
                for (int hgt = lo; (hgt <= hi) && (hgt <= BONE_TOP); hgt++) {
                    out[hgt] = (hi > lo) ? Piece.BONE_Y : sideways;
                }
            }
        // Flippers: short diagonal spurs just ahead of the ribs.
        int reach = (length >= 20) ? 3 : 2;
        for (int k = 0; k <= reach; k++) {
            if ((along == (ribFront - 1 - k)) && (across == (width + 1 + k))){
                out[1] = sideways;}
        }
        if (w.stage() == WhaleStage.SCAVENGER) {
            // Flesh still covers the ribcage and the tail.
            if ((along >= (ribBack - 1)) && (along < skullBack) && (across <= width)) {
                int top = arch(across, width, height) + ((across == 0) ? 1 : 0);
                for (int hgt = 1; hgt <= top && hgt <= BONE_TOP; hgt++) {out[hgt] = Piece.FLESH;}
            } else if ((along >= -half) && (along < (ribBack - 1)) && across <= 1) {
                int top = 1 + (int) Math.round((height - 1) * (double) (along + half) / Math.max(1, ribBack + half));
                for (int hgt = 1; hgt <= top && hgt <= BONE_TOP; hgt++) {out[hgt] = Piece.FLESH;}
            }
        }
    }

    /** Height of a rib arch at {@code across} blocks from the spine. */
    private static int arch(int across, int width, int height) {
        if (across <= 0) return height;
        double t = Math.min(1.0, (double) across / width);
        // A quarter-ellipse: full height at the spine, falling to 1 at the width.
        return 1 + (int) Math.round((height - 1) * Math.sqrt(1.0 - t * t));
    }

    /** The block state for a painted piece; vent ore picks copper, iron or gold per block. */
    BlockState state(Piece p, int x, int y, int z) {
        if (p == Piece.VENT_ORE) {
            double r = random(x, y, z, 231);
            // Vent ore is 60% copper, 30% iron and 10% gold, rolled per block; the table entry for
            // VENT_ORE is unused.
            return (r < 0.60 ? DeepDeposits.Kind.COPPER
                : r < 0.90 ? DeepDeposits.Kind.IRON
                    : DeepDeposits.Kind.GOLD).ore();
        }
        // A racy lazy build: threads may each build the array, and any of them is equally good.
        // volatile publishes it whole.
        BlockState[] s = states;
        if (s == null) {
            states = s = makeStates();
        }
        return s[p.ordinal()];
    }

    /** Block states per piece, built on first use. */
    private static volatile BlockState @Nullable [] states;

    private static BlockState[] makeStates() {
        BlockState[] s = new BlockState[Piece.values().length];
        BlockState bone = Blocks.BONE_BLOCK.defaultBlockState();
        for (Piece p : Piece.values()) {
            s[p.ordinal()] = switch (p) {
                case WATER -> Blocks.WATER.defaultBlockState();
                case SULFIDE_CHIMNEY -> SeaFloorBlocks.SULFIDE_CHIMNEY.get().defaultBlockState();
                case BLACK_SMOKER -> SeaFloorBlocks.BLACK_SMOKER.get().defaultBlockState();
                case ANHYDRITE, CARBONATE -> Blocks.CALCITE.defaultBlockState();
                case MASSIVE_SULFIDE -> SeaFloorBlocks.MASSIVE_SULFIDE.get().defaultBlockState();
                case VENT_ORE -> DeepDeposits.Kind.COPPER.ore();
                case NODULES -> SeaFloorBlocks.MANGANESE_NODULES.get().defaultBlockState()
                    .setValue(NoduleBlock.WATERLOGGED, true);
                case CRUST -> SeaFloorBlocks.COBALT_CRUST.get().defaultBlockState();
                case MAT_WHITE -> Blocks.DYED_TERRACOTTA.white().defaultBlockState();
                case MAT_ORANGE -> Blocks.DYED_TERRACOTTA.orange().defaultBlockState();
                case HYDRATE -> SeaFloorBlocks.METHANE_HYDRATE.get().defaultBlockState();
                case BRINE -> SeaFloorBlocks.BRINE.get().defaultBlockState();
                case OOZE -> Blocks.MUD.defaultBlockState();
                case FLESH -> Blocks.DYED_TERRACOTTA.pink().defaultBlockState();
                case BONE_X -> bone.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
                case BONE_Y -> bone.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
                case BONE_Z -> bone.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
                case OSEDAX -> Blocks.FIRE_CORAL.defaultBlockState();
                case SPONGE -> Blocks.WET_SPONGE.defaultBlockState();
                case DEAD_CORAL -> Blocks.DEAD_TUBE_CORAL_FAN.defaultBlockState();
            };
        }
        return s;
    }

    /** Short summary of the sea-floor features at a column, or null if there are none. */
    @Nullable String describe(int x, int y, int z, TallColumn c) {
        if ((c.floor() == null) || !c.water()){
            return null;}
        int tx = Math.floorMod(x, this.wx);
        int tz = Math.floorMod(z, this.wz);
        StringBuilder b = new StringBuilder();
        if ((c.floor() == PlanetBiome.VENT_FIELD) || (c.province() == TallColumn.Province.RIDGE)) {
            Chimney near = null;
            double best = Double.MAX_VALUE;
            int ci = tx / CHIMNEY_CELL;
            int cj = tz / CHIMNEY_CELL;
            for (int di = -3; di <= 3; di++) {
                for (int dj = -3; dj <= 3; dj++) {
                    Chimney ch = chimney(
                        Math.floorMod(ci + di, this.chimneysX),
                        Math.floorMod(cj + dj, this.chimneysZ));
                    if (ch != Chimney.NONE) {
                        double d = Math.hypot(
                            ContinentModel.wrap(tx - ch.x(), this.wx),
                            ContinentModel.wrap(tz - ch.z(), this.wz));
                        if (d < best) {
                            best = d;
                            near = ch;
                        }
                    }
                }
            }
            if (c.floor() == PlanetBiome.VENT_FIELD) b.append(active(tx, tz) ? "active vent field" : "extinct vent field");
            if (near != null) {
                if (!b.isEmpty()) b.append(", ");
                b.append(String.format(
                    Locale.ROOT, "%s chimney %.0f blocks off, %d tall",
                    near.active() ? "a smoking" : "a dead", best, near.height()));
                if (near.active()) b.append(String.format(Locale.ROOT, ", vent %.0f \u00b0C", near.ventC()));
            }
        }
        double cover = noduleCover(tx, tz, c);
        if (cover > 0.0) {
            b.append(b.isEmpty() ? "" : ", ")
                .append(String.format(Locale.ROOT, "nodule field (%.0f%% cover)", cover * 100.0));
        }
        Seep s = seepAt(tx, tz);
        // Describe uses the same reach test as painting, so it names the seep exactly where it
        // paints.
        if ((s != null) && (Math.hypot(tx - s.x(), tz - s.z()) <= s.reach())) {
            b.append(b.isEmpty() ? "" : ", ").append(s.stage().name().toLowerCase(Locale.ROOT))
                .append(" cold seep");
            if (s.pool() != null){ b.append(" with a brine pool");}
        }
        Whale w = whaleAt(tx, tz);
        // This test uses the halo radius from the whale's centre; painting uses along and across
        // plus 1, which is the same distance, so the edge block differs only by the one-block
        // margin.
        if ((w != null) && (Math.hypot(tx - w.x(), tz - w.z()) <= w.halo())) {
            b.append(b.isEmpty() ? "" : ", ").append("whale fall (").append(w.stage().name().toLowerCase(Locale.ROOT)).append(')');
        }
        return b.isEmpty() ? null : "Sea floor: " + b;
    }

    // ---- Probe ------------------------------------------------------------

    /** Every mound, in cell order. */
    List<Mound> allMounds() {
        List<Mound> out = new ArrayList<>();
        for (int j = 0; j < this.moundsZ; j++) {
            for (int i = 0; i < this.moundsX; i++) {
                // The cell's corner block finds the same cell as any block inside it.
                Mound m = moundAt(i * MOUND_CELL, j * MOUND_CELL);
                if (m != null) out.add(m);
            }
        }
        return out;
    }

    /** Every seep, in cell order. */
    List<Seep> allSeeps() {
        List<Seep> out = new ArrayList<>();
        for (int j = 0; j < this.seepsZ; j++) {
            for (int i = 0; i < this.seepsX; i++) {
                Seep s = seepOfCell(i, j);
                if (s != Seep.NONE) out.add(s);
            }
        }
        return out;
    }

    /** Every whale fall, in cell order. */
    List<Whale> allWhales() {
        List<Whale> out = new ArrayList<>();
        for (int j = 0; j < this.whalesZ; j++) {
            for (int i = 0; i < this.whalesX; i++) {
                Whale w = whaleOfCell(i, j);
                if (w != Whale.NONE) out.add(w);
            }
        }
        return out;
    }

    private static double clamp(double v, double lo, double hi) {
        return (v < lo) ? lo : (v > hi) ? hi : v;
    }

    private static double smooth(double t) {
        // Smoothstep: 0 to 1 with flat ends; 0.5 maps to 0.5.
        return t * t * (3.0 - 2.0 * t);
    }
}
