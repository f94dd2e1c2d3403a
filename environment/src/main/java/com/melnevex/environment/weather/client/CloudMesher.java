package com.melnevex.environment.weather.client;

import com.melnevex.environment.weather.model.Periodic;

import java.util.Arrays;

/**
 * Turns a {@link CloudGrid} into geometry, with no engine types anywhere near it.
 *
 * <p>Each leaf gets up to two slabs: the cloud body and, where a storm spreads one, an anvil.
 * Walls are drawn only where a neighbour's slabs leave them open. Fair cells below
 * {@link #SOLID cover} break into drifting blobs, and wet cells hang translucent rain or snow
 * shafts down to the ground.
 */
final class CloudMesher {
    /** Vertical grid that slab bottoms and tops snap to. */
    static final float STEP = 4;

    /**
     * Below this smoothed cover there is no cloud unless a tower stands there; below {@link #SOLID}
     * fair cells break into blobs.
     */
    static final float EDGE = 0.18f;

    static final float SOLID = 0.55f;

    /** Tower height range, reached as thunder goes from 0.5 to 1. */
    static final float TOWER_LOW = 250;

    static final float TOWER_HIGH = 400;

    /** Below this smoothed thunder a cell throws no anvil. */
    static final float ANVIL_THUNDER = 0.45f;

    /** How far an anvil reaches upwind of its storm centre. */
    static final float ANVIL_UPWIND = 128;

    /**
     * An anvil runs {@code ANVIL_SHORT} downwind at thunder 0.5 and up to {@code ANVIL_LONG} at
     * full thunder, starting {@code ANVIL_HALF} wide to either side of its axis.
     */
    static final float ANVIL_SHORT = 800;

    static final float ANVIL_LONG = 1200;

    static final float ANVIL_HALF = 128;

    /** How much an anvil's half-width grows per block downwind. */
    static final float ANVIL_SPREAD = 0.22f;

    /** At the trunk the anvil is this thick; it thins toward the tip. */
    static final float ANVIL_THICK = 72;

    /** Anvil thickness at its tip. */
    static final float ANVIL_THIN = 16;

    /** Trunks within this of one another share an anvil. */
    static final float ANVIL_CLUSTER = 448;

    /**
     * An anvil whose bottom is less than this above the body merges into the body's slab instead
     * of standing apart.
     */
    static final float MIN_THICKNESS = 16;

    /** Step that deck and anvil thicknesses round up to. */
    static final float DECK_STEP = 16;

    /** Precipitation each shaft layer needs, so heavier rain stacks more layers. */
    static final float[] SHAFT = {0.20f, 0.55f};

    /** Opacity at the top of each layer's shaft. */
    static final int[] SHAFT_ALPHA = {62, 74};

    /** Tower radius range, reached as thunder goes from 0.2 to 1. */
    static final float TOWER_RADIUS_LOW = 96;

    static final float TOWER_RADIUS_HIGH = 208;

    /** Spacing of the blob lattice. */
    static final double BLOB = 224;

    /** Smallest and largest blob radius. */
    static final double BLOB_MIN = 40;

    static final double BLOB_MAX = 96;
    static final double TURNOVER = 24_000;
    static final float BLOB_SHARE = 0.30f;

    /** Vertex budget for the solid mesh. */
    static final int MAX_VERTICES = 600_000;

    /** Face shading: top, bottom, and walls facing x and z. */
    static final float TOP = 1.0f, BOTTOM = 0.9f, SIDE_X = 0.93f, SIDE_Z = 0.85f;

    private static final float[] WHITE = {1.0f, 1.0f, 1.0f}, FAIR_BASE = {0.80f, 0.82f, 0.87f}, SLATE = {0.31f, 0.34f, 0.40f};

    private static final float[] SHIELD_TOP = {0.80f, 0.82f, 0.86f};
    private static final float[] ANVIL_BASE = {0.72f, 0.75f, 0.81f};
    private static final float[] RAIN = {0.46f, 0.51f, 0.60f}, SNOW = {0.88f, 0.90f, 0.95f};

    /** Quads as packed ints: four vertices per quad, x, y, z and ABGR colour per vertex. */
    record Mesh(int[] solid, int solidQuads, int[] rain, int rainQuads) {
        static final Mesh EMPTY = new Mesh(new int[0], 0, new int[0], 0);

        int solidVertices() {
            return solidQuads * 4;
        }

        int rainVertices() {
            return rainQuads * 4;
        }

        /**
         * Compares only the used prefix of each array, since buffers keep spare capacity past the
         * last quad. Sixteen ints make one quad: four vertices of x, y, z and colour.
         */
        boolean sameAs(Mesh other) {
            return solidQuads == other.solidQuads && rainQuads == other.rainQuads
                    && Arrays.equals(solid, 0, solidQuads * 16,
                    other.solid, 0, other.solidQuads * 16)
                    && Arrays.equals(rain, 0, rainQuads * 16,
                    other.rain, 0, other.rainQuads * 16);
        }
    }

