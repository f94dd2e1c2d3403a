package com.melnevex.portals.client.far;

import com.melnevex.portals.far.FarGrid;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Meshes a {@link FarSurface} on nested lattices, one per LOD level: a flat top quad per
 * cell, walls where a cell stands above its neighbour, skirts near the centre to hide
 * cracks, and translucent water surfaces over wet cells.
 */
public final class FarMeshBuilder {

    /**
     * Position (three floats), RGBA bytes, material and code as floats, then two shorts:
     * zero and sky light.
     */
    public static final int VERTEX_BYTES = 28;

    /** How far water surfaces sit below their level. */
    static final float WATER_DROP = 0.1f;

    /** Low two bits of a code: 0 top face, 1 wall facing X, 2 wall facing Z. */
    static final int AXIS = 0x03;

    /** Code bit marking skirt vertices. */
    static final int SKIRT = 0x40;

    /** Least skirt drop, blocks. */
    static final int SKIRT_MIN = 8;

    /** Greatest skirt drop, blocks. */
    static final int SKIRT_MAX = 96;

    private static final FarMaterial[] MATERIALS = FarMaterial.values();

    private FarMeshBuilder() {
    }

    /**
     * Builds with the skirt reach of a 48-chunk view.
     */
    public static FarMesh build(FarSurface surface, FarLod lod, int centreX, int centreZ, boolean tall) {
        return build(surface, lod, centreX, centreZ, tall, skirtReach(lod, 48));
    }

    /**
     * Distance from the centre within which cells get skirts, for a view distance in
     * chunks (clamped to 0..48).
     */
    public static int skirtReach(FarLod lod, int viewChunks) {
        // Two chunks of margin beyond the view plus one coarse cell: 48 chunks at cell 4 gives 50
        // * 16 + 64 = 864 blocks.
        return (Math.clamp(viewChunks, 0, 48) + 2) * 16 + 16 * lod.cell;
    }

    /**
     * A vertex's code: the axis in bits 0-1, {@code stepX + 1} in bits 2-3,
     * {@code stepZ + 1} in bits 4-5 and {@link #SKIRT} for skirts.
     */
    static int code(int axis, int stepX, int stepZ, boolean skirt) {
        // Steps must lie in -1..1 so each fits its two bits as 0..2; a wider step would spill into
        // the next field.
        return axis | ((stepX + 1) << 2) | ((stepZ + 1) << 4) | (skirt ? SKIRT : 0);
    }

    /**
     * Builds the mesh around {@code centreX}/{@code centreZ}; cells within
     * {@code skirtReach} of the centre get skirts.
     */
    public static FarMesh build(FarSurface surface, FarLod lod, int centreX, int centreZ, boolean tall, int skirtReach) {
        long start = System.nanoTime();
        Lattice[] levels = new Lattice[lod.levels()];
        for (int level = 0; level < levels.length; level++) {
            levels[level] = new Lattice(surface, lod, level, centreX, centreZ);
        }
        // Stitching must precede fillWater and emission, because it overwrites border heights that
        // depth and walls later read. Each finer level takes heights from the level after it.
        for (int level = 0; level + 1 < levels.length; level++) {
            levels[level].stitchTo(levels[level + 1]);
        }
        for (Lattice lattice : levels) {
            lattice.fillWater();
        }
        Output out = new Output(lod.cell);
        int[] cells = new int[levels.length];

        for (int level = 0; level < levels.length; level++) {
            cells[level] = levels[level].emitGround(lod, levels, out, skirtReach);
        }
        // Ground is emitted for every level before any water, so ground and water each form one
        // contiguous range in the buffers.
        int groundVertices = out.vertexCount();
        int groundIndices = out.indices.size();
        for (int level = 0; level < levels.length; level++) {
            levels[level].emitWater(lod, out, tall);
        }
        int waterIndices = out.indices.size() - groundIndices;
        return out.finish(groundVertices, groundIndices, waterIndices, centreX, centreZ,
            lod.blockOf(centreX), lod.blockOf(centreZ), cells, skirtReach,
            System.nanoTime() - start);
    }

