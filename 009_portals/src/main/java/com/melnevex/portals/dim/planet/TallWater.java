package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;

/**
 * Planet-scale water on a coarse periodic cell grid: drainage routing, glacier ice and
 * U-shaped troughs, fjords, lakes and rivers, answered per column through segment indexes.
 */
final class TallWater {
    /**
     * Marks no lake or no water level in the int level arrays and in Cut.waterLevel.
     */
    static final int NONE = Integer.MIN_VALUE;
    static final int CELL = 32;

    /** Cooling, in degrees C, of the paleoclimate whose ice carved the troughs. */
    static final double PALEO_COOLING = 7.0;
    /** Ice flux thresholds for glaciers, troughs and fjords. */
    static final double ICE_MIN = 2.0;
    static final double TROUGH_MIN = 6.0;
    static final double FJORD_MIN = 30.0;
    static final double RIVER_AREA = 22_000.0;
    static final double MEANDER = 7.0;
    static final double VALLEY = 40.0;
    static final double LAKE_MIN_DEPTH = 2.5;
    static final int LAKE_MIN_CELLS = 2;
    private static final double LAKE_REACH = 1.2;
    private static final double RIM_REACH = 2.3;
    static final double FJORD_DEPTH = 170.0;
    static final double FJORD_REACH = 1500.0;
    static final double SILL_DEPTH = 18.0;
    private static final float EPS = .01f;

    interface Climate {
        double seaLevelC(double x, double z);
        double humidity(double x, double z);
        /** Distance from the equator at the given z coordinate. */
        double fromEquator(double z);
    }

    interface Ground {
        /** Ground height the water is routed over. */
        double at(double x, double z);
    }

    private final int wx, wz, nx, nz, sea;
    private final double cellX, cellZ, budget;
    private final float[] pointX, pointZ;
    private final int[] lakeLevel;
    private final boolean[] glacierCell;
    private final PeriodicGrid iceLevel;
    private final SegmentIndex rivers;
    private float[] riverLevel = new float[0];
    private float[] riverFlow = new float[0];
    private float[][] trough = new float[6][0];
    private float[] shelfStrength = new float[0];
    private final SegmentIndex troughs;
    private final SegmentIndex shelves;
    private final PeriodicField meanderX, meanderZ;
    private final List<Mouth> mouths = new ArrayList<>();

    /** Where a river or fjord meets the sea. */
    record Mouth(double x, double z, double seaX, double seaZ, double flow, boolean fjord) {}

    int lakeCells, riverCells, glacierCells, troughCells, fjordCells, waterfalls;

    enum Kind { DRY, GLACIER, LAKE, RIVER, FJORD }
    /** The water solver's per-column answer. */
    record Cut(double ground, int waterLevel, int ice, Kind kind) {}