    /**
     * Per-leaf smoothed fields and the slabs derived from them: up to two per leaf, the body and,
     * apart from it, an anvil.
     */
    static final class Shape {
        final int leaves;
        final float[] cover, precip, thunder, convective;
        final float[] bottom, top;
        final int[] bottomColor, topColor;
        final boolean[] anvil;

        Shape(int leaves) {
            this.leaves = leaves;
            cover = new float[leaves];
            precip = new float[leaves];
            thunder = new float[leaves];
            convective = new float[leaves];
            // Two slots per leaf: slot 0 is the lowest slab and slot 1 an anvil standing apart
            // above it. NaN marks an empty slot, and slot 1 is filled only when slot 0 is.
            bottom = new float[2 * leaves];
            top = new float[2 * leaves];
            bottomColor = new int[2 * leaves];
            topColor = new int[2 * leaves];
            anvil = new boolean[leaves];
            Arrays.fill(bottom, Float.NaN);
            Arrays.fill(top, Float.NaN);
        }

        /** Slabs standing in a cell: 0 clear, 1 the body, 2 body and anvil apart. */
        int spans(int leaf) {
            // Relies on slot 0 being filled before slot 1, so a NaN in slot 0 means the cell is
            // clear whatever slot 1 holds.
            return Float.isNaN(bottom[2 * leaf]) ? 0 : Float.isNaN(bottom[2 * leaf + 1]) ? 1 : 2;
        }

        /** Bottom of the lowest slab. */
        float base(int leaf) {
            return bottom[2 * leaf];
        }
    }

    private CloudMesher() {
    }

    /** Shape and emit in one step. */
    static Mesh mesh(CloudGrid grid) {
        return emit(grid, shape(grid));
    }

    static Shape shape(CloudGrid g) {
        Shape s = new Shape(g.leaves);
        blur(g, s);
        float[] tower = towers(g, s);

        // First standing slab per leaf -- anvils nest above it or get their own slab.
        float[] bodyBottom = new float[g.leaves];
        float[] bodyTop = new float[g.leaves];
        Arrays.fill(bodyBottom, Float.NaN);
        double[] wind = new double[2];

        for (int l = 0; l < g.leaves; l++) {
            float c = s.cover[l], p = s.precip[l], t = s.thunder[l];
            // Fair cell left to the blobs: under solid cover, no rain signal, no tower.
            boolean fair = p < 0.08f && t < 0.08f && c < SOLID && tower[l] <= 0;
            float blob = 0;
            if (fair) {
                blob = blobCover(g, s, l, wind);
                // The blob strength lies in (0, 1] here and scales the fair height below.
                if (blob <= 0) continue; // no blob covers this cell
            } else if (c <= EDGE && tower[l] <= 0) {
                continue;
            }

            // Rain lowers the base in 12-block steps.
            float base = g.base[l] - 12 * Math.round(2 * ss(0.05f, 0.20f, p));

            float height;
            if (fair) {
                float reach = blob;
                // A fair cell is 16 to 64 blocks tall. At reach 1 and cover at SOLID it is 16 + 48
                // = 64.
                height = 16 + (16 + 32 * ss(EDGE, SOLID, c)) * reach;
            } else {
                // The deck rounds up to a multiple of 16. For example, cover at EDGE with no rain
                // gives 24, which rounds to 32.
                float deck = 16 * (float) Math.ceil((24 + 40 * ss(EDGE, SOLID, c)
                        + 48 * ss(0.05f, 0.30f, p)) / 16);
                float shower = s.convective[l] * ss(0.10f, 0.50f, p) * (60 + 160 * p);
                height = Math.max(deck, Math.max(shower, tower[l]));
            }

            float bottom = floor(base);
            // The top is snapped to STEP but stays at least 16 above the floored bottom, so no
            // slab is flat or inverted.
            float top = Math.max(bottom + 16, round(base + height));
            bodyBottom[l] = bottom;
            bodyTop[l] = top;

            // Rain, thunder and tall towers darken the base; thick columns darken it further.
            float k = Math.clamp(1.15f * p + 0.55f * t
                    + 0.40f * ss(60, 300, tower[l]), 0, 1);
            // A column 300 or more blocks thick has its base at 70% brightness.
            float dark = 1 - 0.30f * ss(30, 300, top - bottom);
            float[] under = mix(FAIR_BASE, SLATE, k);
            float[] over = mix(WHITE, SHIELD_TOP, ss(0.10f, 0.60f, p) * (1 - ss(0.30f, 0.70f, t)));
            s.bottom[2 * l] = bottom;
            s.top[2 * l] = top;
            s.bottomColor[2 * l] = rgb(under[0] * dark, under[1] * dark, under[2] * dark);
            s.topColor[2 * l] = rgb(over[0], over[1], over[2]);
        }

        anvils(g, s, bodyBottom, bodyTop);
        return s;
    }