    /**
     * One level's lattice of points, each summarising a step-by-step footprint of the
     * surface: height, water, colour, tint and material.
     */
    private static final class Lattice {

        final int level;
        final int step;
        final int half;
        final int side;
        final float[] height;
        final float[] water;
        /** Water level drawn at each point: its own if wet, else adopted from a neighbour; NaN = none. */
        final float[] fill;
        /** 0..1 wet coverage of each point's footprint. */
        final float[] wet;
        /** Colour of the footprint's majority material. */
        final int[] colour;
        /** Mean water tint of the footprint's wet part. */
        final int[] tint;
        /** Rounded height. */
        final int[] top;
        final byte[] material;
        /** Index of each point's water vertex, -1 until emitted. */
        final int[] waterVertex;

        Lattice(FarSurface surface, FarLod lod, int level, int centreX, int centreZ) {
            this.level = level;
            this.step = lod.step(level);
            // half counts points each side of the centre, so side = 2 * half + 1 is always odd;
            // extent 64 at step 4 gives half 16 and side 33.
            this.half = lod.extent(level) / step;
            this.side = 2 * half + 1;
            int n = side * side;
            this.height = new float[n];
            this.water = new float[n];
            this.fill = new float[n];
            this.wet = new float[n];
            this.colour = new int[n];
            this.tint = new int[n];
            this.top = new int[n];
            this.material = new byte[n];
            this.waterVertex = new int[n];
            java.util.Arrays.fill(waterVertex, -1);

            int[] materials = new int[MATERIALS.length];
            int[] samples = new int[MATERIALS.length];
            FarGrid grid = surface.grid;
            for (int v = -half; v <= half; v++) {
                for (int u = -half; u <= half; u++) {
                    int p = at(u, v);
                    int ix = centreX + u * step;
                    int iz = centreZ + v * step;
                    // At step 1 a point is exactly one surface sample, copied directly without
                    // averaging.
                    if (step == 1) {
                        int k = grid.index(ix, iz);
                        height[p] = surface.top[k];
                        water[p] = surface.water[k];
                        wet[p] = Float.isNaN(surface.water[k]) ? 0 : 1;
                        colour[p] = surface.colour[k];
                        tint[p] = surface.tint[k];
                        material[p] = (byte) surface.material[k];
                        top[p] = Math.round(height[p]);
                    } else {
                        read(surface, p, ix, iz, materials, samples);
                        top[p] = Math.round(height[p]);
                    }
                }
            }
        }

        private void read(FarSurface surface, int p, int i0, int j0, int[] materials,
                          int[] samples) {
            FarGrid grid = surface.grid;
            float sum = 0;
            float max = -Float.MAX_VALUE;
            float surfaceMax = -Float.MAX_VALUE;
            int wetCount = 0;
            int tr = 0, tg = 0, tb = 0;
            int count = step * step;
            java.util.Arrays.fill(materials, 0);
            for (int j = j0; j < j0 + step; j++) {
                for (int i = i0; i < i0 + step; i++) {
                    int k = grid.index(i, j);
                    float t = surface.top[k];
                    sum += t;
                    max = Math.max(max, t);
                    int m = surface.material[k] & 0xFF;
                    // samples keeps the first index of each material so its colour comes from a
                    // real sample.
                    if (materials[m]++ == 0) {
                        samples[m] = k;
                    }
                    if (!Float.isNaN(surface.water[k])) {
                        wetCount++;
                        surfaceMax = Math.max(surfaceMax, surface.water[k]);
                        int w = surface.tint[k];
                        tr += (w >> 16) & 0xFF;
                        tg += (w >> 8) & 0xFF;
                        tb += w & 0xFF;
                    }
                }
            }
            // Halfway between the mean and the highest sample.
            float mean = sum / count;
            // Halfway between mean and max: samples 2, 2, 2, 10 give mean 4 and height 7, so
            // coarse terrain keeps its peaks partly.
            height[p] = mean + 0.5f * (max - mean);

            // Ties keep the centre sample's material, since only a strictly larger count replaces
            // it.
            int centre = grid.index(i0 + step / 2, j0 + step / 2);
            int chosen = surface.material[centre] & 0xFF;
            for (int m = 0; m < materials.length; m++) {
                if (materials[m] > materials[chosen]) {
                    chosen = m;
                }
            }
            material[p] = (byte) chosen;
            colour[p] = surface.colour[samples[chosen]];
            wet[p] = wetCount / (float) count;
            water[p] = wetCount > 0 ? surfaceMax : Float.NaN;
            // A dry footprint keeps the centre sample's tint.
            tint[p] = wetCount > 0
                ? (tr / wetCount) << 16 | (tg / wetCount) << 8 | tb / wetCount
                : surface.tint[centre];
        }

