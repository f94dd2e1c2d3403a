/*
 * Builds a coarse hydrology model once, in the constructor, over a wrapping grid of cells of about
 * 32 blocks with one jittered point per cell, then answers per-column queries from that stored
 * state. Construction runs an eight-neighbour priority flood over sampled ground and cascades ice
 * mass balance for today's climate and a colder paleo climate. It turns thick paleo ice into
 * trough and fjord segments, then reroutes water over the carved heights to find lakes, spill
 * basins and river segments, kept in flat arrays behind spatial segment indexes. cut carves and
 * classifies one column, and sample reports its flow direction, discharge and flood stage. A
 * revision number picks straight channels, curved catchment channels, or natural banks that also
 * grow with age.
 */
package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;

/**
 * Coarse hydrology over a periodic world: glacial troughs and fjords cut by
 * present and paleo ice, lakes in closed basins and rivers routed by an
 * eight-neighbour priority flood on a grid of jittered cell points. Single
 * columns are then carved through {@link #cut} and described through
 * {@link #sample}.
 */
final class TallWater {

    /**
     * Marks an absent level in lakeLevel, basinSpill, Cut.waterLevel and river stage lookups. It
     * is tested by equality, and in Math.max it always loses to a real level.
     */
    static final int NONE = Integer.MIN_VALUE;
    /**
     * Target cell size only: the grid has round(size / 32) cells per axis, clamped to 4..512. For
     * example, 4096 blocks give 128 cells of 32.0, and 100 blocks give 4 cells of 25.0.
     */
    static final int CELL = 32;
    /**
     * Degrees subtracted from local air temperature for the paleo ice run, which alone decides
     * where troughs are cut.
     */
    static final double PALEO_COOLING = 7.0;
    /**
     * Smallest ice flux that matters: paleo flux below it cuts nothing, and present flux below it
     * forms no glacier.
     */
    static final double ICE_MIN = 2.0;
    static final double TROUGH_MIN = 6.0;
    /**
     * Also the base of the fjord size scale: paleo flux 30 gives the minimum size 0.25 and flux
     * 600 the full size.
     */
    static final double FJORD_MIN = 30.0;
    /**
     * Rain-weighted area, in square blocks, that yields one unit of flow. With 32-block cells and
     * full rain each cell adds about 0.047, so flow 1 needs roughly 21 such cells upstream.
     */
    static final double RIVER_AREA = 22_000.0;
    /**
     * Block amplitude of the meander displacement added to query points before river segments are
     * looked up.
     */
    static final double MEANDER = 7.0;
    /**
     * Drop below bed or fill height for the ice surface of non-glacier cells, and the cap on the
     * width of the straight-channel valley profile.
     */
    static final double VALLEY = 40.0;
    static final double LAKE_MIN_DEPTH = 2.5;
    static final int LAKE_MIN_CELLS = 2;
    /**
     * Distance in cell units within which cut adopts the nearest lake cell's level.
     */
    private static final double LAKE_REACH = 1.2;
    /**
     * Wider distance in cell units within which cut raises ground to one below the highest nearby
     * lake level, forming a rim.
     */
    private static final double RIM_REACH = 2.3;
    /** Maximum fjord depth below sea level at budget 1. */
    static final double FJORD_DEPTH = 170.0;
    /** Inland reach of fjord deepening from the coast at budget 1, in blocks. */
    static final double FJORD_REACH = 1500.0;
    /** Depth of the sill at a fjord mouth. */
    static final double SILL_DEPTH = 18.0;

    /**
     * Minimum rise per flood step, so filled pits slope slightly toward their outlet instead of
     * being dead flat.
     */
    private static final float EPS = 0.01f;
    /**
     * Axis neighbours used for lake grouping and for the bank guard's one-block probes.
     */
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** Terrain height at a point. */
    interface Ground {
        double at(double x, double z);
    }

    interface Climate {

        /** Air temperature at sea level, in degrees Celsius. */
        double seaLevelC(double x, double z);

        /**
         * Turned into rain per cell as 0.55 + 0.45 × humidity, clamped to 0.15..1.
         */
        double humidity(double x, double z);

        /** Distance from the equator for a z coordinate. */
        double fromEquator(double z);
    }

    /**
     * A carved column: ground height, water surface ({@link #NONE} if dry),
     * ice thickness and the kind of feature.
     */
    record Cut(double ground, int waterLevel, int ice, Kind kind) {

    }

    /**
     * FJORD marks a carved bed below sea level with sea water over it. RIVER also covers ground
     * that only a river valley lowered below sea.
     */
    enum Kind {
        DRY,
        GLACIER,
        LAKE,
        RIVER,
        FJORD
    }

    private final int wx;
    private final int wz;
    private final int nx;
    private final int nz;
    private final int sea;
    private final boolean catchments;
    private final boolean naturalBanks;
    private final double cellX;
    private final double cellZ;
    private final double budget;
    /**
     * One point per cell, offset by at most 0.3 of a cell from the centre on each axis. Every
     * trough and river segment runs between these points.
     */
    private final float[] pointX;
    private final float[] pointZ;
    /**
     * Lake surface per cell, or NONE. Natural banks may also add a pond at the flood seed of a
     * world with no sea.
     */
    private final int[] lakeLevel;
    /**
     * One above the floored fill height for land cells without a glacier that are filled at least
     * 0.6 deep, otherwise NONE. sample uses it as a flood stage.
     */
    private final int[] basinSpill;
    private final boolean[] glacierCell;
    /**
     * Each index returns segment ids that address the parallel arrays below, because those arrays
     * are filled in the order segments are added.
     */
    private final SegmentIndex rivers;
    private final SegmentIndex troughs;
    private final SegmentIndex shelves;
    /**
     * Per-river-segment values, replaced at the end of the constructor. They hold level and flow
     * at both ends, unit direction and slope, plus width, depth and age at both ends for natural
     * banks.
     */
    private float[] riverLevel = new float[0];
    private float[] riverFlow = new float[0];
    private float[] riverEnd = new float[0];
    private float[] riverEndFlow = new float[0];
    private float[] riverDX = new float[0];
    private float[] riverDZ = new float[0];
    private float[] riverSlope = new float[0];
    private float[] riverWidthA = new float[0];
    private float[] riverWidthB = new float[0];
    private float[] riverDepthA = new float[0];
    private float[] riverDepthB = new float[0];
    private float[] riverAgeA = new float[0];
    private float[] riverAgeB = new float[0];
    /**
     * Six rows per trough segment: bed at start and end, half-width at start and end, ice top at
     * start (negative infinity without a glacier) and ice at end.
     */
    private float[][] trough = new float[6][0];
    private float[] shelfStrength = new float[0];
    /**
     * Per-cell ice surface that carveTroughs smooths at column positions.
     */
    private final PeriodicGrid iceLevel;
    /**
     * River segments are stored in meander-displaced space, so each query is displaced by MEANDER
     * times these fields before lookup.
     */
    private final PeriodicField meanderX;
    private final PeriodicField meanderZ;
    /**
     * Fjord and river mouths collected during construction and handed out as-is by mouths().
     */
    private final List<Mouth> mouths = new ArrayList<>();

    /**
     * Statistics counted during construction. lakeCells is also raised by lakes() and by the
     * natural-bank pond.
     */
    int lakeCells;
    int riverCells;
    int glacierCells;
    int troughCells;
    int fjordCells;
    int waterfalls;

    /**
     * x, z is the last point on the water side and seaX, seaZ the point it drains to. flow is
     * paleo ice flux for fjords and water flow for rivers.
     */
    record Mouth(double x, double z, double seaX, double seaZ, double flow, boolean fjord) {

    }

    /**
     * Revision 0: straight river channels with no catchment data.
     */
    TallWater(int wx, int wz, int sea, long seed, double budget,
            Ground ground, Climate climate, boolean withRivers) {
        this(wx, wz, sea, seed, budget, ground, climate, withRivers, false);
    }

    /**
     * Maps the flag to revision 1 or 0.
     */
    TallWater(int wx, int wz, int sea, long seed, double budget,
            Ground ground, Climate climate, boolean withRivers, boolean catchments) {
        this(wx, wz, sea, seed, budget, ground, climate, withRivers,
                catchments ? 1 : 0);
    }