    TallWater(int wx, int wz, int sea, long seed, double budget, Ground ground,
              Climate climate, boolean withRivers) {
        this.wx = wx; this.wz = wz; this.sea = sea; this.budget = budget;
        // The grid size is the world size over CELL, rounded and clamped to 4..512. Example: wx =
        // 1000 gives 31 cells of 32.26.
        nx = Math.clamp(Math.round(wx / (float) CELL), 4, 512);
        nz = Math.clamp(Math.round(wz / (float) CELL), 4, 512);
        cellX = wx / (double) nx;
        cellZ = wz / (double) nz;
        int n = nx * nz;
        pointX = new float[n];
        pointZ = new float[n];

        // One sample per cell: ground height, rainfall and sea-level temperature, plus a
        // point jittered up to 30% of a cell off the cell center.
        final long seedSalt = seed ^ 0x72697665727321L;
        PeriodicNoise jitter = new PeriodicNoise(seedSalt);
        float[] h0 = new float[n], rain = new float[n], seaC = new float[n];
        IntStream.range(0, nz).parallel().forEach(j -> {
            for (int i = 0; i < nx; i++) {
                int c = j * nx + i;
                double x = (i + .5) * cellX, z = (j + .5) * cellZ;
                h0[c] = (float) ground.at(x, z);
                rain[c] = (float) Math.clamp(.55 + .45 * climate.humidity(x, z), .15, 1.);
                seaC[c] = (float) climate.seaLevelC(x, z);
                long h = jitter.hash(i, j, 0);
                // The low 16 hash bits map to [0, 1]. Centered and scaled by .60, that gives at
                // most ±0.3 cell: 65535 moves the point +0.3*cellX.
                pointX[c] = (float) (x + ((h & 0xffffL) / 65535. - .5) * .60 * cellX);
                pointZ[c] = (float) (z + (((h >>> 16) & 0xffffL) / 65535. - .5) * .60 * cellZ);
            }
        });
        meanderX = new PeriodicField(seed ^ 0x6d65616e646572L, wx, wz, 96., 2, .5);
        meanderZ = new PeriodicField(seed ^ 0x6d65616e64657aL, wx, wz, 96., 2, .5);

        // 1. Route the raw ground: every cell finds the neighbor it would drain into.
        int[] down = new int[n];
        float[] fill = new float[n];
        int[] order = flood(h0, down, fill);

        // 2. Ice mass balance, today's and a colder paleoclimate's, passed downstream from
        // the highest cells; air cools 26 degrees C per km above the sea.
        float[] ice = new float[n], paleo = new float[n];
        float[] in = new float[n], inPaleo = new float[n];
        // Walks the flood order backwards, from the highest fill down, so a cell has received all
        // upstream ice in in[] and inPaleo[] before its own balance is computed.
        for (int k = n - 1; k >= 0; k--) {
            int c = order[k];
            if (h0[c] < sea) continue;
            // Example: 2000 above the sea is 52 degrees C colder than seaC.
            double airC = seaC[c] - 26. * Math.max(0., h0[c] - sea) / 1000.;
            ice[c] = (float) Math.max(0., in[c] + balance(airC, rain[c], in[c]));
            paleo[c] = (float) Math.max(0., inPaleo[c] + balance(airC - PALEO_COOLING, rain[c],
                inPaleo[c]));
            int d = down[c];
            if (d >= 0 && h0[d] >= sea) {
                in[d] += ice[c];
                inPaleo[d] += paleo[c];
            }
        }

        // 3. Paleo troughs: enough paleo ice on enough relief, or fed from a trough upstream,
        // carves a U-shaped trough.
        boolean[] cuts = new boolean[n];
        float[] depth = new float[n], fedFrom = new float[n];
        for (int k = n - 1; k >= 0; k--) {
            int c = order[k];
            if (h0[c] < sea || paleo[c] < ICE_MIN) continue;
            // Relief is 0 up to VALLEY*budget above the sea and reaches 1 at 220*budget higher,
            // smoothed between.
            double relief = smooth(Math.clamp((h0[c] - sea - VALLEY * budget)
                / (220. * budget), 0, 1));
            // Trough feeding decays by .85 per downstream step, so a trough keeps cutting a few
            // cells past the relief that started it.
            double fed = Math.max(relief, .85 * fedFrom[c]);
            int d = down[c];
            if (d >= 0 && h0[d] >= sea) fedFrom[d] = (float) Math.max(fedFrom[d], fed);
            // fed > .05 stops carving after roughly 18 decays of a full feed (.85^18 ≈ .05).
            cuts[c] = paleo[c] >= TROUGH_MIN && fed > .05;
            depth[c] = (float) (.85 * thickness(paleo[c]) * fed);
        }

        // 4. Fjord beds: troughs draining to the sea at high latitude are deepened below sea
        // level near the coast; a bed never rises above the beds upstream of it.
        float[] bed = new float[n];
        boolean[] toSea = new boolean[n];
        float[] alongToSea = new float[n];
        // Runs in ascending fill order, so toSea[d] and alongToSea[d] are set before the upstream
        // cell c reads them. A non-cut d keeps toSea false.
        for (int k = 0; k < n; k++) { // downstream-first
            int c = order[k];
            int d = down[c];
            if (!cuts[c]) continue;
            boolean mouth = d < 0 || h0[d] < sea;
            // A mouth is a cut cell draining off the grid outlet or into a below-sea cell.
            toSea[c] = mouth || toSea[d];
            alongToSea[c] = mouth ? (float) (.5 * cellX)
                : alongToSea[d] + (float) distance(c, d);
        }
        float[] bedIn = new float[n];
        Arrays.fill(bedIn, Float.POSITIVE_INFINITY);
        // Runs upstream first, so bedIn[c] already holds the lowest bed among cut cells draining
        // into c when bed[c] is clamped to it.
        for (int k = n - 1; k >= 0; k--) {
            int c = order[k];
            if (!cuts[c]) continue;
            double floor = fill[c] - depth[c];
            double lat = fjordLatitude(climate.fromEquator((c / nx + .5) * cellZ));
            if (toSea[c] && lat > 0 && paleo[c] >= FJORD_MIN) {
                double reach = FJORD_REACH * budget;
                // inland is 1 up to 0.4*reach from the mouth and falls to 0 at the full reach, so
                // fjords deepen near the coast.
                double inland = Math.clamp((reach - alongToSea[c]) / (.6 * reach), 0, 1);
                // size is .25 at FJORD_MIN (clamped) and 1 at 20 times FJORD_MIN (paleo 600).
                double size = Math.clamp(Math.log(paleo[c] / FJORD_MIN)
                    / Math.log(20.), .25, 1);
                floor = Math.min(floor, sea - FJORD_DEPTH * budget * lat * size
                    * smooth(inland));
            }
            bed[c] = (float) Math.min(floor, bedIn[c]);
            int d = down[c]; // beds never rise downstream
            if (d >= 0 && cuts[d]) bedIn[d] = Math.min(bedIn[d], bed[c]);
        }

        // 5. Glaciers today: trough cells with enough present ice whose surface stands above
        // the sea.
        glacierCell = new boolean[n];
        float[] top = new float[n];
        for (int c = 0; c < n; c++) {
            if (!cuts[c] || ice[c] < ICE_MIN) continue;
            top[c] = (float) (bed[c] + Math.min(thickness(ice[c]),
                .6 * Math.max(0f, depth[c]) + 3));
            // A glacier needs its surface more than 2 above the sea.
            if (top[c] > sea + 2) {
                glacierCell[c] = true;
                glacierCells++;
            }
        }

        // 6. Ice level grid and the trough and ice-shelf segment indexes.
        float[] level = new float[n];
        for (int c = 0; c < n; c++) {
            // Non-glacier cells sit VALLEY below their bed or fill, so smoothing the grid near a
            // glacier edge pulls the ice surface down instead of spreading it.
            level[c] = glacierCell[c] ? top[c] : (cuts[c] ? bed[c] : fill[c]) - (float) VALLEY;
        }
        iceLevel = new PeriodicGrid(nx, nz, wx, wz, level);
        troughs = new SegmentIndex(wx, wz, 64);
        shelves = new SegmentIndex(wx, wz, 256);
        List<float[]> troughData = new ArrayList<>();
        List<Float> shelfData = new ArrayList<>();
        for (int c = 0; c < n; c++) {
            if (cuts[c]) {
                troughCells++;
                if (bed[c] < sea) fjordCells++;
                int d = down[c];
                boolean mouth = d < 0 || h0[d] < sea;
                // A cell with no downstream (the outlet) becomes a zero-length segment at its own
                // point.
                int to = d < 0 ? c : d;
                double lat = fjordLatitude(climate.fromEquator((c / nx + .5) * cellZ));
                boolean glacier = glacierCell[c];
                double halfA = 1.3 * halfWidth(paleo[c]), halfB;
                double bedB, iceB;
                if (mouth) {
                    boolean fjord = toSea[c] && lat > 0 && bed[c] < sea - SILL_DEPTH;
                    // A fjord mouth keeps a sill at most SILL_DEPTH*lat below the sea. Other
                    // mouths stop at most 4 below.
                    bedB = fjord ? Math.max(bed[c], sea - SILL_DEPTH * lat)
                        : Math.max(bed[c], sea - 4);
                    halfB = halfA;
                    iceB = glacier ? Math.max(bedB, top[c] - 6) : Double.NEGATIVE_INFINITY;
                    if (fjord) {
                        mouths.add(new Mouth(pointX[c], pointZ[c], pointX[to], pointZ[to],
                            paleo[c], true));
                    }
                    // Only glaciers at mouths colder than -6 C at sea level feed a shelf. Strength
                    // grows with the cold up to -14 C and with ice flux up to 12.
                    if (glacier && seaC[c] < -6) {
                        double depthF = Math.clamp((-seaC[c] - 6) / 8., .3, 1);
                        shelves.add(pointX[to], pointZ[to], pointX[to], pointZ[to],
                            520 * budget);
                        shelfData.add((float) (depthF * Math.min(1, ice[c] / 12)));
                    }
                } else {
                    // A trough ending in an uncut cell drops to that cell's fill, never below its
                    // own bed, and narrows to .6.
                    bedB = cuts[d] ? bed[d] : Math.max(bed[c], fill[d]);
                    halfB = cuts[d] ? 1.3 * halfWidth(paleo[d]) : .6 * halfA;
                    iceB = glacier ? (glacierCell[d] ? top[d] : bedB - 2)
                        : Double.NEGATIVE_INFINITY;
                }
                troughs.add(pointX[c], pointZ[c], pointX[to], pointZ[to], Math.max(halfA, halfB)
                    + 2);
                troughData.add(new float[]{bed[c], (float) bedB, (float) halfA, (float) halfB,
                    glacier ? top[c] : Float.NEGATIVE_INFINITY, (float) iceB});
            }
        }
        troughs.build();
        shelves.build();
        // Trough fields, per segment s: 0 bed at the start, 1 bed at the end, 2 half width at the
        // start, 3 half width at the end, 4 glacier top or -inf, 5 ice at the end. The arrays are
        // read by segment id, so they must keep the order in which segments were added.
        trough = new float[6][troughData.size()];
        for (int s = 0; s < troughData.size(); s++) {
            for (int f = 0; f < 6; f++) trough[f][s] = troughData.get(s)[f];
        }
        shelfStrength = new float[shelfData.size()];
        for (int s = 0; s < shelfData.size(); s++) shelfStrength[s] = shelfData.get(s);

        // 7. Re-flood the ground with the troughs carved in, and find the lakes on it.
        float[] h1 = new float[n];
        IntStream.range(0, nz).parallel().forEach(j -> {
            for (int i = 0; i < nx; i++) {
                int c = j * nx + i;
                double x = (i + .5) * cellX, z = (j + .5) * cellZ;
                // Below-sea cells keep their raw height; carving only lowers land.
                h1[c] = (float) (h0[c] < sea ? h0[c] : Math.min(h0[c], carveTroughs(x, z,
                    h0[c], null)));
            }
        });
        int[] down2 = new int[n];
        float[] fill2 = new float[n];
        int[] order2 = flood(h1, down2, fill2);
        lakeLevel = lakes(h1, fill2);

        // 8. Re-route with the final surface and accumulate rainfall downstream.
        float[] flow = new float[n];
        for (int k = n - 1; k >= 0; k--) {
            int c = order2[k];
            // Flow is in units of RIVER_AREA of rain-weighted area. A 32x32 cell at full rain adds
            // 1024/22000 ≈ 0.047, so about 22 such cells are needed for flow 1.
            flow[c] += (float) (rain[c] * cellX * cellZ / RIVER_AREA);
            int d = down2[c];
            if (d >= 0) flow[d] += flow[c];
        }

        // 9. Rivers: land cells with enough flow, joined downstream to the sea, a lake or
        // another river, become river segments.
        rivers = new SegmentIndex(wx, wz, 32);
        float[] reach = new float[n];
        boolean[] river = new boolean[n];
        List<float[]> riverData = new ArrayList<>();
        // Runs in ascending fill order, so the downstream cell d has already been decided
        // (river[d], reach[d]) when c looks at it.
        for (int k = 0; k < n; k++) {
            int c = order2[k];
            if (!withRivers || h1[c] < sea || flow[c] < 1f || glacierCell[c]
                || lakeLevel[c] != NONE) continue;
            int d = down2[c];
            double base;
            if (d < 0 || h1[d] < sea) base = sea;
            else if (lakeLevel[d] != NONE) base = lakeLevel[d];
            else if (river[d]) base = reach[d];
            else continue; // the downstream cell carries no river
            // The level follows the base unless the cut into the ground would get too deep;
            // then it steps up to just below the ground, making a waterfall.
            int target = (int) Math.floor(h1[c] - incision(flow[c])) + 1;
            // The allowed cut is 8 at sea level and grows by 0.2 per block of height, up to 28 at
            // 100 above the sea. A deeper cut raises the level to target, which counts as a
            // waterfall.
            double maxCut = Math.clamp(8 + .2 * (h1[c] - sea), 8, 28);
            // here is never below base, because the level only steps up from base.
            double here = (target - base) > maxCut ? target : base;
            if (here > base) waterfalls++;
            reach[c] = (float) here;
            river[c] = true;
            riverCells++;
            int to = d < 0 ? c : d;
            double half = halfWidth(flow[c], true);
            rivers.add(pointX[c], pointZ[c], pointX[to], pointZ[to],
                VALLEY + half + MEANDER + 3);
            riverData.add(new float[]{(float) here, flow[c]});
            // Only rivers of flow 1.5 or more entering the sea make a mouth.
            if (d >= 0 && h1[d] < sea && flow[c] >= 1.5) {
                mouths.add(new Mouth(pointX[c], pointZ[c], pointX[d], pointZ[d], flow[c], false));
            }
        }
        rivers.build();
        riverLevel = new float[riverData.size()];
        riverFlow = new float[riverData.size()];
        for (int s = 0; s < riverData.size(); s++) {
            riverLevel[s] = riverData.get(s)[0];
            riverFlow[s] = riverData.get(s)[1];
        }
    }