        int at(int u, int v) {
            return (u + half) + (v + half) * side;
        }

        /**
         * Largest rounded height difference between a point and its four lattice
         * neighbours.
         */
        int relief(int p) {
            // A point on the lattice border compares only with neighbours that exist.
            int u = (p % side) - half;
            int v = (p / side) - half;
            int h = top[p];
            int most = 0;
            if (u > -half) {
                most = Math.max(most, Math.abs(h - top[p - 1]));
            }
            if (u < half) {
                most = Math.max(most, Math.abs(h - top[p + 1]));
            }
            if (v > -half) {
                most = Math.max(most, Math.abs(h - top[p - side]));
            }
            if (v < half) {
                most = Math.max(most, Math.abs(h - top[p + side]));
            }
            return most;
        }

        boolean isWet(int p) {
            // A point counts as wet only when at least half its footprint is wet.
            return wet[p] >= 0.5f && !Float.isNaN(water[p]);
        }

        /**
         * Sets this level's border heights from the next coarser level, interpolating
         * between its points, so the two levels meet without cracks.
         */
        void stitchTo(Lattice coarse) {
            for (int t = -half; t <= half; t++) {
                stitch(coarse, t, -half, true);
                stitch(coarse, t, half, true);
                stitch(coarse, -half, t, false);
                stitch(coarse, half, t, false);
            }
        }

        private void stitch(Lattice coarse, int u, int v, boolean alongX) {
            int du = u * step;
            int dv = v * step;
            int cs = coarse.step;
            float h;
            // Matching coarse point: copy. Otherwise average the two coarse points the offset
            // falls between. floorDiv rounds negative offsets toward the lower point.
            if (Math.floorMod(du, cs) == 0 && Math.floorMod(dv, cs) == 0) {
                h = coarse.height[coarse.at(du / cs, dv / cs)];
            } else if (alongX) {
                h = 0.5f * (coarse.height[coarse.at(Math.floorDiv(du, cs), dv / cs)]
                    + coarse.height[coarse.at(Math.floorDiv(du, cs) + 1, dv / cs)]);
            } else {
                h = 0.5f * (coarse.height[coarse.at(du / cs, Math.floorDiv(dv, cs))]
                    + coarse.height[coarse.at(du / cs, Math.floorDiv(dv, cs) + 1)]);
            }
            height[at(u, v)] = h;
            top[at(u, v)] = Math.round(h);
        }