    /**
     * A revision above zero turns on catchment rivers, and 2 or more adds natural banks, so
     * natural banks always run with catchments on. The build order matters: carveTroughs reads the
     * trough arrays and lakes() reads glacierCell, so both must be filled first.
     */
    TallWater(int wx, int wz, int sea, long seed, double budget,
            Ground ground, Climate climate, boolean withRivers, int revision) {
        boolean catchments = revision > 0;
        this.catchments = catchments;
        this.naturalBanks = revision >= 2;
        this.wx = wx;
        this.wz = wz;
        this.sea = sea;
        this.budget = budget;
        this.nx = Math.clamp(Math.round(wx / (float) CELL), 4, 512);
        this.nz = Math.clamp(Math.round(wz / (float) CELL), 4, 512);
        // Real cell size differs from CELL when the world is not a multiple of it, so every cell
        // computation uses cellX and cellZ.
        this.cellX = wx / (double) nx;
        this.cellZ = wz / (double) nz;
        int n = nx * nz;
        this.pointX = new float[n];
        this.pointZ = new float[n];

        PeriodicNoise jitter = new PeriodicNoise(seed ^ 0x72697665727321L);
        float[] h0 = new float[n];
        float[] rain = new float[n];
        float[] seaC = new float[n];
        // Rows run in parallel. Each iteration writes only its own cells, so the shared arrays
        // need no locking.
        IntStream.range(0, nz).parallel().forEach(j -> {
            for (int i = 0; i < nx; i++) {
                int c = j * nx + i;
                double cx = (i + 0.5) * cellX;
                double cz = (j + 0.5) * cellZ;
                h0[c] = (float) ground.at(cx, cz);
                // For example, humidity 0 gives rain 0.55 and humidity −1 gives the floor of 0.15.
                rain[c] = (float) Math.clamp(
                        0.55 + 0.45 * climate.humidity(cx, cz), 0.15, 1.0);
                seaC[c] = (float) climate.seaLevelC(cx, cz);
                // The low 16 bits of the hash shift x and the next 16 shift z, each by up to ±0.3
                // of a cell; an all-ones half moves the point +0.3 cells.
                long h = jitter.hash(i, j, 0);
                pointX[c] = (float) (cx + (((h & 0xffffL) / 65535.0 - 0.5) * 0.6
                        * cellX));
                pointZ[c] = (float) (cz + ((((h >>> 16) & 0xffffL) / 65535.0 - 0.5) * 0.6
                        * cellZ));
            }
        });

        this.meanderX = new PeriodicField(
                seed ^ 0x6d65616e646572L, wx, wz, 96.0, 2, 0.5);
        this.meanderZ = new PeriodicField(
                seed ^ 0x6d65616e64657aL, wx, wz, 96.0, 2, 0.5);

        // Ice mass balance cascades downhill for today's climate and for a
        // colder paleo climate. Reverse flood order visits upstream cells
        // first, so every inflow is complete before its cell is processed.
        int[] down = new int[n];
        float[] fill = new float[n];
        // order lists cells from the outlets upward, and down gives each cell its next step toward
        // an outlet.
        int[] order = flood(h0, down, fill);
        float[] ice = new float[n];
        float[] paleo = new float[n];
        float[] in = new float[n];
        float[] inPaleo = new float[n];
        for (int k = n - 1; k >= 0; k--) {
            int c = order[k];
            if (h0[c] < sea) {
                continue;
            }
            // Lapse rate of 26 °C per 1000 blocks above sea. For example, 5 °C at sea level
            // becomes 5 − 10.4 = −5.4 °C at 400 blocks up.
            double airC = seaC[c] - 26.0 * Math.max(0f, h0[c] - sea) / 1000.0;
            // Balance is added to the incoming flux and clamped at zero, so melting can end a
            // glacier but never makes flux negative.
            ice[c] = (float) Math.max(0,
                    in[c] + balance(airC, rain[c], in[c]));
            paleo[c] = (float) Math.max(0,
                    inPaleo[c] + balance(airC - PALEO_COOLING, rain[c], inPaleo[c]));
            int d = down[c];
            if (d >= 0 && h0[d] >= sea) {
                in[d] += ice[c];
                inPaleo[d] += paleo[c];
            }
        }

        // Thick enough paleo ice cuts troughs; high relief upstream keeps
        // feeding the cut further downhill.
        boolean[] cuts = new boolean[n];
        float[] depth = new float[n];
        float[] fedFrom = new float[n];
        for (int k = n - 1; k >= 0; k--) {
            int c = order[k];
            if (h0[c] < sea || paleo[c] < ICE_MIN) {
                continue;
            }
            // At budget 1, a cell 150 blocks above sea gives (150 − 40) / 220 = 0.5, which smooths
            // to 0.5. Relief is zero up to 40 blocks and saturates at 260.
            double relief = smooth(Math.clamp(
                    (h0[c] - sea - 40.0 * budget) / (220.0 * budget), 0, 1));
            // Feeding decays by 15% per cell downstream. From full relief it stays above the 0.05
            // cutoff for 18 steps, so cuts run past where local relief ends.
            double fed = Math.max(relief, 0.85 * fedFrom[c]);
            int d = down[c];
            if (d >= 0 && h0[d] >= sea) {
                fedFrom[d] = (float) Math.max(fedFrom[d], fed);
            }
            cuts[c] = paleo[c] >= TROUGH_MIN && fed > 0.05;
            // For example, paleo 6 at budget 1 with fed 0.5: thickness is 16 + 20·ln 4 ≈ 43.7, so
            // depth is about 18.6.
            depth[c] = (float) (0.85 * thickness(paleo[c]) * fed);
        }

        // Flood order visits downstream cells first: whether a trough reaches
        // the sea and its distance along the trough to the coast.
        float[] bed = new float[n];
        boolean[] toSea = new boolean[n];
        float[] alongToSea = new float[n];
        for (int k = 0; k < n; k++) {
            int c = order[k];
            int d = down[c];
            if (cuts[c]) {
                boolean mouth = d < 0 || h0[d] < sea;
                toSea[c] = mouth || toSea[d];
                // Mouth cells start half a cell from the coast, and each upstream cell adds the
                // wrapped distance to its downstream point. A downstream cell that cuts nothing
                // leaves toSea false, ending the chain.
                alongToSea[c] = mouth ? (float) (0.5 * cellX)
                        : alongToSea[d] + (float) distance(c, d);
            }
        }
        // A trough bed never lies above the beds that drain into it.
        float[] bedIn = new float[n];
        Arrays.fill(bedIn, Float.POSITIVE_INFINITY);
        for (int k = n - 1; k >= 0; k--) {
            int c = order[k];
            if (!cuts[c]) {
                continue;
            }
            // The floor starts from the filled surface, not raw height, so a trough through a pit
            // is measured from its spill level.
            double floor = fill[c] - depth[c];
            double lat = fjordLatitude(climate.fromEquator((c / nx + 0.5) * cellZ));
            // Poleward troughs that reach the sea deepen into fjords near the coast.
            if (toSea[c] && lat > 0 && paleo[c] >= FJORD_MIN) {
                double reach = FJORD_REACH * budget;
                // With reach 1500, the weight is full up to 600 blocks from the coast, 0.5 at 1050
                // and zero from 1500.
                double inland = Math.clamp(
                        (reach - alongToSea[c]) / (0.6 * reach), 0, 1);
                // Larger paleo flows carve deeper fjords.
                double size = Math.clamp(
                        Math.log(paleo[c] / FJORD_MIN) / Math.log(20), 0.25, 1);
                floor = Math.min(floor, sea - FJORD_DEPTH * budget * lat * size
                        * smooth(inland));
            }
            // Taking the minimum with bedIn keeps beds non-increasing downstream, so a trough
            // never steps back up along its flow.
            bed[c] = (float) Math.min(floor, bedIn[c]);
            int d = down[c];
            if (d >= 0 && cuts[d]) {
                bedIn[d] = Math.min(bedIn[d], bed[c]);
            }
        }

        this.glacierCell = new boolean[n];
        float[] top = new float[n];
        for (int c = 0; c < n; c++) {
            if (cuts[c] && ice[c] >= ICE_MIN) {
                // Ice above the bed is the thinner of flux thickness and 0.6 of the cut depth plus
                // 3.
                top[c] = (float) (bed[c] + Math.min(thickness(ice[c]),
                        0.6 * Math.max(0, depth[c]) + 3));
                // Ice whose top stays within two blocks of sea level does not count as a glacier.
                if (top[c] > sea + 2) {
                    glacierCell[c] = true;
                    glacierCells++;
                }
            }
        }

        // Ice surface per cell; cells without a glacier sit well below ground.
        float[] level = new float[n];
        for (int c = 0; c < n; c++) {
            // This binds as glacier ? top : ((cut ? bed : fill) − VALLEY).
            level[c] = glacierCell[c] ? top[c]
                    : (cuts[c] ? bed[c] : fill[c]) - (float) VALLEY;
        }
        this.iceLevel = new PeriodicGrid(nx, nz, wx, wz, level);

        this.troughs = new SegmentIndex(wx, wz, 64);
        this.shelves = new SegmentIndex(wx, wz, 256);
        List<float[]> troughData = new ArrayList<>();
        List<Float> shelfData = new ArrayList<>();
        for (int c = 0; c < n; c++) {
            if (!cuts[c]) {
                continue;
            }
            troughCells++;
            if (bed[c] < sea) {
                fjordCells++;
            }
            int d = down[c];
            boolean mouth = d < 0 || h0[d] < sea;
            // A seed cell with no downstream gets a zero-length segment at its own point.
            int to = d < 0 ? c : d;
            double lat = fjordLatitude(climate.fromEquator((c / nx + 0.5) * cellZ));
            boolean glacier = glacierCell[c];
            // Trough half-width is 1.3 times the ice half-width for the paleo flux.
            double halfA = 1.3 * halfWidth(paleo[c]);
            double bedB;
            double halfB;
            double iceB;
            if (mouth) {
                // Fjords keep a sill at the mouth; other troughs end just below sea level.
                boolean fjord = toSea[c] && lat > 0 && bed[c] < sea - SILL_DEPTH;
                bedB = fjord ? Math.max(bed[c], sea - SILL_DEPTH * lat)
                        : Math.max(bed[c], sea - 4);
                halfB = halfA;
                // Mouth ice ends six blocks below the cell's top, but never below the bed.
                iceB = glacier ? Math.max(bedB, top[c] - 6) : Double.NEGATIVE_INFINITY;
                if (fjord) {
                    mouths.add(new Mouth(pointX[c], pointZ[c],
                            pointX[to], pointZ[to], paleo[c], true));
                }
                // Glaciers reaching a cold sea feed an ice shelf.
                if (glacier && seaC[c] < -6f) {
                    // Shelves are zero-length segments at the sea point. For example, sea at −10
                    // °C with ice flux 6 gives strength (4 / 8) × (6 / 12) = 0.25.
                    shelves.add(pointX[to], pointZ[to], pointX[to], pointZ[to],
                            520.0 * budget);
                    shelfData.add((float) (Math.clamp(
                            (-seaC[c] - 6f) / 8f, 0.3, 1.0)
                            * Math.min(1f, ice[c] / 12f)));
                }
            } else {
                // Into a cut neighbour the segment meets that trough's bed and width. Otherwise
                // its bed ramps up to at least the neighbour's fill height and narrows to 0.6 of
                // the start width.
                bedB = cuts[d] ? bed[d] : Math.max(bed[c], fill[d]);
                halfB = cuts[d] ? 1.3 * halfWidth(paleo[d]) : 0.6 * halfA;
                iceB = !glacier ? Double.NEGATIVE_INFINITY
                        : glacierCell[d] ? top[d] : bedB - 2;
            }
            // Index radius is the wider end plus two blocks, covering every column carveTroughs
            // could lower.
            troughs.add(pointX[c], pointZ[c], pointX[to], pointZ[to],
                    Math.max(halfA, halfB) + 2);
            troughData.add(new float[]{
                bed[c], (float) bedB, (float) halfA, (float) halfB,
                glacier ? top[c] : Float.NEGATIVE_INFINITY, (float) iceB});
        }
        troughs.build();
        shelves.build();
        // Rows are transposed into six arrays, and slot s matches the s-th segment added.
        trough = new float[6][troughData.size()];
        for (int s = 0; s < troughData.size(); s++) {
            for (int f = 0; f < 6; f++) {
                trough[f][s] = troughData.get(s)[f];
            }
        }
        shelfStrength = new float[shelfData.size()];
        for (int s = 0; s < shelfData.size(); s++) {
            shelfStrength[s] = shelfData.get(s);
        }

        // Lakes and rivers are routed over the terrain with the troughs carved in.
        float[] h1 = new float[n];
        IntStream.range(0, nz).parallel().forEach(j -> {
            for (int i = 0; i < nx; i++) {
                int c = j * nx + i;
                double cx = (i + 0.5) * cellX;
                double cz = (j + 0.5) * cellZ;
                // Sea cells keep their sampled height, and land takes the lower of ground and
                // carved trough.
                h1[c] = (float) (h0[c] < sea ? h0[c]
                        : Math.min(h0[c], carveTroughs(cx, cz, h0[c], null)));
            }
        });
        int[] down2 = new int[n];
        float[] fill2 = new float[n];
        // Routing is redone on the carved heights, so rivers and lakes follow the troughs.
        int[] order2 = flood(h1, down2, fill2);
        this.lakeLevel = lakes(h1, fill2);
        if (naturalBanks) {
            for (int c = 0; c < n; c++) {
                // A land cell with no downstream can only be the single lowest cell, seeded when
                // no cell lies below sea. Natural banks give it a pond three blocks above its
                // floor.
                if (down2[c] < 0 && h1[c] >= sea && lakeLevel[c] == NONE) {
                    lakeLevel[c] = (int) Math.floor(h1[c]) + 3;
                    lakeCells++;
                }
            }
        }

        this.basinSpill = new int[n];
        Arrays.fill(basinSpill, NONE);
        for (int c = 0; c < n; c++) {
            // For example, fill 71.3 over ground 70.5 (0.8 deep) gives spill 72.
            if (h1[c] >= sea && !glacierCell[c]
                    && fill2[c] - h1[c] >= 0.6) {
                basinSpill[c] = (int) Math.floor(fill2[c]) + 1;
            }
        }

        float[] flow = new float[n];
        for (int k = n - 1; k >= 0; k--) {
            int c = order2[k];
            // Each cell adds its own rain over its area before passing the total downstream.
            // Reverse flood order completes every inflow first.
            flow[c] += (float) (rain[c] * cellX * cellZ / RIVER_AREA);
            int d = down2[c];
            if (d >= 0) {
                flow[d] += flow[c];
            }
        }

        this.rivers = new SegmentIndex(wx, wz, 32);
        float[] reach = new float[n];
        boolean[] river = new boolean[n];
        List<float[]> riverData = new ArrayList<>();
        // With natural banks the meander displacement is inverted, so each
        // river point samples the ground under its displaced channel.
        float[] riverGround = h1;
        if (naturalBanks) {
            riverGround = new float[n];
            for (int c = 0; c < n; c++) {
                double x = pointX[c];
                double z = pointZ[c];
                // Fixed-point iteration for the point p with p + MEANDER·meander(p) equal to the
                // jittered point. Each z step already uses the updated x.
                for (int iteration = 0; iteration < 4; iteration++) {
                    x = pointX[c] - MEANDER * meanderX.at(x, z);
                    z = pointZ[c] - MEANDER * meanderZ.at(x, z);
                }
                double h = ground.at(x, z);
                riverGround[c] = (float) Math.min(h, carveTroughs(x, z, h, null));
            }
        }
        // Forward order handles downstream cells first, so a cell can join only when it drains to
        // sea, to a lake or to an accepted river.
        for (int k = 0; k < n; k++) {
            int c = order2[k];
            if (!withRivers || h1[c] < sea
                    || flow[c] < (naturalBanks ? 0.35 : 1.0)
                    || glacierCell[c] || lakeLevel[c] != NONE) {
                continue;
            }
            int d = down2[c];
            double base;
            if (d < 0 || h1[d] < sea) {
                base = sea;
            } else if (lakeLevel[d] != NONE) {
                base = lakeLevel[d];
            } else if (river[d]) {
                base = reach[d];
            } else {
                // Draining into a glacier or a cell that is not a river leaves this cell dry, and
                // with it every cell upstream that drains only through it.
                continue;
            }
            // For example, riverGround 80.4 with flow 4: incision is 1 + 1.2 = 2.2, so the target
            // is floor(78.2) + 1 = 79.
            int target = (int) Math.floor(riverGround[c] - incision(flow[c])) + 1;
            // For example, a cell 50 blocks above sea gives 8 + 10 = 18, and the value is held
            // within 8..28.
            double maxCut = Math.clamp(8 + 0.2 * (h1[c] - sea), 8, 28);
            // With catchments the water follows the target but never drops below the outlet.
            // Otherwise it stays at base unless the target is more than maxCut higher: base 64
            // with target 70 stays 64, while target 90 jumps to 90.
            double here = catchments ? Math.max(base, target)
                    : target - base > maxCut ? target : base;
            if (here > base) {
                waterfalls++;
            }
            reach[c] = (float) here;
            river[c] = true;
            riverCells++;
            if (naturalBanks) {
                // Natural banks build their segments later, once ages and widths are known for the
                // whole network.
                continue;
            }
            int to = d < 0 ? c : d;
            double dx = ContinentModel.wrap(pointX[to] - pointX[c], wx);
            double dz = ContinentModel.wrap(pointZ[to] - pointZ[c], wz);
            double length = Math.max(1, Math.hypot(dx, dz));
            // In catchment mode, flow along the segment ramps toward the larger of the two cells'
            // flows.
            double nextFlow = catchments ? Math.max(flow[c], flow[to]) : flow[c];
            if (catchments) {
                // Tangent at the downstream point follows its own next step, rescaled to this
                // segment's length, so curves join smoothly.
                int after = down2[to];
                double ex = after >= 0 ? ContinentModel.wrap(pointX[after] - pointX[to], wx) : dx;
                double ez = after >= 0 ? ContinentModel.wrap(pointZ[after] - pointZ[to], wz) : dz;
                double tangent = Math.max(1, Math.hypot(ex, ez));
                ex *= length / tangent;
                ez *= length / tangent;
                // Lookup radius covers the channel, the terrace, a 30-block blend and the meander
                // amplitude.
                double influence = channelWidth(nextFlow)
                        + terraceWidth(nextFlow, (here - base) / length) + 30.0 + MEANDER + 3;
                double ax = pointX[c];
                double az = pointZ[c];
                // Cubic Hermite curve from point c to point to, with tangents 0.7·d and 0.7·e. The
                // h00 term is folded into the base point since h00 + h01 = 1. Each of the four
                // pieces stores level and flow lerped by curve parameter.
                for (int piece = 1; piece <= 4; piece++) {
                    double t = piece / 4.0;
                    double t0 = (piece - 1) / 4.0;
                    double h01 = -2 * t * t * t + 3 * t * t;
                    double h10 = t * t * t - 2 * t * t + t;
                    double h11 = t * t * t - t * t;
                    double bx = pointX[c] + h01 * dx + 0.7 * h10 * dx + 0.7 * h11 * ex;
                    double bz = pointZ[c] + h01 * dz + 0.7 * h10 * dz + 0.7 * h11 * ez;
                    double segmentLength = Math.max(0.01, Math.hypot(bx - ax, bz - az));
                    rivers.add(ax, az, bx, bz, influence);
                    riverData.add(new float[]{
                        (float) (here + (base - here) * t0),
                        (float) (flow[c] + (nextFlow - flow[c]) * t0),
                        (float) (here + (base - here) * t),
                        (float) (flow[c] + (nextFlow - flow[c]) * t),
                        (float) ((bx - ax) / segmentLength),
                        (float) ((bz - az) / segmentLength),
                        (float) ((here - base) / length)
                    });
                    ax = bx;
                    az = bz;
                }
            } else {
                // Straight mode stores one segment with constant level and flow and zero slope.
                double half = halfWidth(flow[c], true);
                rivers.add(pointX[c], pointZ[c], pointX[to], pointZ[to],
                        VALLEY + half + MEANDER + 3);
                riverData.add(new float[]{
                    (float) here, flow[c], (float) here, flow[c], (float) (dx / length), (float) (dz / length), 0f
                });
            }
            // Only rivers with flow of at least 1.5 that drain straight into sea count as mouths.
            if (d >= 0 && h1[d] < sea && flow[c] >= 1.5) {
                mouths.add(new Mouth(pointX[c], pointZ[c], pointX[d], pointZ[d], flow[c], false));
            }
        }
        if (naturalBanks) {
            buildNaturalRivers(river, reach, down2, h1, flow, order2, riverData);
        }
        rivers.build();
        // Without natural banks the width, depth and age arrays stay zero and are never read.
        riverLevel = new float[riverData.size()];
        riverFlow = new float[riverData.size()];
        riverEnd = new float[riverData.size()];
        riverEndFlow = new float[riverData.size()];
        riverDX = new float[riverData.size()];
        riverDZ = new float[riverData.size()];
        riverSlope = new float[riverData.size()];
        riverWidthA = new float[riverData.size()];
        riverWidthB = new float[riverData.size()];
        riverDepthA = new float[riverData.size()];
        riverDepthB = new float[riverData.size()];
        riverAgeA = new float[riverData.size()];
        riverAgeB = new float[riverData.size()];
        for (int s = 0; s < riverData.size(); s++) {
            riverLevel[s] = riverData.get(s)[0];
            riverFlow[s] = riverData.get(s)[1];
            riverEnd[s] = riverData.get(s)[2];
            riverEndFlow[s] = riverData.get(s)[3];
            riverDX[s] = riverData.get(s)[4];
            riverDZ[s] = riverData.get(s)[5];
            riverSlope[s] = riverData.get(s)[6];
            if (naturalBanks) {
                riverWidthA[s] = riverData.get(s)[7];
                riverWidthB[s] = riverData.get(s)[8];
                riverDepthA[s] = riverData.get(s)[9];
                riverDepthB[s] = riverData.get(s)[10];
                riverAgeA[s] = riverData.get(s)[11];
                riverAgeB[s] = riverData.get(s)[12];
            }
        }
    }