    /** Accumulation below freezing, melt above it scaled by the width of the ice tongue. */
    private double balance(double airC, double rain, double flow) {
        if (airC < 0) return rain * Math.min(1, -airC / 5);
        // Melt grows 3 per degree above freezing plus 1, scaled by the tongue width in cells,
        // never less than 1x.
        return -(1 + 3 * airC) * Math.max(1, 2 * halfWidth(flow) / cellX);
    }

    /** 0 toward the equator, rising smoothly to 1 at high latitudes. */
    private static double fjordLatitude(double fromEquator) {
        // 0 below .55 from the equator and 1 from .66 on.
        return smooth(Math.clamp((fromEquator - .55) / .11, 0, 1));
    }

    private double thickness(double flow) {
        return (.55 + .45 * budget) * (16 + 20 * Math.log1p(flow / 2));
    }

    private double halfWidth(double flow) {
        return (.6 + .4 * budget) * Math.min(96, 20 + 8 * Math.sqrt(flow));
    }

    private static double halfWidth(double flow, boolean river) {
        return Math.min(12, 1.2 + 1.9 * Math.sqrt(flow));
    }

    private static double incision(double flow) {
        return 1 + Math.min(4, 0.6 * Math.sqrt(flow));
    }

    private double distance(int a, int b) {
        return Math.hypot(ContinentModel.wrap(pointX[b] - pointX[a], wx),
            ContinentModel.wrap(pointZ[b] - pointZ[a], wz));
    }