        /**
         * Wet points keep their own water level; a dry point adopts the highest level among
         * its wet 8-neighbours, if it stands no more than two blocks below that level.
         */
        void fillWater() {
            for (int v = -half; v <= half; v++) {
                for (int u = -half; u <= half; u++) {
                    int p = at(u, v);
                    if (isWet(p)) {
                        fill[p] = water[p];
                        continue;
                    }
                    float best = Float.NaN;
                    for (int dv = -1; dv <= 1; dv++) {
                        for (int du = -1; du <= 1; du++) {
                            int nu = u + du;
                            int nv = v + dv;
                            if (du == 0 && dv == 0 || nu < -half || nu > half
                                || nv < -half || nv > half) {
                                continue;
                            }
                            int q = at(nu, nv);
                            // The negated comparison lets the first wet neighbour replace the NaN
                            // start, because any comparison with NaN is false.
                            if (isWet(q) && !(water[q] <= best)) {
                                best = water[q];
                            }
                        }
                    }
                    // Dry land more than two blocks below the neighbouring water stays dry: water
                    // 64 over height 61 gives no fill.
                    fill[p] = !Float.isNaN(best) && height[p] >= best - 2.0f ? best : Float.NaN;
                }
            }
        }

        /**
         * Emits a top quad for each cell this level draws, plus its walls and skirts;
         * returns the number of cells.
         */
        int emitGround(FarLod lod, Lattice[] levels, Output out, int skirtReach) {
            int cells = 0;
            int e = lod.extent(level);
            for (int b = -e; b < e; b += step) {
                for (int a = -e; a < e; a += step) {
                    if (!lod.draws(level, a, b)) {
                        continue;
                    }
                    // a and b are multiples of step here, so the division is exact; p is the point
                    // at the cell's centre.
                    int p = at(a / step, b / step);
                    int h = top[p];
                    FarMaterial m = MATERIALS[material[p] & 0xFF];
                    int rgb = m.tint(colour[p]);
                    int sky = sky(p, h);
                    float x0 = out.edge(a);
                    float x1 = out.edge(a + step);
                    float z0 = out.edge(b);
                    float z1 = out.edge(b + step);
                    int p00 = out.vertex(x0, h, z0, rgb, 255, m, code(0, 1, 1, false), sky);
                    int p01 = out.vertex(x0, h, z1, rgb, 255, m, code(0, 1, -1, false), sky);
                    int p11 = out.vertex(x1, h, z1, rgb, 255, m, code(0, -1, -1, false), sky);
                    int p10 = out.vertex(x1, h, z0, rgb, 255, m, code(0, -1, 1, false), sky);
                    out.quad(p00, p01, p11, p10);

                    // Skirts only go on the positive sides and only when the cell lies within
                    // reach on both axes.
                    boolean skirted = out.near(a, step, skirtReach) && out.near(b, step, skirtReach);
                    // The negative sides are drawn without skirts.
                    emitSide(lod, levels, out, p, a, b, true, false, false);
                    emitSide(lod, levels, out, p, a, b, true, true, skirted);
                    emitSide(lod, levels, out, p, a, b, false, false, false);
                    emitSide(lod, levels, out, p, a, b, false, true, skirted);
                    cells++;
                }
            }
            return cells;
        }