    /**
     * Builds curved segments for the cells already marked in river, using reach as their water
     * level. Width and depth grow with accumulated channel length (age) and shrink on steep
     * grades, so new headwaters start with zero width.
     */
    private void buildNaturalRivers(boolean[] river, float[] reach, int[] down,
            float[] ground, float[] flow, int[] order, List<float[]> out) {
        int n = river.length;
        double[] age = new double[n];
        double[] width = new double[n];
        double[] depth = new double[n];
        double[] grade = new double[n];
        // Upstream first: age is the longest river path above a cell. A river leaving a lake or
        // glacier starts at 80, the age of full maturity.
        for (int k = n - 1; k >= 0; k--) {
            int c = order[k];
            int d = down[c];
            if (d >= 0) {
                if (river[c]) {
                    age[d] = Math.max(age[d], age[c] + distance(c, d));
                } else if ((lakeLevel[c] != NONE || glacierCell[c]) && river[d]) {
                    // Rivers leaving a lake or a glacier start out fully mature.
                    age[d] = Math.max(age[d], 80.0);
                }
            }
        }
        for (int c = 0; c < n; c++) {
            if (!river[c]) {
                continue;
            }
            int d = down[c];
            // End stage is sea level, the downstream lake, or the downstream river's level,
            // matching the base used when the river was accepted.
            double end = d < 0 || ground[d] < sea ? sea
                    : lakeLevel[d] != NONE ? (double) lakeLevel[d] : (double) reach[d];
            // Grade is the drop over the wrapped distance to the next point, or over one cell
            // width at a seed, clamped at zero.
            grade[c] = Math.max(0, (reach[c] - end) / Math.max(1.0, d < 0 ? cellX : distance(c, d)));
            // steep runs from 1 on flat ground to 0.3 at grades of 0.65 and above.
            double steep = 1.0 - 0.7 * smooth(Math.clamp(grade[c] / 0.65, 0, 1));
            double maturity = smooth(Math.clamp(age[c] / 80.0, 0, 1));
            // For example, flow 4.3 on flat ground at full maturity gives 0.65 + 2.1·2 = 4.85. At
            // age 0 maturity is 0, so the width is 0.
            width[c] = Math.min(23.0, 0.65 + 2.1 * Math.sqrt(Math.max(0, flow[c] - 0.3)))
                    * steep * maturity;
            depth[c] = Math.min(6.0, 1.2 + 0.75 * Math.sqrt(flow[c]))
                    * Math.sqrt(steep) * maturity;
        }
        for (int c = 0; c < n; c++) {
            if (!river[c]) {
                continue;
            }
            int d = down[c];
            int to = d < 0 ? c : d;
            double end = d < 0 || ground[d] < sea ? sea
                    : lakeLevel[d] != NONE ? (double) lakeLevel[d] : (double) reach[d];
            // Into a lake or the sea the channel flares to at least 1.5 + 2·√flow, capped at 32.
            double endWidth = river[to] ? width[to]
                    : Math.max(width[c], Math.min(32.0, 1.5 + 2.0 * Math.sqrt(flow[c])));
            double endDepth = river[to] ? depth[to] : Math.max(depth[c], 1.5);
            double endAge = river[to] ? age[to] : age[c] + distance(c, to);
            double dx = ContinentModel.wrap(pointX[to] - pointX[c], wx);
            double dz = ContinentModel.wrap(pointZ[to] - pointZ[c], wz);
            double length = Math.max(1, Math.hypot(dx, dz));
            int after = down[to];
            double ex = after >= 0 ? ContinentModel.wrap(pointX[after] - pointX[to], wx) : dx;
            double ez = after >= 0 ? ContinentModel.wrap(pointZ[after] - pointZ[to], wz) : dz;
            double tangent = Math.max(1, Math.hypot(ex, ez));
            ex *= length / tangent;
            ez *= length / tangent;
            // Eight pieces record cumulative arc length, so values below are lerped by distance
            // along the curve rather than curve parameter.
            double[] px = new double[9];
            double[] pz = new double[9];
            double[] along = new double[9];
            px[0] = pointX[c];
            pz[0] = pointZ[c];
            for (int piece = 1; piece <= 8; piece++) {
                double t = piece / 8.0;
                double h01 = -2 * t * t * t + 3 * t * t;
                double h10 = t * t * t - 2 * t * t + t;
                double h11 = t * t * t - t * t;
                px[piece] = pointX[c] + h01 * dx + 0.7 * h10 * dx + 0.7 * h11 * ex;
                pz[piece] = pointZ[c] + h01 * dz + 0.7 * h10 * dz + 0.7 * h11 * ez;
                along[piece] = along[piece - 1] + Math.hypot(px[piece] - px[piece - 1],
                        pz[piece] - pz[piece - 1]);
            }
            double total = Math.max(0.01, along[8]);
            // Slope is the whole drop over the curve length, the same for all eight pieces.
            double slope = (reach[c] - end) / total;
            for (int piece = 1; piece <= 8; piece++) {
                double t0 = along[piece - 1] / total;
                double t = along[piece] / total;
                double segmentLength = Math.max(0.01, along[piece] - along[piece - 1]);
                double aWidth = lerp(width[c], endWidth, t0);
                double bWidth = lerp(width[c], endWidth, t);
                double maxFlow = Math.max(flow[c], flow[to]);
                // Lookup radius covers the channel, the terrace, a 60-block valley blend and the
                // meander amplitude.
                double influence = Math.max(aWidth, bWidth)
                        + terraceWidth(maxFlow, slope) + 60.0 + MEANDER + 3;
                rivers.add(px[piece - 1], pz[piece - 1], px[piece], pz[piece], influence);
                out.add(new float[]{
                    (float) lerp(reach[c], end, t0),
                    (float) lerp(flow[c], flow[to], t0),
                    (float) lerp(reach[c], end, t),
                    (float) lerp(flow[c], flow[to], t),
                    (float) ((px[piece] - px[piece - 1]) / segmentLength),
                    (float) ((pz[piece] - pz[piece - 1]) / segmentLength),
                    (float) slope,
                    (float) aWidth,
                    (float) bWidth,
                    (float) lerp(depth[c], endDepth, t0),
                    (float) lerp(depth[c], endDepth, t),
                    (float) lerp(age[c], endAge, t0),
                    (float) lerp(age[c], endAge, t)
                });
            }
            if (d >= 0 && ground[d] < sea && flow[c] >= 1.5) {
                mouths.add(new Mouth(pointX[c], pointZ[c], pointX[d], pointZ[d], flow[c], false));
            }
        }
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Cold air accumulates up to rain × min(1, −airC / 5), reaching full rain at −5 °C. Warm air
     * melts 1 + 3·airC, scaled up when the ice is wider than half a cell.
     */
    private double balance(double airC, double rain, double flow) {
        if (airC < 0) {
            return rain * Math.min(1, -airC / 5.0);
        }
        return -(1.0 + 3.0 * airC) * Math.max(1, 2 * halfWidth(flow) / cellX);
    }

    /**
     * Weight 0 below 0.55 from the equator, rising smoothly to 1 at 0.66.
     */
    private static double fjordLatitude(double fromEquator) {
        return smooth(Math.clamp((fromEquator - 0.55) / 0.11, 0, 1));
    }

    /**
     * At budget 1, flux 0 gives 16 and flux 6 about 43.7. Budget 0 scales these to 55%.
     */
    private double thickness(double flow) {
        return (0.55 + 0.45 * budget) * (16 + 20 * Math.log1p(flow / 2.0));
    }

    /**
     * At budget 1, flux 0 gives 20 and flux 16 gives 52; the cap of 96 is reached from flux 144.
     */
    private double halfWidth(double flow) {
        return (0.6 + 0.4 * budget) * Math.min(96.0, 20 + 8 * Math.sqrt(flow));
    }

    /**
     * For example, flow 4 gives 5 blocks; the cap of 12 is reached from flow about 32.
     */
    private static double halfWidth(double flow, boolean river) {
        return Math.min(12.0, 1.2 + 1.9 * Math.sqrt(flow));
    }

    /**
     * Channel cut below ground: 1 block at no flow, rising to the cap of 5 from flow about 44.
     */
    private static double incision(double flow) {
        return 1 + Math.min(4.0, 0.6 * Math.sqrt(flow));
    }

    /**
     * Distance between two cell points, with each axis offset passed through ContinentModel.wrap
     * over the world size.
     */
    private double distance(int c, int d) {
        return Math.hypot(ContinentModel.wrap(pointX[d] - pointX[c], wx),
                ContinentModel.wrap(pointZ[d] - pointZ[c], wz));
    }

    /**
     * Priority flood from every below-sea cell, or from the lowest cell when none lies below sea.
     * Cells are claimed once, on first reach, so the wrapping eight-neighbour grid yields a
     * spanning tree with every cell in order.
     */
    private int[] flood(float[] height, int[] down, float[] fill) {
        int n = height.length;
        boolean[] seen = new boolean[n];
        int[] order = new int[n];
        Heap heap = new Heap(n);
        for (int c = 0; c < n; c++) {
            if (height[c] < sea) {
                heap.push(height[c], c);
                seen[c] = true;
                down[c] = -1;
                fill[c] = height[c];
            }
        }
        if (heap.size == 0) {
            int lowest = 0;
            for (int c = 1; c < n; c++) {
                if (height[c] < height[lowest]) {
                    lowest = c;
                }
            }
            heap.push(height[lowest], lowest);
            seen[lowest] = true;
            down[lowest] = -1;
            fill[lowest] = height[lowest];
        }
        int k = 0;
        // Heap size is bounded by n because seen stops any cell being pushed twice.
        while (heap.size > 0) {
            float at = heap.topKey();
            int c = heap.pop();
            order[k++] = c;
            int i = c % nx;
            int j = c / nx;
            for (int dj = -1; dj <= 1; dj++) {
                for (int di = -1; di <= 1; di++) {
                    if (di == 0 && dj == 0) {
                        continue;
                    }
                    // Neighbours wrap on both axes, matching the periodic world.
                    int m = Math.floorMod(j + dj, nz) * nx
                            + Math.floorMod(i + di, nx);
                    if (seen[m]) {
                        continue;
                    }
                    seen[m] = true;
                    down[m] = c;
                    // A neighbour lower than the current fill is raised to just above it, which
                    // fills pits to their spill level plus EPS per step.
                    float f = Math.max(height[m], at + EPS);
                    fill[m] = f;
                    heap.push(f, m);
                }
            }
        }
        return order;
    }

    /**
     * Groups wet cells into lakes by four-neighbour fill and gives each group the floor of its
     * lowest fill.
     */
    private int[] lakes(float[] h, float[] fill) {
        int n = h.length;
        int[] out = new int[n];
        Arrays.fill(out, NONE);
        boolean[] wet = new boolean[n];
        boolean[] done = new boolean[n];
        for (int c = 0; c < n; c++) {
            // Wet means land without a glacier, filled at least LAKE_MIN_DEPTH deep, with a
            // surface at least two above sea.
            wet[c] = h[c] >= sea && !glacierCell[c]
                    && fill[c] - h[c] >= LAKE_MIN_DEPTH && fill[c] >= sea + 2;
        }
        int[] stack = new int[n];
        int[] members = new int[n];
        for (int c = 0; c < n; c++) {
            if (!wet[c] || done[c]) {
                continue;
            }
            int size = 0;
            int top = 0;
            float spill = Float.POSITIVE_INFINITY;
            stack[top++] = c;
            done[c] = true;
            while (top > 0) {
                int m = stack[--top];
                members[size++] = m;
                spill = Math.min(spill, fill[m]);
                int i = m % nx;
                int j = m / nx;
                for (int[] o : SIDES) {
                    int q = Math.floorMod(j + o[1], nz) * nx
                            + Math.floorMod(i + o[0], nx);
                    // Neighbours join only when their fill differs by under one block, so separate
                    // basins at different heights stay apart.
                    if (wet[q] && !done[q]
                            && Math.abs(fill[q] - fill[m]) < 1.0f) {
                        done[q] = true;
                        stack[top++] = q;
                    }
                }
            }
            // Single-cell basins stay dry here, though basinSpill still covers them.
            if (size < LAKE_MIN_CELLS) {
                continue;
            }
            int level = (int) Math.floor(spill);
            for (int k = 0; k < size; k++) {
                out[members[k]] = level;
            }
            lakeCells += size;
        }
        return out;
    }

    /**
     * Carves a single column at ground height {@code h}: troughs, glaciers,
     * lakes and river channels.
     */
    Cut cut(double x, double z, double h) {
        return cut(x, z, h, false);
    }

    /**
     * With containGlaciers, glacier columns still pass through the lake and river checks, so water
     * can override ice. The glacier is then reported on top of any valley or bank shaping.
     */
    Cut cut(double x, double z, double h, boolean containGlaciers) {
        double[] m = new double[2];
        double[] ice = {Double.NEGATIVE_INFINITY, 0};
        double ground = Math.min(h, carveTroughs(x, z, h, ice));
        boolean drowned = ground < sea;
        // A glacier needs ice more than a block above the carved ground and above sea, and a bed
        // no deeper than two below sea.
        boolean glacier = ice[0] > ground + 1 && ice[0] > sea + 1 && ground >= sea - 2;
        if (glacier && !containGlaciers) {
            int surface = (int) Math.floor(ice[0]);
            int bedY = (int) Math.floor(ground);
            return new Cut(surface, NONE, Math.max(1, surface - bedY), Kind.GLACIER);
        }

        // u and v are in cell units with cell centres at whole numbers, so ci, cj is the nearest
        // cell centre, ignoring jitter.
        double u = x / cellX - 0.5;
        double v = z / cellZ - 0.5;
        int ci = (int) Math.floor(u + 0.5);
        int cj = (int) Math.floor(v + 0.5);
        int lake = NONE;
        int rim = NONE;
        double nearest = Double.MAX_VALUE;
        // A 7 × 7 window covers RIM_REACH of 2.3 cells in every direction.
        for (int dj = -3; dj <= 3; dj++) {
            for (int di = -3; di <= 3; di++) {
                int i = ci + di;
                int j = cj + dj;
                int level = lakeLevel[Math.floorMod(j, nz) * nx
                        + Math.floorMod(i, nx)];
                if (level == NONE) {
                    continue;
                }
                double d = Math.hypot(u - i, v - j);
                if (d <= LAKE_REACH && d < nearest) {
                    nearest = d;
                    lake = level;
                }
                if (d <= RIM_REACH) {
                    rim = Math.max(rim, level);
                }
            }
        }

        double qx = x + MEANDER * meanderX.at(x, z);
        double qz = z + MEANDER * meanderZ.at(x, z);
        int channel = NONE;
        double bedY = Double.POSITIVE_INFINITY;
        double valley = ground;
        double bank = Double.NEGATIVE_INFINITY;
        double closestChannel = Double.POSITIVE_INFINITY;
        double closestBank = Double.POSITIVE_INFINITY;
        boolean nearRiverBank = false;
        for (int k = rivers.first(qx, qz), end = rivers.last(qx, qz); k < end; k++) {
            int s = rivers.id(k);
            rivers.measure(s, qx, qz, m);
            double flow = flow(s, m[1]);
            double half = channelWidth(s, m[1]);
            double edge = m[0] - half;
            // Natural segments narrower than 0.1 are young headwaters with no channel.
            if (naturalBanks && half < 0.1) {
                continue;
            }
            int level = level(s, m[1]);
            if (edge <= 0) {
                if (naturalBanks) {
                    // The closest channel wins. On an exact tie the lower level is kept.
                    if (m[0] > closestChannel + 1.0e-6
                            || (Math.abs(m[0] - closestChannel) <= 1.0e-6
                            && channel != NONE && level > channel)) {
                        continue;
                    }
                    closestChannel = m[0];
                    channel = level;
                    // Depth is full on the centre line and fades smoothly to zero at the channel
                    // edge.
                    double depth = lerp(riverDepthA[s], riverDepthB[s], m[1])
                            * (1 - smooth(Math.clamp(m[0] / half, 0, 1)));
                    bedY = Math.min(level - 2, riverLevel(s, m[1]) - 1 - depth);
                } else {
                    // Where straight or catchment channels overlap, the lowest water level wins.
                    channel = channel == NONE ? level : Math.min(channel, level);
                    // For example, catchments with flow 4 give 2 + 2.2 = 4.2 blocks on the centre
                    // line (edge −half) and 0.3 × 4.2 ≈ 1.3 at the bank.
                    double depth = catchments
                            ? Math.max(1, (2 + Math.min(8.0, 1.1 * Math.sqrt(flow)))
                            * (0.3 + 0.7 * smooth(Math.min(
                                    1.0, -edge / Math.max(1, half)))))
                            : Math.max(1, (1 + Math.min(5.0, 0.8 * Math.sqrt(flow)))
                            * (0.45 + 0.55 * Math.min(1, -edge / Math.max(1, half))));
                    bedY = Math.min(bedY, level - 1 - depth);
                }
            } else if (naturalBanks) {
                // Young rivers carve shallow valleys: maturity reaches 1 at age 80.
                double maturity = smooth(Math.clamp(
                        lerp(riverAgeA[s], riverAgeB[s], m[1]) / 80.0, 0, 1));
                valley = Math.min(valley, naturalValley(ground, edge,
                        riverLevel(s, m[1]), flow, riverSlope[s], maturity));
                if (edge < 3) {
                    nearRiverBank = true;
                }
                // Within 12 blocks, the closest segment sets a bank that lifts lower ground to one
                // below its level, fully up to edge 2 and fading out by edge 12.
                if (edge < 12 && m[0] < closestBank) {
                    closestBank = m[0];
                    double fade = edge <= 2 ? 1 : 1 - smooth((edge - 2) / 10.0);
                    double lip = level - 1;
                    bank = Math.min(lip, lerp(ground, lip, fade));
                }
            } else {
                valley = Math.min(valley, catchments
                        ? floodplain(ground, edge, level, flow, riverSlope[s])
                        : valley(ground, edge, level));
                if (edge <= 2) {
                    // On steep catchment rivers the bank sits higher, by ceil(3 × slope).
                    bank = Math.max(bank, level - 1
                            + (catchments ? Math.ceil(3 * riverSlope[s]) : 0));
                }
            }
        }

        // Lakes take priority over channels, and only where the ground lies more than a block
        // below the lake surface.
        if (lake != NONE && ground < lake - 1) {
            return new Cut(ground, lake, 0, Kind.LAKE);
        }
        if (channel != NONE) {
            double bottom = naturalBanks ? bedY : Math.min(ground, bedY);
            return new Cut(bottom,
                    Math.max(channel, bottom < sea ? sea : channel), 0,
                    bottom < sea - 0.5 && channel <= sea
                            ? Kind.FJORD : Kind.RIVER);
        }

        // Glacier thickness is measured from the trough floor, before valley or bank raising.
        double glacierBed = ground;
        ground = Math.min(ground, valley);
        if (rim != NONE) {
            // Within rim reach the ground is raised to one below the lake surface so the lake edge
            // holds water.
            ground = Math.max(ground, rim - 1);
        }
        if (naturalBanks && nearRiverBank) {
            bank = Math.max(bank, riverBankGuard(x, z));
        }
        ground = Math.max(ground, bank);
        if (glacier) {
            // The surface is the higher of ice and the shaped ground.
            int surface = (int) Math.floor(Math.max(ice[0], ground));
            return new Cut(surface, NONE, Math.max(1,
                    surface - (int) Math.floor(glacierBed)), Kind.GLACIER);
        }
        if (ground < sea - 0.5) {
            // Only ground that carving or valleys left below sea gets sea water here.
            return new Cut(ground, sea, 0, drowned ? Kind.FJORD : Kind.RIVER);
        }
        return new Cut(ground, NONE, 0, Kind.DRY);
    }

    /**
     * Keeps a column no lower than one below the water of any channel one block away on an axis,
     * so channels cannot spill sideways.
     */
    private int riverBankGuard(double x, double z) {
        int bank = NONE;
        for (int[] offset : SIDES) {
            int stage = nearestRiverLevel(x + offset[0], z + offset[1]);
            if (stage != NONE) {
                bank = Math.max(bank, stage - 1);
            }
        }
        return bank;
    }

    /**
     * Level of the closest channel containing the point, with ties going to the lower level, or
     * NONE.
     */
    private int nearestRiverLevel(double x, double z) {
        double qx = x + MEANDER * meanderX.at(x, z);
        double qz = z + MEANDER * meanderZ.at(x, z);
        double[] m = new double[2];
        double closest = Double.POSITIVE_INFINITY;
        int stage = NONE;
        for (int k = rivers.first(qx, qz), end = rivers.last(qx, qz); k < end; k++) {
            int s = rivers.id(k);
            rivers.measure(s, qx, qz, m);
            double half = channelWidth(s, m[1]);
            if (half < 0.1 || m[0] > half) {
                continue;
            }
            if (m[0] > closest + 1.0e-6) {
                continue;
            }
            int level = level(s, m[1]);
            if (Math.abs(m[0] - closest) <= 1.0e-6 && stage != NONE
                    && level > stage) {
                continue;
            }
            closest = m[0];
            stage = level;
        }
        return stage;
    }

    /**
     * Without catchments, segments hold a constant flow.
     */
    private double flow(int segment, double t) {
        return catchments ? riverFlow[segment]
                + (riverEndFlow[segment] - riverFlow[segment]) * t
                : riverFlow[segment];
    }

    /**
     * Catchment levels are floored after lerping. Straight segments store a whole level that is
     * simply truncated.
     */
    private int level(int segment, double t) {
        return catchments ? (int) Math.floor(riverLevel[segment]
                + (riverEnd[segment] - riverLevel[segment]) * t)
                : (int) riverLevel[segment];
    }

    private double riverLevel(int segment, double t) {
        return lerp(riverLevel[segment], riverEnd[segment], t);
    }

    private double channelWidth(int segment, double t) {
        if (!naturalBanks) {
            return channelWidth(flow(segment, t));
        }
        double width = lerp(riverWidthA[segment], riverWidthB[segment], t);
        // Zero-width young segments stay below 0.1 so callers skip them, while any real channel is
        // at least 0.8 wide.
        return width < 0.1 ? width : Math.max(0.8, width);
    }

    private double channelWidth(double flow) {
        // For example, flow 4 gives 2.2 + 4.8 = 7.0 in catchment mode.
        return catchments ? Math.min(26.0, 2.2 + 2.4 * Math.sqrt(flow))
                : halfWidth(flow, true);
    }

    private static double terraceWidth(double flow, double slope) {
        // For example, flow 4 gives 8 + 14 = 22. Slope 0.2 smooths to 0.5, leaving 22 × 0.56 ≈
        // 12.3, and slopes of 0.4 and up keep 12%.
        return (8.0 + Math.min(44.0, 7.0 * Math.sqrt(flow)))
                * (1 - 0.88 * smooth(Math.clamp(slope / 0.4, 0, 1)));
    }

    /**
     * Profile rises 1.2 blocks as a parabola across the terrace, then blends to the natural ground
     * over the next 30 blocks, never above the ground.
     */
    private static double floodplain(double h, double edge, int level, double flow, double slope) {
        double terrace = terraceWidth(flow, slope);
        double lowBank = level + 0.2 + Math.min(2.0, 3.0 * slope);
        if (edge <= terrace) {
            return Math.min(h, lowBank + 1.2 * Math.pow(edge / terrace, 2));
        }
        double t = Math.clamp((edge - terrace) / 30.0, 0.0, 1.0);
        return Math.min(h, lowBank + 1.2 + Math.max(0, h - lowBank - 1.2) * smooth(t));
    }

    /**
     * Bank rises 0.65 over the first 3 blocks and the terrace adds 1.5 more. Beyond it, ground
     * blends back over 24..60 blocks, wider under high ground. The result is scaled by maturity,
     * so a young river leaves the ground almost untouched.
     */
    private static double naturalValley(double h, double edge, double level,
            double flow, double slope, double maturity) {
        double terrace = Math.max(1.0, terraceWidth(flow, slope) * maturity);
        double bank = level - 1 + 0.65 * Math.min(1.0, edge / 3.0);
        final double profile;
        if (edge <= terrace) {
            profile = bank + 1.5 * smooth(edge / terrace);
        } else {
            double width = Math.clamp(24 + Math.max(0, h - level) * 1.5, 24.0, 60.0);
            profile = lerp(bank + 1.5, h, smooth(Math.clamp((edge - terrace) / width, 0, 1)));
        }
        return Math.min(h, lerp(h, profile, maturity));
    }

    /**
     * The first field is 3 for sea water, 1 for a river match, 2 for other water and 0 for dry
     * ground. flood is the highest stage reached from rivers, lakes and basins.
     */
    HydrologySample sample(double x, double z, int ground, int waterLevel, boolean wet) {
        // Water at or below sea gets no flow data and a stage four above the surface.
        if (wet && waterLevel <= sea) {
            return new HydrologySample(3, waterLevel, ground, 0, 0, 0, waterLevel + 4);
        }
        double qx = x + MEANDER * meanderX.at(x, z);
        double qz = z + MEANDER * meanderZ.at(x, z);
        double[] m = new double[2];
        double best = Double.POSITIVE_INFINITY;
        double discharge = 0;
        double dx = 0;
        double dz = 0;
        // Default stage: two above the water surface, or one above dry ground.
        int flood = wet ? waterLevel + 2 : ground + 1;
        boolean river = false;
        for (int k = rivers.first(qx, qz), end = rivers.last(qx, qz); k < end; k++) {
            int s = rivers.id(k);
            rivers.measure(s, qx, qz, m);
            double flow = flow(s, m[1]);
            double half = channelWidth(s, m[1]);
            double edge = m[0] - half;
            if (naturalBanks && half < 0.1) {
                continue;
            }
            int at = level(s, m[1]);
            double terrace = catchments ? terraceWidth(flow, riverSlope[s]) : 8;
            // For example, flow 4 adds floor(ln 5) = 1, so the stage is four above the channel
            // level.
            int highStage = at + 3 + (int) Math.min(3.0, Math.log1p(flow));
            if (edge <= terrace && ground < highStage - 1) {
                flood = Math.max(flood, highStage);
            }
            if (wet && edge <= 0 && Math.abs(waterLevel - at) <= 1) {
                // Level mismatch dominates the score. Natural banks then prefer the nearest
                // segment, and the others the smallest fraction of the half-width.
                double score = naturalBanks
                        ? 100 * Math.abs(waterLevel - at) + m[0] + 1.0e-4 * m[1]
                        : 10 * Math.abs(waterLevel - at) + m[0] / half;
                if (score < best) {
                    best = score;
                    river = true;
                    discharge = flow;
                    dx = riverDX[s];
                    dz = riverDZ[s];
                }
            }
        }
        // Lakes and basins are tested in the 3 × 3 cells around the containing cell, by distance
        // to their centres in cell units.
        int ci = (int) Math.floor(x / cellX);
        int cj = (int) Math.floor(z / cellZ);
        for (int j = -1; j <= 1; j++) {
            for (int i = -1; i <= 1; i++) {
                int c = Math.floorMod(cj + j, nz) * nx
                        + Math.floorMod(ci + i, nx);
                double distance = Math.hypot(
                        x / cellX - 0.5 - (ci + i), z / cellZ - 0.5 - (cj + j));
                if (lakeLevel[c] != NONE && distance < 1.7
                        && ground < lakeLevel[c] + 2) {
                    flood = Math.max(flood, lakeLevel[c] + 3);
                }
                if (basinSpill[c] != NONE && distance < 0.75
                        && ground < basinSpill[c] - 1) {
                    flood = Math.max(flood, basinSpill[c]);
                }
            }
        }
        // Segment directions live in displaced space. Central differences give the Jacobian of the
        // meander map, and its inverse turns the direction back into world space.
        if (river) {
            double jxx = 1 + MEANDER * (meanderX.at(x + 1, z) - meanderX.at(x - 1, z)) * 0.5;
            double jxz = MEANDER * (meanderX.at(x, z + 1) - meanderX.at(x, z - 1)) * 0.5;
            double jzx = MEANDER * (meanderZ.at(x + 1, z) - meanderZ.at(x - 1, z)) * 0.5;
            double jzz = 1 + MEANDER * (meanderZ.at(x, z + 1) - meanderZ.at(x, z - 1)) * 0.5;
            double determinant = jxx * jzz - jxz * jzx;
            // Near-singular maps keep the displaced direction rather than blow it up.
            if (Math.abs(determinant) > 0.05) {
                double tx = (jzz * dx - jxz * dz) / determinant;
                dz = (-jzx * dx + jxx * dz) / determinant;
                dx = tx;
            }
        }
        double length = Math.hypot(dx, dz);
        if (length > 0) {
            dx /= length;
            dz /= length;
        }
        // If the step along the flow leads to no channel or higher water, the direction turns to
        // the neighbour whose water is no higher, most aligned with the flow, and not pointing
        // backwards.
        if (naturalBanks && river && waterLevel > sea + 1) {
            int next = nearestRiverLevel(x + Math.round(dx), z + Math.round(dz));
            if (next == NONE || next > waterLevel) {
                double bestDot = -0.05;
                double turnX = dx;
                double turnZ = dz;
                for (int oz = -1; oz <= 1; oz++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        if (ox == 0 && oz == 0) {
                            continue;
                        }
                        int stage = nearestRiverLevel(x + ox, z + oz);
                        if (stage == NONE || stage > waterLevel) {
                            continue;
                        }
                        double norm = Math.hypot(ox, oz);
                        double dot = (dx * ox + dz * oz) / norm;
                        if (dot > bestDot) {
                            bestDot = dot;
                            turnX = ox / norm;
                            turnZ = oz / norm;
                        }
                    }
                }
                dx = turnX;
                dz = turnZ;
            }
        }
        return new HydrologySample(wet ? (river ? 1 : 2) : 0, waterLevel, ground,
                dx, dz, discharge, flood);
    }