    /** Binary-heap flood fill over the periodic 8-neighbor cell grid. Depressions are filled
     * up to their spill level, so every cell routes to a cell of lower fill or to the sea.
     * Fills the caller's arrays; returns the pop order (ascending fill elevation). */
    private int[] flood(float[] h, int[] down, float[] fill) {
        int n = h.length;
        boolean[] in = new boolean[n];
        int[] order = new int[n];
        Heap heap = new Heap(n);
        // Every below-sea cell is an outlet.
        for (int c = 0; c < n; c++) {
            if (h[c] < sea) {
                heap.push(h[c], c);
                in[c] = true;
                down[c] = -1;
                fill[c] = h[c];
            }
        }
        // An all-land grid still needs one outlet, or no cell would ever enter the heap.
        if (heap.size == 0) { // without a below-sea cell, the lowest cell is the outlet
            int c = 0;
            for (int k = 1; k < n; k++) if (h[k] < h[c]) c = k;
            heap.push(h[c], c);
            in[c] = true;
            down[c] = -1;
            fill[c] = h[c];
        }
        int at = 0;
        while (heap.size > 0) {
            float e = heap.topKey();
            int c = heap.pop();
            order[at++] = c;
            int i = c % nx, j = c / nx;
            for (int dj = -1; dj <= 1; dj++) {
                for (int di = -1; di <= 1; di++) {
                    if (di == 0 && dj == 0) continue;
                    int nb = Math.floorMod(j + dj, nz) * nx + Math.floorMod(i + di, nx);
                    if (in[nb]) continue;
                    in[nb] = true;
                    down[nb] = c;
                    // Each newly reached neighbor gets a fill at least EPS above the cell that
                    // reached it. This makes fill strictly rise away from every outlet, so a
                    // filled depression still has a gradient to drain along. It also means the pop
                    // order is ascending fill.
                    float f = Math.max(h[nb], e + EPS);
                    fill[nb] = f;
                    heap.push(f, nb);
                }
            }
        }
        return order;
    }