        /**
         * One side of one cell, split along the neighbouring cells it borders: a wall down
         * to each neighbour that stands lower, and, if {@code skirt} is set, a skirt below
         * the lower of the two tops.
         */
        private void emitSide(FarLod lod, Lattice[] levels, Output out, int p, int a, int b,
                              boolean xAxis, boolean positive, boolean skirt) {
            int edge = (xAxis ? a : b) + (positive ? step : 0);
            int along = xAxis ? b : a;
            // On the negative side the neighbour's column is one below the edge.
            int neighborAcross = edge + (positive ? 0 : -1);
            FarMaterial m = MATERIALS[material[p] & 0xFF].side();
            int axis = xAxis ? 1 : 2;
            int owner = positive ? -1 : 1;
            for (int offset = 0; offset < step; ) {
                int nx = xAxis ? neighborAcross : along + offset;
                int nz = xAxis ? along + offset : neighborAcross;
                // Positions no level draws are stepped over one block at a time and get no wall.
                int neighborLevel = lod.levelAt(nx, nz);
                if (neighborLevel < 0) {
                    offset++;
                    continue;
                }
                Lattice neighbor = levels[neighborLevel];
                int q = neighbor.at(Math.floorDiv(nx, neighbor.step), Math.floorDiv(nz, neighbor.step));
                // A side is split where a neighbour's cell ends: with step 8 against neighbours of
                // step 4 it makes two pieces of length 4.
                int length = Math.min(step - offset,
                    neighbor.step - Math.floorMod(along + offset, neighbor.step));

                int low = neighbor.top[q];
                int high = top[p];
                int s0 = along + offset;
                int s1 = s0 + length;
                float x0 = out.edge(xAxis ? edge : s0);
                float z0 = out.edge(xAxis ? s0 : edge);
                float x1 = out.edge(xAxis ? edge : s1);
                float z1 = out.edge(xAxis ? s1 : edge);

                float waterLevel = isWet(p) ? water[p] : Float.NaN;
                if (neighbor.isWet(q) && (Float.isNaN(waterLevel) || neighbor.water[q] > waterLevel)) {
                    waterLevel = neighbor.water[q];
                }
                if (high > low) {
                    // Dirt walls show soil only in their top three blocks, stone below.
                    int start = xAxis ? code(axis, owner, 1, false) : code(axis, 1, owner, false);
                    int end = xAxis ? code(axis, owner, -1, false) : code(axis, -1, owner, false);
                    // A dirt wall dropping from 70 to 60 takes dirt from 67 up and stone below.
                    int soilBottom = m == FarMaterial.DIRT ? Math.max(low, high - 3) : low;
                    wall(out, colour[p], x0, z0, x1, z1, soilBottom, high, m, xAxis,
                        positive, waterLevel, start, end);
                    if (soilBottom > low) {
                        wall(out, colour[p], x0, z0, x1, z1, low, soilBottom,
                            FarMaterial.STONE, xAxis, positive, waterLevel, start, end);
                    }
                }
                if (skirt) {
                    int rim = Math.min(low, high);
                    // Skirt drop is 8 plus the greater relief, capped at 96.
                    int bottom = rim - Math.min(SKIRT_MIN
                        + Math.max(relief(p), neighbor.relief(q)), SKIRT_MAX);
                    // The skirt takes the side material of the lower cell.
                    FarMaterial under = low < high
                        ? MATERIALS[neighbor.material[q] & 0xFF].side()
                        : MATERIALS[material[p] & 0xFF].side();
                    int start = xAxis ? code(axis, owner, 1, true) : code(axis, 1, owner, true);
                    int end = xAxis ? code(axis, owner, -1, true) : code(axis, -1, owner, true);
                    wall(out, colour[p], x0, z0, x1, z1, bottom, rim, under, xAxis,
                        positive, waterLevel, start, end);
                }
                offset += length;
            }
        }

        /**
         * A wall from {@code low} to {@code high}, split fifteen blocks below the water
         * level and at the water surface so the sky light ramp has vertices there.
         */
        private void wall(Output out, int paletteRgb, float x0, float z0, float x1, float z1,
                          int low, int high, FarMaterial material, boolean xAxis, boolean positive,
                          float waterLevel, int start, int end) {
            if (!Float.isNaN(waterLevel)) {
                // Split points fall where sky light reaches 0 and 15, so the light ramp between
                // them is linear.
                int dark = Math.round(waterLevel) - 15;
                int surface = Math.round(waterLevel);
                if (low < dark && dark < high) {
                    wallSpan(out, paletteRgb, x0, z0, x1, z1, low, dark, material, xAxis,
                        positive, waterLevel, start, end);
                    low = dark;
                }
                if (low < surface && surface < high) {
                    wallSpan(out, paletteRgb, x0, z0, x1, z1, low, surface, material, xAxis,
                        positive, waterLevel, start, end);
                    low = surface;
                }
            }
            wallSpan(out, paletteRgb, x0, z0, x1, z1, low, high, material, xAxis, positive,
                waterLevel, start, end);
        }