    private static void blur(CloudGrid g, Shape s) {
        for (int l = 0; l < g.leaves; l++) {
            int size = g.size(l);
            int ci = g.leafI[l] + size / 2, cj = g.leafJ[l] + size / 2;
            float c = 0, p = 0, t = 0, v = 0, weight = 0;
            for (int dj = -1; dj <= 1; dj++) {
                for (int di = -1; di <= 1; di++) {
                    // The weights are 4 at the centre, 2 on edges and 1 on corners, summing to 16.
                    float w = (2 - Math.abs(di)) * (2 - Math.abs(dj));
                    // A cell absent from the window counts as clear air, not as missing information.
                    int n = (di == 0 && dj == 0) ? l : g.leaf(ci + di * size, cj + dj * size);
                    // Weight is added before the absence check, so a missing neighbour pulls the
                    // average toward zero.
                    weight += w;
                    if (n < 0) continue;
                    c += w * g.cloud[n];
                    p += w * g.precip[n];
                    t += w * g.thunder[n];
                    v += w * g.convective[n];
                }
            }
            // Smoothing never takes a cell below a fraction of its own value.
            s.cover[l] = Math.max(c / weight, 0.8f * g.cloud[l]);
            s.precip[l] = Math.max(p / weight, 0.7f * g.precip[l]);
            s.thunder[l] = Math.max(t / weight, 0.7f * g.thunder[l]);
            // Convective gets no floor, unlike the other three fields.
            s.convective[l] = v / weight;
        }
    }