    /** Finds lakes from fill levels: 4-connected regions of deep enough filled cells with
     * similar fill settle to a whole-block surface at their lowest fill. */
    private int[] lakes(float[] h, float[] fill) {
        int n = h.length;
        int[] out = new int[n];
        Arrays.fill(out, NONE);
        boolean[] wet = new boolean[n], done = new boolean[n];
        for (int c = 0; c < n; c++) {
            wet[c] = h[c] >= sea && !glacierCell[c]
                && fill[c] - h[c] >= LAKE_MIN_DEPTH && fill[c] >= sea + 2;
        }
        int[] stack = new int[n], members = new int[n];
        for (int c = 0; c < n; c++) {
            if (!wet[c] || done[c]) continue;
            int size = 0, top = 0;
            float spill = Float.POSITIVE_INFINITY;
            stack[top++] = c;
            done[c] = true;
            while (top > 0) {
                int cur = stack[--top];
                members[size++] = cur;
                spill = Math.min(spill, fill[cur]);
                int i = cur % nx, j = cur / nx;
                for (int[] ds : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int nb = Math.floorMod(j + ds[1], nz) * nx + Math.floorMod(i + ds[0], nx);
                    // Only neighbors whose fill differs by under 1 join, so basins at different
                    // spill levels stay separate lakes.
                    if (wet[nb] && !done[nb] && Math.abs(fill[nb] - fill[cur]) < 1f) {
                        done[nb] = true;
                        stack[top++] = nb;
                    }
                }
            }
            // Single-cell basins are dropped, and their cells stay NONE.
            if (size < LAKE_MIN_CELLS) continue;
            // The whole lake takes the floor of its lowest member fill.
            int levelOf = (int) Math.floor(spill);
            for (int k = 0; k < size; k++) out[members[k]] = levelOf;
            lakeCells += size;
        }
        return out;
    }