        private void wallSpan(Output out, int paletteRgb, float x0, float z0, float x1, float z1,
                              int low, int high, FarMaterial material, boolean xAxis, boolean positive,
                              float waterLevel, int start, int end) {
            // Walls facing X are shaded darker than walls facing Z.
            int rgb = FarPalette.scale(material.tint(paletteRgb), xAxis ? 0.6 : 0.8);
            int v0 = out.vertex(x0, low, z0, rgb, 255, material, start, sky(waterLevel, low));
            int v1 = out.vertex(x0, high, z0, rgb, 255, material, start, sky(waterLevel, high));
            int v2 = out.vertex(x1, high, z1, rgb, 255, material, end, sky(waterLevel, high));
            int v3 = out.vertex(x1, low, z1, rgb, 255, material, end, sky(waterLevel, low));
            // The corner order is reversed on two of the four sides to keep the winding consistent
            // with each side's facing.
            if (xAxis == positive) {
                out.quad(v0, v1, v2, v3);
            } else {
                out.quad(v3, v2, v1, v0);
            }
        }

        private int sky(int p, float y) {
            return sky(isWet(p) ? water[p] : Float.NaN, y);
        }

        private static int sky(float waterLevel, float y) {
            // Light drops one level per block under water and is clamped to 0..15; without water
            // it is always full.
            return Float.isNaN(waterLevel) ? 15 : Math.clamp(15 - (int) Math.floor(waterLevel - y), 0, 15);
        }

        /**
         * Water surface over each drawn cell whose four corners all have a fill level and
         * at least one of which is wet.
         */
        void emitWater(FarLod lod, Output out, boolean tall) {
            int e = lod.extent(level);
            for (int b = -e; b < e; b += step) {
                for (int a = -e; a < e; a += step) {
                    if (!lod.draws(level, a, b)) {
                        continue;
                    }
                    int u = a / step;
                    int v = b / step;
                    int q00 = at(u, v);
                    int q10 = at(u + 1, v);
                    int q01 = at(u, v + 1);
                    int q11 = at(u + 1, v + 1);
                    // All four corner points must have a fill level; a cell at the lattice border
                    // reads the point at u + 1, which exists because side is odd.
                    if (Float.isNaN(fill[q00]) || Float.isNaN(fill[q10]) || Float.isNaN(fill[q01])
                        || Float.isNaN(fill[q11])) {
                        continue;
                    }
                    if (!(isWet(q00) || isWet(q10) || isWet(q01) || isWet(q11))) {
                        continue;
                    }
                    // Water vertices are shared between neighbouring cells.
                    int p00 = waterVertex(u, v, out, tall);
                    int p10 = waterVertex(u + 1, v, out, tall);
                    int p01 = waterVertex(u, v + 1, out, tall);
                    int p11 = waterVertex(u + 1, v + 1, out, tall);
                    out.triangle(p00, p01, p11);
                    out.triangle(p00, p11, p10);
                }
            }
        }

        private int waterVertex(int u, int v, Output out, boolean tall) {
            int p = at(u, v);
            if (waterVertex[p] >= 0) {
                return waterVertex[p];
            }
            float level = fill[p];
            float depth = Math.max(0, level - height[p]);
            float factor = 1;
            if (tall) {
                // With tall set, colour darkens for depth past 10, reaching a factor of 0.45 at 18
                // blocks deep.
                factor *= 1 - 0.55f * Math.clamp((depth - 10) / 8f, 0, 1);
            }
            // Deeper water is more opaque.
            int alpha = Math.round(255 * Math.clamp(0.62f + 0.25f * depth / 32f, 0.62f, 0.87f));
            // The surface sits WATER_DROP below the fill level, which keeps it off tops at that
            // same height.
            return waterVertex[p] = out.vertex(out.point(u * step), level - WATER_DROP,
                out.point(v * step), FarPalette.scale(tint[p], factor), alpha,
                FarMaterial.WATER, code(0, 0, 0, false), 15);
        }
    }