    // Anvils are computed per storm rather than per cell: thundery cells are gathered into 8x8
    // blocks with thunder-weighted centres and winds, close blocks are merged into one storm, and
    // each block throws a sheet downwind at its storm's roof.
    private static void anvils(CloudGrid g, Shape s, float[] bodyBottom, float[] bodyTop) {
        // Blocks are 8 grid cells wide, rounded up. A leaf goes to the block holding its corner,
        // so a leaf wider than 8 lands in one block only.
        int bx = (g.windowX + 8 - 1) / 8, bz = (g.windowZ + 8 - 1) / 8;
        double[] weight = new double[bx * bz], sx = new double[bx * bz], sz = new double[bx * bz];
        double[] wx = new double[bx * bz], wz = new double[bx * bz];
        float[] peak = new float[bx * bz], roof = new float[bx * bz];
        int sources = 0;

        for (int l = 0; l < g.leaves; l++) {
            if (Float.isNaN(bodyTop[l])) continue;
            int b = g.leafI[l] / 8 + g.leafJ[l] / 8 * bx;
            // The roof counts every body in the block, thundery or not, so an anvil sits at the
            // tallest top nearby.
            roof[b] = Math.max(roof[b], bodyTop[l]);
            float t = s.thunder[l];
            if (t < ANVIL_THUNDER) continue;
            // Weighting by area keeps a large leaf from counting the same as a single small cell.
            double w = t * g.size(l) * g.size(l);
            // Counted when the weight first turns nonzero. t is at least ANVIL_THUNDER here, so w
            // is positive and the count matches the blocks read below.
            if (weight[b] == 0) sources++;
            weight[b] += w;
            sx[b] += w * centreX(g, l);
            sz[b] += w * centreZ(g, l);
            wx[b] += w * g.windX[l];
            wz[b] += w * g.windZ[l];
            peak[b] = Math.max(peak[b], t);
        }
        if (sources == 0) return;

        double spanX = g.windowX * g.cellX, spanZ = g.windowZ * g.cellZ;
        double[] ax = new double[sources], az = new double[sources];
        double[] ux = new double[sources], uz = new double[sources];
        float[] length = new float[sources], blockRoof = new float[sources];
        int n = 0;
        for (int b = 0; b < weight.length; b++) {
            if (weight[b] == 0) continue;
            ax[n] = sx[b] / weight[b];
            az[n] = sz[b] / weight[b];
            double speed = Math.hypot(wx[b], wz[b]);
            // Calm wind falls back to pointing the anvil along +x.
            ux[n] = speed > 1e-6 ? wx[b] / speed : 1;
            uz[n] = speed > 1e-6 ? wz[b] / speed : 0;
            // This is 800 at peak thunder 0.5 or below and 1200 at thunder 1.
            length[n] = ANVIL_SHORT + (ANVIL_LONG - ANVIL_SHORT) * ss(0.5f, 1.0f, peak[b]);
            blockRoof[n] = roof[b];
            n++;
        }

        // Union blocks whose centres stand close into one storm.
        int[] storm = new int[n];
        for (int k = 0; k < n; k++) storm[k] = k;
        for (int k = 0; k < n; k++) {
            for (int m = k + 1; m < n; m++) {
                double dx = ax[k] - ax[m], dz = az[k] - az[m];
                if (g.wrapX) dx = Periodic.delta(dx, spanX);
                if (g.wrapZ) dz = Periodic.delta(dz, spanZ);
                if (dx * dx + dz * dz < (double) ANVIL_CLUSTER * ANVIL_CLUSTER) {
                    // Joins the two roots. Distances use the periodic delta so storms across a
                    // wrapped edge still merge.
                    storm[root(storm, k)] = root(storm, m);
                }
            }
        }

        float[] stormTop = new float[n];
        Arrays.fill(stormTop, Float.NEGATIVE_INFINITY);
        for (int k = 0; k < n; k++) {
            // Each storm's top is the highest roof among its blocks, so every sheet of a storm
            // sits at one height.
            stormTop[root(storm, k)] = Math.max(stormTop[root(storm, k)], blockRoof[k]);
        }

        float[] anvilTop = new float[g.leaves], anvilBottom = new float[g.leaves];
        Arrays.fill(anvilTop, Float.NaN);
        Arrays.fill(anvilBottom, Float.NaN);

        for (int l = 0; l < g.leaves; l++) {
            double x = centreX(g, l), z = centreZ(g, l);
            for (int k = 0; k < n; k++) {
                double dx = x - ax[k], dz = z - az[k];
                if (g.wrapX) dx = Periodic.delta(dx, spanX);
                if (g.wrapZ) dz = Periodic.delta(dz, spanZ);

                // Footprint: a half disc upwind, widening downwind and rounded off over the last
                // fifth of its length.
                double a = dx * ux[k] + dz * uz[k];
                // The footprint runs from ANVIL_HALF upwind to the full length downwind.
                if (a < -ANVIL_HALF || a > length[k]) continue;

                double c = -dx * uz[k] + dz * ux[k];
                double half;
                if (a < 0) {
                    half = ANVIL_HALF * Math.sqrt(1 - (a / ANVIL_HALF) * (a / ANVIL_HALF));
                } else {
                    // For example, with length 800 the rounding starts at 640. The half-width at
                    // the tip is 128 + 0.22 * 800 = 304 times sqrt(0), which is 0.
                    double end = 0.8 * length[k];
                    double cap = a > end ? (a - end) / (length[k] - end) : 0;
                    half = (ANVIL_HALF + ANVIL_SPREAD * a) * Math.sqrt(Math.max(0, 1 - cap * cap));
                }
                if (Math.abs(c) > half) continue;

                float top = stormTop[root(storm, k)];
                double along = Math.clamp(a / length[k], 0, 1);
                float thick = (float) (ANVIL_THIN + (ANVIL_THICK - ANVIL_THIN)
                        * Math.pow(1 - along, 1.3));
                // Thickness is rounded up to DECK_STEP. At the trunk, 72 becomes 80; at the tip,
                // 16 stays 16.
                float bottom = top - DECK_STEP * (float) Math.ceil(thick / DECK_STEP);
                // The highest overlapping sheet wins. On a tie, the cell keeps the lowest bottom
                // so the thickest sheet shows.
                if (Float.isNaN(anvilTop[l]) || top > anvilTop[l]) {
                    anvilTop[l] = top;
                    anvilBottom[l] = bottom;
                } else if (top == anvilTop[l]) {
                    anvilBottom[l] = Math.min(anvilBottom[l], bottom);
                }
            }
        }

        // Holes are filled before slabs are written, so filled cells get slabs like the rest.
        fillAnvilHoles(g, anvilTop, anvilBottom);

        int under = rgb(ANVIL_BASE[0], ANVIL_BASE[1], ANVIL_BASE[2]), over = rgb(0.98f, 0.98f, 0.99f);
        for (int l = 0; l < g.leaves; l++) {
            if (Float.isNaN(anvilTop[l])) continue;
            float top = anvilTop[l], bottom = anvilBottom[l];
            s.anvil[l] = true;
            if (Float.isNaN(bodyBottom[l])) {
                // An anvil over air stands as its own slab.
                s.bottom[2 * l] = bottom;
                s.top[2 * l] = top;
                s.bottomColor[2 * l] = under;
                s.topColor[2 * l] = over;
            } else if (bottom - bodyTop[l] < MIN_THICKNESS) {
                // No room under the anvil: raise the body's roof to it instead.
                if (top > s.top[2 * l]) {
                    s.top[2 * l] = top;
                    s.topColor[2 * l] = over;
                }
            } else {
                // An anvil well above the body stands as a second slab.
                s.bottom[2 * l + 1] = bottom;
                s.top[2 * l + 1] = top;
                s.bottomColor[2 * l + 1] = under;
                s.topColor[2 * l + 1] = over;
            }
        }
    }