    /** Carved ground and water at one column: glacier first, then lake, river channel, and
     * otherwise the valley-graded ground. */
    Cut cut(double x, double z, double h) {
        double[] hit = new double[2];
        double[] ice = {Double.NEGATIVE_INFINITY, 0};
        double ground = Math.min(h, carveTroughs(x, z, h, ice));
        // Whether the carved trough floor already lies below the sea.
        boolean drowned = ground < sea;

        // Ice: where a glaciated trough covers the column.
        if (ice[0] > ground + 1 && ice[0] > sea + 1 && ground >= sea - 2) {
            int surface = (int) Math.floor(ice[0]), bedY = (int) Math.floor(ground);
            return new Cut(surface, NONE, Math.max(1, surface - bedY), Kind.GLACIER);
        }

        // Lakes: the nearest lake cell within reach sets the water; lakes within the wider
        // rim reach hold the ground up to just below their level.
        double u = x / cellX - .5, v = z / cellZ - .5;
        int ci = (int) Math.floor(u + .5), cj = (int) Math.floor(v + .5);
        int lake = NONE, rim = NONE;
        double nearest = Double.MAX_VALUE;
        // ±3 cells covers RIM_REACH 2.3 around the nearest center.
        for (int dj = -3; dj <= 3; dj++) {
            for (int di = -3; di <= 3; di++) {
                int i = ci + di, j = cj + dj;
                int level = lakeLevel[Math.floorMod(j, nz) * nx + Math.floorMod(i, nx)];
                if (level == NONE) continue;
                double d = Math.hypot(u - i, v - j);
                if (d <= LAKE_REACH && d < nearest) {
                    nearest = d;
                    lake = level;
                }
                // With several rim lakes, the highest level wins.
                if (d <= RIM_REACH) rim = Math.max(rim, level);
            }
        }

        // Rivers: sampled at a meandered point; inside a channel the bed is cut below the
        // water, outside it the ground is graded down into the valley.
        double qx = x + MEANDER * meanderX.at(x, z), qz = z + MEANDER * meanderZ.at(x, z);
        int channel = NONE;
        double bedY = Double.POSITIVE_INFINITY, valley = ground, bank = Double.NEGATIVE_INFINITY;
        for (int k = rivers.first(qx, qz), end = rivers.last(qx, qz); k < end; k++) {
            int s = rivers.id(k);
            rivers.measure(s, qx, qz, hit);
            double flow = riverFlow[s], half = halfWidth(flow, true), edge = hit[0] - half;
            int level = (int) riverLevel[s];
            if (edge <= 0) {
                // Where channels overlap, the lowest water level wins.
                channel = channel == NONE ? level : Math.min(channel, level);
                double depth = Math.max(1, (1 + Math.min(5, 0.8 * Math.sqrt(flow)))
                    * (.45 + .55 * Math.min(1, -edge / Math.max(1, half))));
                bedY = Math.min(bedY, level - 1 - depth);
            } else {
                valley = Math.min(valley, valley(ground, edge, level));
                if (edge <= 2) bank = Math.max(bank, level - 1);
            }
        }
        if (lake != NONE && ground < lake - 1) return new Cut(ground, lake, 0, Kind.LAKE);
        if (channel != NONE) {
            double bottom = Math.min(ground, bedY);
            // When the bed falls below the sea, the water is held at least at sea level.
            return new Cut(bottom, Math.max(channel, bottom < sea ? sea : channel), 0,
                bottom < sea - .5 && channel <= sea ? Kind.FJORD : Kind.RIVER);
        }
        ground = Math.min(ground, valley);
        // Rim lakes hold the ground to 1 below their level, even against valley grading, so water
        // does not spill through.
        if (rim != NONE) ground = Math.max(ground, rim - 1);
        ground = Math.max(ground, bank);
        if (ground < sea - .5) {
            return new Cut(ground, sea, 0, drowned ? Kind.FJORD : Kind.RIVER);
        }
        return new Cut(ground, NONE, 0, Kind.DRY);
    }