    /**
     * Straight-mode valley: width grows 1.1 per block of height above the level, from 4 up to
     * VALLEY. Ground is blended smoothly from the level at the edge to the full height at that
     * width.
     */
    private static double valley(double h, double edge, int level) {
        double bank = level;
        double width = Math.min(VALLEY, 4 + Math.max(0, h - bank) * 1.1);
        if (edge >= width) {
            return h;
        }
        double t = edge / width;
        t = t * t * (3 - 2 * t);
        return Math.min(h, bank + (h - bank) * t);
    }

    /**
     * When ice is given, ice[0] receives the smoothed ice surface wherever any covering segment
     * carries a glacier, capped two below the uncarved height.
     */
    private double carveTroughs(double x, double z, double h, double @Nullable [] ice) {
        double out = h;
        double[] m = new double[2];
        boolean glacier = false;
        for (int k = troughs.first(x, z), end = troughs.last(x, z); k < end; k++) {
            int s = troughs.id(k);
            troughs.measure(s, x, z, m);
            double t = m[1];
            double half = trough[2][s] + (trough[3][s] - trough[2][s]) * t;
            if (m[0] >= half) {
                continue;
            }
            double floor = trough[0][s] + (trough[1][s] - trough[0][s]) * t;
            if (floor < h) {
                double w = m[0] / half;
                // U-shaped profile: for example, half-width 40, floor 100 and ground 160 give 100
                // + 60 × 0.25 = 115 at 20 blocks out.
                out = Math.min(out, floor + (h - floor) * w * w);
            }
            if (ice != null && trough[4][s] > Float.NEGATIVE_INFINITY) {
                glacier = true;
            }
        }
        if (glacier) {
            ice[0] = Math.min(iceLevel.smoothAt(x, z), h - 2);
        }
        return out;
    }