    // Fills a cell that has anvil on at least three of its four sides, repeating for up to eight
    // passes while anything changes.
    private static void fillAnvilHoles(CloudGrid g, float[] anvilTop, float[] anvilBottom) {
        int[] sides = new int[4];
        // Eight passes bound the work. A fill can enable more fills on later passes.
        for (int pass = 0; pass < 8; pass++) {
            boolean changed = false;
            for (int l = 0; l < g.leaves; l++) {
                if (!Float.isNaN(anvilTop[l])) continue;
                int size = g.size(l), i = g.leafI[l], j = g.leafJ[l], half = size / 2;
                sides[0] = g.leaf(i - 1, j + half);
                sides[1] = g.leaf(i + size, j + half);
                sides[2] = g.leaf(i + half, j - 1);
                sides[3] = g.leaf(i + half, j + size);
                int count = 0;
                float top = Float.NEGATIVE_INFINITY, bottom = Float.POSITIVE_INFINITY;
                for (int n : sides) {
                    if (n < 0 || Float.isNaN(anvilTop[n])) continue;
                    count++;
                    top = Math.max(top, anvilTop[n]);
                    bottom = Math.min(bottom, anvilBottom[n]);
                }
                if (count >= 3) {
                    anvilTop[l] = top;
                    // The filled cell is at least DECK_STEP thick, even where neighbours' bottoms
                    // sit high.
                    anvilBottom[l] = Math.min(bottom, top - DECK_STEP);
                    changed = true;
                }
            }
            if (!changed) return;
        }
    }

    private static int root(int[] parent, int x) {
        while (parent[x] != x) x = parent[x] = parent[parent[x]];
        return x;
    }

    /** Geometry for the current descriptor. Pure over its inputs. */
    static Mesh emit(CloudGrid g, Shape s) {
        Buffer solid = new Buffer(), rain = new Buffer();
        float[] piece = new float[6];

        // Cells go out level by level; once the budget is nearly spent the rest are skipped.
        for (int level = 0; level <= 3; level++) {
            for (int l = 0; l < g.leaves; l++) {
                if (g.leafLevel[l] != level || s.spans(l) == 0) continue;
                // The 64-vertex margin leaves room for one cell's slabs and walls. Vertices only
                // grow, so once this breaks, every later level breaks at once too, and coarser
                // levels are never drawn ahead of finer ones.
                if (solid.vertices() + 64 > MAX_VERTICES) break;
                int size = g.size(l), i = g.leafI[l], j = g.leafJ[l];
                float x0 = (float) g.x(i), x1 = (float) g.x(i + size);
                float z0 = (float) g.z(j), z1 = (float) g.z(j + size);
                for (int span = 0; span < s.spans(l); span++) {
                    float bottom = s.bottom[2 * l + span], top = s.top[2 * l + span];
                    int under = shade(s.bottomColor[2 * l + span], BOTTOM),
                            over = shade(s.topColor[2 * l + span], TOP);
                    // The top is wound opposite to the bottom so each faces outward.
                    solid.quad(x0, top, z0, over, x1, top, z0, over, x1, top, z1, over, x0, top, z1, over);
                    solid.quad(x0, bottom, z0, under, x0, bottom, z1, under, x1, bottom, z1, under, x1, bottom, z0, under);
                }
                // Walls go into the same budget but are not checked inside, so the total can pass
                // MAX_VERTICES by up to one cell's walls.
                walls(g, s, l, solid, piece);
            }
        }

        for (int layer = 0; layer < SHAFT.length; layer++) shafts(g, s, layer, rain);
        return new Mesh(solid.data, solid.quads, rain.data, rain.quads);
    }

    // Side walls, in runs along each side that share one neighbour, with the neighbour's slabs
    // cut out of them.
    private static void walls(CloudGrid g, Shape s, int l, Buffer out, float[] piece) {
        int size = g.size(l), i = g.leafI[l], j = g.leafJ[l];
        for (int side = 0; side < 4; side++) {
            for (int run = 0; run < size; ) {
                int neighbour = neighbour(g, side, i, j, size, run);
                int end = run + 1;
                while (end < size && neighbour(g, side, i, j, size, end) == neighbour) end++;
                for (int span = 0; span < s.spans(l); span++) {
                    // Only the parts of this slab not matched by a neighbour slab get a wall, so
                    // touching slabs never draw faces inside the cloud.
                    int pieces = subtract(s, l, span, neighbour, piece);
                    for (int k = 0; k < pieces; k++) {
                        wall(g, s, l, span, side, i, j, size, run, end, piece[2 * k],
                                piece[2 * k + 1], out);
                    }
                }
                run = end;
            }
        }
    }

    private static int neighbour(CloudGrid g, int side, int i, int j, int size, int t) {
        return switch (side) {
            case 0 -> g.leaf(i - 1, j + t);
            case 1 -> g.leaf(i + size, j + t);
            case 2 -> g.leaf(i + t, j - 1);
            default -> g.leaf(i + t, j + size);
        };
    }

    /**
     * The parts of slab {@code span} of leaf {@code l} not covered by any slab of neighbour
     * {@code n}, written to {@code out} as bottom/top pairs; returns how many there are.
     */
    static int subtract(Shape s, int l, int span, int n, float[] out) {
        float lo = s.bottom[2 * l + span], hi = s.top[2 * l + span];
        int count = 0;
        int spans = n < 0 ? 0 : s.spans(n);
        for (int k = 0; k < spans && lo < hi; k++) {
            float b = s.bottom[2 * n + k], t = s.top[2 * n + k];
            if (t <= lo || b >= hi) continue;
            if (b > lo) {
                out[2 * count] = lo;
                out[2 * count + 1] = b;
                count++;
            }
            // Everything below the neighbour slab's top is now handled, so the remaining interval
            // starts there.
            lo = Math.max(lo, t);
        }
        if (lo < hi) {
            out[2 * count] = lo;
            out[2 * count + 1] = hi;
            count++;
        }
        return count;
    }