    /** Smoothstep slope from the river's level up to the ground, over a width that grows
     * with the ground's height above the water. */
    private static double valley(double h, double edge, int level) {
        double bank = level;
        double width = Math.min(VALLEY, 4 + Math.max(0, h - bank) * 1.1);
        // Beyond width the ground is untouched. Example: ground 10 above the water gives width 15.
        if (edge >= width) return h;
        double t = edge / width;
        t = t * t * (3 - 2 * t);
        return Math.min(h, bank + (h - bank) * t);
    }

    /** U-shaped cross section over the trough network; when ice is given and a glaciated
     * trough covers the point, the glacier surface is written to ice[0]. */
    private double carveTroughs(double x, double z, double h, double @Nullable [] ice) {
        double out = h;
        double[] hit = new double[2];
        boolean glacier = false;
        for (int k = troughs.first(x, z), end = troughs.last(x, z); k < end; k++) {
            int s = troughs.id(k);
            troughs.measure(s, x, z, hit);
            double t = hit[1];
            // t (hit[1]) runs along the segment, so bed and half width blend from the start values
            // to the end values.
            double half = trough[2][s] + (trough[3][s] - trough[2][s]) * t;
            if (hit[0] >= half) continue;
            double floor = trough[0][s] + (trough[1][s] - trough[0][s]) * t;
            if (floor < h) {
                double w = hit[0] / half;
                // U profile: the floor at the axis, rising with the square of the fraction of the
                // half width to the ground at the edge.
                out = Math.min(out, floor + (h - floor) * w * w);
            }
            if (ice != null && trough[4][s] > Float.NEGATIVE_INFINITY) glacier = true;
        }
        // Ice stays at least 2 under the uncarved ground.
        if (glacier) ice[0] = Math.min(iceLevel.smoothAt(x, z), h - 2);
        return out;
    }