    /** Thickness of shelf ice around glacier termini in cold seas at a point. */
    double shelfIce(double x, double z) {
        double best = 0;
        double[] m = new double[2];
        for (int k = shelves.first(x, z), end = shelves.last(x, z); k < end; k++) {
            int s = shelves.id(k);
            shelves.measure(s, x, z, m);
            // For example, strength 0.5 at budget 1 reaches 260 blocks, and at 65 blocks f = 0.75
            // gives (22 + 26.25) × 0.87 ≈ 41.8.
            double reach = 520.0 * budget * shelfStrength[s];
            if (m[0] >= reach) {
                continue;
            }
            double f = 1 - m[0] / reach;
            best = Math.max(best, (
                    22.0 + 70f * shelfStrength[s] * f) * Math.sqrt(f));
        }
        return best;
    }

    /** River and fjord mouths where water meets the sea. */
    List<Mouth> mouths() {
        return mouths;
    }

    /**
     * Looks up the cell that contains the point by plain division, without the jitter.
     */
    boolean glacierAt(double x, double z) {
        return glacierCell[Math.floorMod((int) Math.floor(z / cellZ), nz) * nx
                + Math.floorMod((int) Math.floor(x / cellX), nx)];
    }

    /**
     * Smoothstep on an input already within 0..1.
     */
    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    /**
     * Binary min-heap on float keys with int payloads, sized once for the flood. Callers check
     * size before pop or topKey.
     */
    private static final class Heap {