    private static void wall(CloudGrid g, Shape s, int l, int span, int side, int i, int j,
                             int size, int from, int to, float bottom, float top, Buffer out) {
        float spanBottom = s.bottom[2 * l + span], spanTop = s.top[2 * l + span];
        int under = s.bottomColor[2 * l + span], over = s.topColor[2 * l + span];
        float shade = side < 2 ? SIDE_X : SIDE_Z;
        // Wall colour blends from the slab's bottom colour to its top colour by the height of each
        // cut end, so pieces of one slab shade continuously.
        int cb = shade(lerp(under, over, height(bottom, spanBottom, spanTop)), shade);
        int ct = shade(lerp(under, over, height(top, spanBottom, spanTop)), shade);
        if (side < 2) {
            float x = (float) g.x(side == 0 ? i : i + size);
            float z0 = (float) g.z(j + from), z1 = (float) g.z(j + to);
            out.quad(x, bottom, z0, cb, x, top, z0, ct, x, top, z1, ct, x, bottom, z1, cb);
        } else {
            float z = (float) g.z(side == 2 ? j : j + size);
            float x0 = (float) g.x(i + from), x1 = (float) g.x(i + to);
            out.quad(x0, bottom, z, cb, x1, bottom, z, cb, x1, top, z, ct, x0, top, z, ct);
        }
    }

    private static float height(float y, float bottom, float top) {
        // The max(1, ...) guards against a zero-height slab. The 0.7 exponent lets the top colour
        // take over sooner.
        return (float) Math.pow(Math.clamp((y - bottom) / Math.max(1, top - bottom), 0, 1), 0.7);
    }

    /**
     * Rain as an open cylinder per wet cell: vertical quads on the sides facing dry cells, no
     * caps, with vertex alpha a little lower at the ground than at the base.
     */
    private static void shafts(CloudGrid g, Shape s, int layer, Buffer out) {
        float threshold = SHAFT[layer];
        for (int l = 0; l < g.leaves; l++) {
            if (!wet(s, l, threshold)) continue;
            // When the rain budget runs out, the remaining cells of this layer are dropped
            // entirely.
            if (out.vertices() + 16 > 150000) return; // rain vertex budget
            float top = s.base(l), bottom = g.ground;
            if (top <= bottom + 4) continue; // base too close to the ground for a shaft

            float snow = g.snow[l];
            float[] colour = mix(RAIN, SNOW, snow);
            // Snow lowers alpha by up to a quarter. For example, layer 0 with full snow gives
            // round(62 * 0.75) = 47.
            int alpha = Math.round(SHAFT_ALPHA[layer] * (1 - 0.25f * snow));
            int ct = rgba(colour[0], colour[1], colour[2], alpha);
            // The ground end is 80% of the top alpha. For example, 62 becomes 50.
            int cb = rgba(colour[0], colour[1], colour[2], Math.round(alpha * 0.8f));

            int size = g.size(l), i = g.leafI[l], j = g.leafJ[l];
            for (int side = 0; side < 4; side++) {
                for (int run = 0; run < size; ) {
                    boolean open = !wet(s, neighbour(g, side, i, j, size, run), threshold);
                    int end = run + 1;
                    while (end < size && wet(s, neighbour(g, side, i, j, size, end), threshold) != open) end++;
                    if (open) {
                        if (side < 2) {
                            float x = (float) g.x(side == 0 ? i : i + size);
                            float z0 = (float) g.z(j + run), z1 = (float) g.z(j + end);
                            out.quad(x, bottom, z0, cb, x, top, z0, ct, x, top, z1, ct, x, bottom, z1, cb);
                        } else {
                            float z = (float) g.z(side == 2 ? j : j + size);
                            float x0 = (float) g.x(i + run), x1 = (float) g.x(i + end);
                            out.quad(x0, bottom, z, cb, x1, bottom, z, cb, x1, top, z, ct, x0, top, z, ct);
                        }
                    }
                    run = end;
                }
            }
        }
    }

    private static boolean wet(Shape s, int l, float threshold) {
        return l >= 0 && s.precip[l] > threshold && s.spans(l) > 0;
    }