    /** Ice-shelf thickness at this point, or 0 beyond every shelf's reach. */
    double shelfIce(double x, double z) {
        double best = 0;
        double[] hit = new double[2];
        for (int k = shelves.first(x, z), end = shelves.last(x, z); k < end; k++) {
            int s = shelves.id(k);
            shelves.measure(s, x, z, hit);
            // Reach scales with strength. At strength 1 and budget 1 it is 520, with a center
            // thickness of 92, falling to 0 at the reach.
            double reach = 520 * budget * shelfStrength[s];
            if (hit[0] >= reach) continue;
            double f = 1 - hit[0] / reach;
            best = Math.max(best, (22 + 70 * shelfStrength[s] * f) * Math.sqrt(f));
        }
        return best;
    }

    List<Mouth> mouths() {
        return mouths;
    }

    boolean glacierAt(double x, double z) {
        return glacierCell[Math.floorMod((int) Math.floor(z / cellZ), nz) * nx
            + Math.floorMod((int) Math.floor(x / cellX), nx)];
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    /** Min-heap of float keys to int values with primitive arrays. */
    private static final class Heap {
        private final float[] keys;
        private final int[] values;
        int size;

        Heap(int capacity) {
            keys = new float[capacity];
            values = new int[capacity];
        }

        void push(float key, int value) {
            int i = size++;
            while (i > 0) {
                int parent = (i - 1) >>> 1;
                // Ties stop at the parent, so equal keys do not move above earlier pushes.
                if (keys[parent] <= key) break;
                keys[i] = keys[parent];
                values[i] = values[parent];
                i = parent;
            }
            keys[i] = key;
            values[i] = value;
        }

        float topKey() {
            return keys[0];
        }

        int pop() {
            int top = values[0];
            int last = --size;
            if (last > 0) {
                float key = keys[last];
                int value = values[last];
                int i = 0;
                // Sift down over the remaining last elements, filling the root hole with the
                // former last entry.
                for (int child = 1; child < last; child = i * 2 + 1) {
                    if (child + 1 < last && keys[child + 1] < keys[child]) child++;
                    if (keys[child] >= key) break;
                    keys[i] = keys[child];
                    values[i] = values[child];
                    i = child;
                }
                keys[i] = key;
                values[i] = value;
            }
            return top;
        }
    }
}