        private final float[] keys;
        private final int[] values;
        int size;

        Heap(int capacity) {
            this.keys = new float[capacity];
            this.values = new int[capacity];
        }

        /**
         * Sift-up moves larger parents down until the slot fits. Equal keys stop the move, so
         * earlier entries stay above.
         */
        void push(float key, int value) {
            int at = size++;
            while (at > 0) {
                int parent = (at - 1) >>> 1;
                if (keys[parent] <= key) {
                    break;
                }
                keys[at] = keys[parent];
                values[at] = values[parent];
                at = parent;
            }
            keys[at] = key;
            values[at] = value;
        }

        float topKey() {
            return keys[0];
        }

        /**
         * Moves the last entry into the root's place and sifts it down past smaller children.
         */
        int pop() {
            int top = values[0];
            if (--size > 0) {
                float key = keys[size];
                int value = values[size];
                int at = 0;
                while (true) {
                    int child = at * 2 + 1;
                    if (child >= size) {
                        break;
                    }
                    if (child + 1 < size && keys[child + 1] < keys[child]) {
                        child++;
                    }
                    if (keys[child] >= key) {
                        break;
                    }
                    keys[at] = keys[child];
                    values[at] = values[child];
                    at = child;
                }
                keys[at] = key;
                values[at] = value;
            }
            return top;
        }
    }
}