    /**
     * Vertex attribute and index lists the mesh is appended into.
     */
    private static final class Output {

        final int cell;
        final float halfCell;
        final FloatArrayList positions = new FloatArrayList(32768 * 4);
        final IntArrayList colours = new IntArrayList(32768);
        final IntArrayList materials = new IntArrayList(32768);
        final IntArrayList codes = new IntArrayList(32768);
        final ShortArrayList sky = new ShortArrayList(32768);
        final IntArrayList indices = new IntArrayList(32768 * 4);

        Output(int cell) {
            this.cell = cell;
            this.halfCell = cell / 2f;
        }

        /** Position of a lattice point. */
        float point(int a) {
            return (float) a * cell;
        }

        /** Position of a cell border, half a cell before the point. */
        float edge(int a) {
            // Cell borders sit half a cell before their lattice point, so each point is centred in
            // its cell.
            return (float) a * cell - halfCell;
        }

        /**
         * Whether the span from {@code a} to {@code a + step} comes within {@code reach}
         * of the centre.
         */
        boolean near(int a, int step, int reach) {
            // Negative edges are mirrored, so the measure is the distance from the centre to the
            // span's nearest border.
            return Math.max(0, Math.max(edge(a), -edge(a + step))) <= reach;
        }

        int vertexCount() {
            return colours.size();
        }

        int vertex(float x, float y, float z, int rgb, int alpha, FarMaterial material, int code, int skyLight) {
            positions.add(x);
            positions.add(y);
            positions.add(z);
            colours.add((alpha << 24) | rgb);
            materials.add(material.ordinal());
            codes.add(code);
            // Packed light units, sixteen per light level.
            sky.add((short) (skyLight * 16));
            return colours.size() - 1;
        }

        void triangle(int a, int b, int c) {
            indices.add(a);
            indices.add(b);
            indices.add(c);
        }

        void quad(int a, int b, int c, int d) {
            triangle(a, b, c);
            triangle(a, c, d);
        }

        FarMesh finish(int groundVertices, int groundIndices, int waterIndices, int centreX,
                       int centreZ, double originX, double originZ, int[] cells, int skirtReach, long nanos) {
            int n = vertexCount();
            ByteBuffer vertices = ByteBuffer.allocateDirect(n * VERTEX_BYTES)
                .order(ByteOrder.nativeOrder());
            // The elements arrays may be longer than the list; only the first n entries are read.
            float[] pos = positions.elements();
            int[] rgba = colours.elements();
            short[] light = sky.elements();
            for (int i = 0; i < n; i++) {
                vertices.putFloat(pos[3 * i]).putFloat(pos[3 * i + 1]).putFloat(pos[3 * i + 2]);
                int c = rgba[i];
                // Colour goes out as R, G, B, A bytes.
                vertices.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c)
                    .put((byte) (c >>> 24));
                // Material and code are stored as floats, matching the VERTEX_BYTES layout.
                vertices.putFloat(materials.getInt(i)).putFloat(codes.getInt(i));
                vertices.putShort((short) 0).putShort(light[i]);
            }
            vertices.flip();

            ByteBuffer index = ByteBuffer.allocateDirect(indices.size() * 4)
                .order(ByteOrder.nativeOrder());
            // The int view writes in native order, but it leaves this buffer's position at 0, so
            // only the limit has to be set.
            index.asIntBuffer().put(indices.elements(), 0, indices.size());
            index.limit(indices.size() * 4);

            return new FarMesh(vertices, n, groundVertices, index, groundIndices, waterIndices,
                centreX, centreZ, originX, originZ, cells, skirtReach, nanos);
        }
    }
}