    /**
     * Tower height per leaf: each thundery cell stamps a dome of its tower height over the cells
     * within its radius, and the tallest dome wins.
     */
    private static float[] towers(CloudGrid g, Shape s) {
        float[] out = new float[g.leaves];
        double spanX = g.windowX * g.cellX, spanZ = g.windowZ * g.cellZ;
        for (int source = 0; source < g.leaves; source++) {
            float t = s.thunder[source];
            // Cells below thunder 0.12 stamp nothing. Between 0.12 and 0.5 the height ramps up
            // from zero.
            if (t < 0.12f) continue;
            // Where the field reports a cloud top, the tower height moves toward it by its weight.
            float rule = TOWER_LOW + (TOWER_HIGH - TOWER_LOW) * ss(0.5f, 1.0f, t);
            float full = Float.isNaN(g.top[source]) ? rule
                    : rule + (g.top[source] - g.base[source] - rule) * g.topWeight[source];
            float height = full * ss(0.12f, 0.5f, t);
            double radius = TOWER_RADIUS_LOW + (TOWER_RADIUS_HIGH - TOWER_RADIUS_LOW) * ss(0.2f, 1.0f, t);
            double sx = centreX(g, source), sz = centreZ(g, source);

            int size = g.size(source), ci = g.leafI[source] + size / 2, cj = g.leafJ[source] + size / 2;
            // Scans a square of grid cells around the centre. The exact test is the distance check
            // below.
            int ri = (int) Math.ceil(radius / g.cellX), rj = (int) Math.ceil(radius / g.cellZ);
            for (int j = cj - rj; j <= cj + rj; j++) {
                for (int i = ci - ri; i <= ci + ri; i++) {
                    int l = g.leaf(i, j);
                    if (l < 0) continue;
                    double dx = centreX(g, l) - sx, dz = centreZ(g, l) - sz;
                    if (g.wrapX) dx = Periodic.delta(dx, spanX);
                    if (g.wrapZ) dz = Periodic.delta(dz, spanZ);
                    double q = (dx * dx + dz * dz) / (radius * radius);
                    if (q < 1) {
                        // Domes fall off as sqrt(1 - q), full height at the centre and 0 at the
                        // radius. Overlaps keep the tallest.
                        out[l] = Math.max(out[l], (float) (height * Math.sqrt(1 - q)));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Average blob strength over up to 4x4 samples of a fair cell, or 0.
     */
    static float blobCover(CloudGrid g, Shape s, int l, double[] wind) {
        // One sample per grid cell up to 4 per side, so a single-cell leaf has one sample.
        int size = g.size(l), samples = Math.min(size, 4);
        int hits = 0;
        double step = (double) size / samples;
        float sum = 0;
        for (int b = 0; b < samples; b++) for (int a = 0; a < samples; a++) {
            float v = blob(g, s, g.x(g.leafI[l] + (a + 0.5) * step), g.z(g.leafJ[l] + (b + 0.5) * step), wind);
            if (v > 0) {
                hits++;
                sum += v;
            }
        }
        // A cell counts as cloudy only if at least 30% of its samples fall under a blob.
        if (hits == 0 || hits < 0.3f * samples * samples) return 0;
        // Averages only the hit samples, so sparse hits still give full-strength blobs.
        return sum / hits;
    }

    /**
     * Strongest blob at {@code (x, z)}, 0 to 1, or 0 outside every blob. Blobs sit on a jittered
     * lattice about {@link #BLOB} apart, drift with the steering wind, and grow and fade over two
     * staggered life cycles.
     */
    static float blob(CloudGrid g, Shape s, double x, double z, double[] wind) {
        double worldX = g.originX + x, worldZ = g.originZ + z;
        g.winds.steering(Periodic.wrap(worldZ, g.tileDepth), g.clock, wind);
        int px = Math.max(1, (int) Math.round(g.tileWidth / BLOB));
        int pz = Math.max(1, (int) Math.round(g.tileDepth / BLOB));
        double cw = (double) g.tileWidth / px, cd = (double) g.tileDepth / pz;

        float best = 0;
        for (int k = 0; k < 2; k++) {
            // Two cycles offset by half a turnover mean one is always mid-life while the other is
            // reborn.
            double tau = g.drift / (double) TURNOVER + 0.5 * k;
            long cycle = (long) Math.floor(tau);
            double f = tau - cycle;
            // life rises from 0 to 1 at mid-cycle and back. grow is 0 at either end, so blobs
            // appear and vanish smoothly.
            double life = 1 - Math.abs(2 * f - 1);
            double age = f * TURNOVER;
            double grow = Periodic.smoothstep(0, 0.4, life);
            if (grow <= 0) continue;

            // The sample point is moved back upwind by the age, so blobs drift with the wind.
            double bx = Periodic.wrap(worldX - wind[0] * age, g.tileWidth);
            double bz = Periodic.wrap(worldZ - wind[1] * age, g.tileDepth);
            int ia = (int) Math.floor(bx / cw), ib = (int) Math.floor(bz / cd);
            // The cycle number is part of the seed, so every new cycle places fresh blobs. The
            // steps of 8 and 4 keep seed + 0 to + 3 distinct per cycle and k.
            long seed = g.seed * -7046029254386353131L + cycle * 8 + k * 4;
            for (int db = -1; db <= 1; db++) for (int da = -1; da <= 1; da++) {
                int a = Math.floorMod(ia + da, px), b = Math.floorMod(ib + db, pz);
                // Jitter keeps blob centres within the middle 60% of their lattice cell.
                double dx = Periodic.delta(bx - (a + 0.2 + 0.6 * lattice(seed, a, b)) * cw, g.tileWidth);
                double dz = Periodic.delta(bz - (b + 0.2 + 0.6 * lattice(seed + 1, a, b)) * cd, g.tileDepth);
                // A blob shows only where the smoothed cover at its centre is cloudy, and more
                // often the cloudier that cover is.
                double reach = BLOB_MAX * Math.sqrt(grow) * 1.3;
                if (dx * dx + dz * dz >= reach * reach) continue;
                float c = coverAt(g, s, x - dx, z - dz);
                if (c <= EDGE) continue;
                // At cover just above EDGE, 25% of blobs show; at SOLID, all do.
                if (lattice(seed + 3, a, b) >= 0.25 + 0.75 * ss(EDGE, SOLID, c)) continue;
                double r = (BLOB_MIN + (BLOB_MAX - BLOB_MIN) * lattice(seed + 2, a, b))
                        * Math.sqrt(grow) * (0.7 + 0.6 * ss(EDGE, SOLID, c));
                double q = (dx * dx + dz * dz) / (r * r);
                if (q < 1) best = Math.max(best, (float) Math.sqrt(1 - q));
            }
        }
        return best;
    }

    private static float coverAt(CloudGrid g, Shape s, double x, double z) {
        // Positions are relative to the window centre, so half the window span is added before
        // indexing.
        int i = (int) Math.floor((x + g.windowX * g.cellX / 2.0) / g.cellX);
        int j = (int) Math.floor((z + g.windowZ * g.cellZ / 2.0) / g.cellZ);
        int l = g.leaf(i, j);
        return l < 0 ? 0 : s.cover[l];
    }

    /** Hashes a lattice point to a uniform value in [0, 1). */
    private static double lattice(long seed, int i, int j) {
        // Combines the seed with each coordinate before mixing.
        long h = seed ^ i * 7146057691288625177L ^ j * -8306560040656073257L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h ^= h >>> 31;
        // The top 53 bits times 2^-53 give a double in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    static double centreX(CloudGrid g, int l) {
        return g.x(g.leafI[l] + g.size(l) / 2.0);
    }

    static double centreZ(CloudGrid g, int l) {
        return g.z(g.leafJ[l] + g.size(l) / 2.0);
    }

    private static float ss(float a, float b, float v) {
        return (float) Periodic.smoothstep(a, b, v);
    }

    private static float floor(float y) {
        return (float) Math.floor(y / STEP) * STEP;
    }

    private static float round(float y) {
        return Math.round(y / STEP) * STEP;
    }

    private static float[] mix(float[] a, float[] b, float t) {
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /** Little-endian ABGR. */
    static int rgb(float r, float g, float b) {
        return rgba(r, g, b, 255);
    }

    static int rgba(float r, float g, float b, int a) {
        // Red is in the low byte and alpha in the high byte. Every channel is clamped, so
        // out-of-range floats never carry into a neighbour.
        return channel(r) | channel(g) << 8 | channel(b) << 16 | Math.clamp(a, 0, 255) << 24;
    }

    private static int channel(float v) {
        return Math.clamp(Math.round(v * 255), 0, 255);
    }

    /** Undo the pack, apply the face shade, repack. */
    private static int shade(int colour, float shade) {
        // Alpha passes through unshaded.
        return rgba(((colour) & 0xFF) / 255f * shade, ((colour >> 8) & 0xFF) / 255f * shade,
                ((colour >> 16) & 0xFF) / 255f * shade, colour >>> 24);
    }

    private static int lerp(int a, int b, float t) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
            // Each interpolated channel stays within 0 to 255, so the OR never spills into the
            // next byte.
            out |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return out;
    }

    /** Quads into a packed int buffer, growing as needed. */
    static final class Buffer {
        int[] data = new int[4096];
        int quads;

        int vertices() {
            return quads * 4;
        }

        void quad(float x0, float y0, float z0, int c0, float x1, float y1, float z1, int c1,
                  float x2, float y2, float z2, int c2, float x3, float y3, float z3, int c3) {
            int at = quads * 16;
            // A single doubling always suffices, since the buffer starts at a multiple of 16 and
            // grows by one quad at a time.
            if (at + 16 > data.length) data = Arrays.copyOf(data, data.length * 2);
            put(at, x0, y0, z0, c0);
            put(at + 4, x1, y1, z1, c1);
            put(at + 8, x2, y2, z2, c2);
            put(at + 12, x3, y3, z3, c3);
            quads++;
        }

        private void put(int at, float x, float y, float z, int colour) {
            // Raw bits keep the float exact for the consumer to reinterpret.
            data[at] = Float.floatToRawIntBits(x);
            data[at + 1] = Float.floatToRawIntBits(y);
            data[at + 2] = Float.floatToRawIntBits(z);
            data[at + 3] = colour;
        }
    }
}
