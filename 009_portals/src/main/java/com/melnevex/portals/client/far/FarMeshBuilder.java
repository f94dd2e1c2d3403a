package com.melnevex.portals.client.far;

import com.melnevex.portals.far.FarGrid;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Builds one structure's far-terrain mesh from its {@link FarSurface} and the {@link FarLod}
 * ladder, in the structure's own block frame. Each ring down-samples the fine grid by
 * block-averaging, its height biased halfway from the mean towards the highest source cell, and
 * the perimeter of every ring is stitched onto the next coarser ring's values. Translucent water
 * is emitted after the ground as a separate sheet, tinted by the biome.
 */
public final class FarMeshBuilder {
    /** The interleaved vertex size: position {@code float*3}, colour {@code ubyte*4}, light {@code ushort*2}. */
    public static final int VERTEX_BYTES = 12 + 4 + 4;

    /** How far the water sheet sits below the water surface. */
    static final float WATER_DROP = 0.1f;

    /** Brightness factor applied to the biome's water tint. */
    static final float WATER_TEXTURE = 0.8f;

    /** Slope (rise over run) above which dry ground starts to blend towards rock. */
    static final float ROCK_SLOPE = 0.9f;
    /** Width of the slope band over which ground blends to rock. */
    static final float ROCK_RAMP = 0.6f;

    /** Fixed directional light, normalised. */
    private static final float LX, LY, LZ;

    static {
        // The light leans towards negative x and z and is divided by its length so shade() can
        // take a plain dot product.
        float x = -0.35f, y = 1.0f, z = -0.45f;
        float n = (float) Math.sqrt(x * x + y * y + z * z);
        LX = x / n;
        LY = y / n;
        LZ = z / n;
    }

    private FarMeshBuilder() {}

    public static FarMesh build(FarSurface surface, FarLod lod, int centreX, int centreZ, boolean tall) {
        long started = System.nanoTime();
        Lattice[] levels = new Lattice[lod.levels()];
        for (int level = 0; level < levels.length; level++) {
            levels[level] = new Lattice(surface, lod, level, centreX, centreZ);
        }
        // Stitching runs fine to coarse and before water fill, so each ring's perimeter takes the
        // coarser heights before fillWater compares ground against water.
        for (int level = 0; level + 1 < levels.length; level++) {
            levels[level].stitchTo(levels[level + 1]);
        }
        for (Lattice lattice : levels) {
            lattice.fillWater();
        }

        Output out = new Output(lod.cell);
        int[] cells = new int[levels.length];
        for (int level = 0; level < levels.length; level++) {
            cells[level] = levels[level].emitGround(lod, out);
        }
        // All ground vertices and indices come first; the water sheet is appended after them so
        // the counts split one buffer into an opaque range and a translucent range.
        int groundVertices = out.vertexCount();
        int groundIndices = out.indices.size();
        for (int level = 0; level < levels.length; level++) {
            levels[level].emitWater(lod, out, tall);
        }
        int waterIndices = out.indices.size() - groundIndices;
        return out.finish(groundVertices, groundIndices, waterIndices,
                centreX, centreZ, lod.blockOf(centreX), lod.blockOf(centreZ), cells, System.nanoTime() - started);
    }

    /**
     * One LOD's lattice of cell values, each averaging {@code step} × {@code step} source cells.
     * Its perimeter heights are overwritten with the coarser ring's values so the rings meet.
     */
    private static final class Lattice {
        final int level, step, half, side, cell;
        final float[] height;
        /** Surface elevation of each wet cell ({@code NaN} where the land is out of water), world Y. */
        final float[] water;
        /** Water sheet elevation of each cell, {@code NaN} where it carries no sheet. */
        final float[] fill;
        /** Wet fraction of the cell's source area (≥ 0.5 counts as wet). */
        final float[] wet;
        final int[] colour, tint;

        /** Emitted-vertex indices, {@code -1} until first use (ground and water never share one). */
        final int[] groundVertex, waterVertex;

        Lattice(FarSurface surface, FarLod lod, int level, int centreX, int centreZ) {
            this.level = level;
            step = lod.step(level);
            // The lattice holds half cells either side of the centre, so side is odd and the
            // centre sits at index (half, half); an extent of 64 at step 4 gives half 16 and side
            // 33.
            half = lod.extent(level) / step;
            side = 2 * half + 1;
            cell = lod.cell;
            int n = side * side;
            height = new float[n];
            water = new float[n];
            fill = new float[n];
            wet = new float[n];
            colour = new int[n];
            tint = new int[n];
            groundVertex = new int[n];
            waterVertex = new int[n];
            Arrays.fill(groundVertex, -1);
            Arrays.fill(waterVertex, -1);

            FarGrid grid = surface.grid;
            for (int v = -half; v <= half; v++) {
                for (int u = -half; u <= half; u++) {
                    int p = at(u, v);
                    int ix = centreX + u * step, iz = centreZ + v * step;
                    if (step == 1) {
                        int k = grid.index(ix, iz);
                        height[p] = surface.top[k];
                        water[p] = surface.water[k];
                        wet[p] = Float.isNaN(surface.water[k]) ? 0 : 1;
                        colour[p] = surface.colour[k];
                        tint[p] = surface.tint[k];
                    } else {
                        // The step × step source window is centred on the sample point: for step 4
                        // it covers offsets -2 to +1 around ix and iz.
                        read(surface, p, ix - step / 2, iz - step / 2);
                    }
                }
            }
        }

        private void read(FarSurface surface, int p, int i0, int j0) {
            FarGrid grid = surface.grid;
            // The maxima start at the most negative finite float so any real height replaces them;
            // surfaceMax is only read when at least one source cell is wet.
            float sum = 0, max = -Float.MAX_VALUE, surfaceMax = -Float.MAX_VALUE;
            int wetCount = 0, r = 0, g = 0, b = 0, tr = 0, tg = 0, tb = 0;
            int count = step * step;
            for (int j = j0; j < j0 + step; j++) {
                for (int i = i0; i < i0 + step; i++) {
                    int k = grid.index(i, j);
                    float top = surface.top[k];
                    sum += top;
                    max = Math.max(max, top);
                    int c = surface.colour[k];
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    if (!Float.isNaN(surface.water[k])) {
                        wetCount++;
                        surfaceMax = Math.max(surfaceMax, surface.water[k]);
                        int t = surface.tint[k];
                        tr += (t >> 16) & 0xFF;
                        tg += (t >> 8) & 0xFF;
                        tb += t & 0xFF;
                    }
                }
            }
            float mean = sum / count;
            // Height is biased halfway from the mean to the highest cell so that ridges and single
            // tall columns don't sink into the coarse average: mean 60 and max 70 give 65.
            height[p] = mean + 0.5f * (max - mean);
            // Integer division truncates each channel average, so the averaged colour can come out
            // up to one unit darker per channel.
            colour[p] = (r / count) << 16 | (g / count) << 8 | (b / count);
            wet[p] = (float) wetCount / count;
            // Water keeps the highest wet surface in the window, not an average, so one deeper
            // basin does not lower the sheet.
            water[p] = wetCount > 0 ? surfaceMax : Float.NaN;
            // A cell without water takes the tint of its centre source cell.
            int centre = grid.index(i0 + step / 2, j0 + step / 2);
            tint[p] = wetCount > 0
                    ? (tr / wetCount) << 16 | (tg / wetCount) << 8 | (tb / wetCount)
                    : surface.tint[centre];
        }

        int at(int u, int v) {
            return u + half + (v + half) * side;
        }

        boolean isWet(int p) {
            // A cell counts as wet only when at least half its source area is wet and it has a
            // surface level; a cell that is 40% wet stays dry.
            return wet[p] >= 0.5f && !Float.isNaN(water[p]);
        }

        /** Overwrite the perimeter heights of this (finer) lattice with the coarser ring's values. */
        void stitchTo(Lattice coarse) {
            // Corners are visited twice, once by each edge, and the result is the same either way
            // because a corner lies on the coarse grid whenever both offsets are multiples.
            for (int t = -half; t <= half; t++) {
                stitch(coarse, t, -half, true);
                stitch(coarse, t, half, true);
                stitch(coarse, -half, t, false);
                stitch(coarse, half, t, false);
            }
        }

        private void stitch(Lattice coarse, int u, int v, boolean alongX) {
            int du = u * step, dv = v * step;                       // block offset from the centre
            int cs = coarse.step;
            float h;
            // A perimeter point that lands exactly on a coarse sample copies it; otherwise it
            // takes the midpoint of the two coarse samples that bracket it, which holds when the
            // coarse step is twice this one.
            if (Math.floorMod(du, cs) == 0 && Math.floorMod(dv, cs) == 0) {
                // Here du and dv are exact multiples of cs, so plain division equals floor
                // division even for negative offsets.
                h = coarse.height[coarse.at(du / cs, dv / cs)];
            } else if (alongX) {   // along a z = const edge: average the two coarse neighbours in x
                h = 0.5f * (coarse.height[coarse.at(Math.floorDiv(du, cs), dv / cs)]
                          + coarse.height[coarse.at(Math.floorDiv(du, cs) + 1, dv / cs)]);
            } else {               // along an x = const edge
                h = 0.5f * (coarse.height[coarse.at(du / cs, Math.floorDiv(dv, cs))]
                          + coarse.height[coarse.at(du / cs, Math.floorDiv(dv, cs) + 1)]);
            }
            height[at(u, v)] = h;
        }

        /**
         * The water sheet level of every cell. A wet cell keeps its own water surface; a dry cell
         * takes the highest surface among its wet neighbours, as long as its ground lies no more
         * than two blocks below that surface.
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
                            int nu = u + du, nv = v + dv;
                            if ((du == 0 && dv == 0) || nu < -half || nu > half || nv < -half || nv > half) {
                                continue;
                            }
                            int q = at(nu, nv);
                            // The negated comparison lets the first wet neighbour replace the NaN
                            // start value, since any comparison with NaN is false.
                            if (isWet(q) && !(water[q] <= best)) {
                                best = water[q];
                            }
                        }
                    }
                    // A dry cell takes a sheet only when its ground lies at most two blocks below
                    // the neighbour's surface, so the sheet laps onto shallow banks but not over
                    // cliffs.
                    fill[p] = !Float.isNaN(best) && height[p] >= best - 2.0f ? best : Float.NaN;
                }
            }
        }

        /** Two triangles per {@code step}² source parcel, only where {@link FarLod#draws} owns it. */
        int emitGround(FarLod lod, Output out) {
            int cells = 0;
            int e = lod.extent(level);
            for (int b = -e; b < e; b += step) {
                for (int a = -e; a < e; a += step) {
                    if (!lod.draws(level, a, b)) {
                        continue;
                    }
                    // a and b are multiples of step because they start at -e, so this division is
                    // exact; u+1 and v+1 stay within half because the loops stop before e.
                    int u = a / step, v = b / step;
                    int p00 = groundVertex(u, v, out), p10 = groundVertex(u + 1, v, out);
                    int p01 = groundVertex(u, v + 1, out), p11 = groundVertex(u + 1, v + 1, out);
                    // Both triangles share the p00–p11 diagonal, with the same winding for every
                    // parcel.
                    out.triangle(p00, p01, p11);
                    out.triangle(p00, p11, p10);
                    cells++;
                }
            }
            return cells;
        }

        /** The translucent sheet over the same owned cells: a quad only where all four corners
         *  carry a sheet level and at least one of them is wet. */
        void emitWater(FarLod lod, Output out, boolean tall) {
            int e = lod.extent(level);
            for (int b = -e; b < e; b += step) {
                for (int a = -e; a < e; a += step) {
                    if (!lod.draws(level, a, b)) {
                        continue;
                    }
                    int u = a / step, v = b / step;
                    int q00 = at(u, v), q10 = at(u + 1, v), q01 = at(u, v + 1), q11 = at(u + 1, v + 1);
                    if (Float.isNaN(fill[q00]) || Float.isNaN(fill[q10])
                            || Float.isNaN(fill[q01]) || Float.isNaN(fill[q11])
                            || !(isWet(q00) || isWet(q10) || isWet(q01) || isWet(q11))) {
                        continue;
                    }
                    int p00 = waterVertex(u, v, out, tall), p10 = waterVertex(u + 1, v, out, tall);
                    int p01 = waterVertex(u, v + 1, out, tall), p11 = waterVertex(u + 1, v + 1, out, tall);
                    out.triangle(p00, p01, p11);
                    out.triangle(p00, p11, p10);
                }
            }
        }

        private int groundVertex(int u, int v, Output out) {
            int p = at(u, v);
            if (groundVertex[p] >= 0) {
                return groundVertex[p];
            }
            // run spans the two neighbours on either side; at the lattice edge the neighbour is
            // clamped to the cell itself, so the span halves to one step.
            float run = 2 * step * cell;
            float dx = (height[at(Math.min(u + 1, half), v)] - height[at(Math.max(u - 1, -half), v)])
                     / (u == half || u == -half ? run / 2 : run);
            float dz = (height[at(u, Math.min(v + 1, half))] - height[at(u, Math.max(v - 1, -half))])
                     / (v == half || v == -half ? run / 2 : run);
            float h = height[p];
            // Steep dry ground blends towards rock; underwater ground keeps its colour.
            boolean underwater = isWet(p);
            int rgb = colour[p];
            if (!underwater) {
                // The rock blend starts at slope 0.9 and is full at 1.5; with the 0.8 factor, even
                // the steepest dry ground keeps a fifth of its own colour.
                float rock = Math.clamp(((float) Math.sqrt(dx * dx + dz * dz) - ROCK_SLOPE) / ROCK_RAMP, 0, 1);
                if (rock > 0) {
                    rgb = FarPalette.mix(rgb, FarPalette.ROCK, 0.8 * rock);
                }
            }
            rgb = FarPalette.scale(rgb, shade(dx, dz));
            // Underwater ground darkens with depth; land is lit 15.
            int sky = underwater ? Math.clamp(15 - (int) Math.floor(water[p] - h), 0, 15) : 15;
            return groundVertex[p] = out.vertex(u * step, h, v * step, rgb, 0xFF, sky);
        }

        private int waterVertex(int u, int v, Output out, boolean tall) {
            int p = at(u, v);
            if (waterVertex[p] >= 0) {
                return waterVertex[p];
            }
            float level = fill[p];
            // On tall sheets deep water darkens; the opacity rises with depth either way.
            float depth = Math.max(0, level - height[p]);
            float factor = WATER_TEXTURE;
            if (tall) {
                // On tall sheets water darkens between 10 and 18 blocks of depth, by up to 55% of
                // the base factor.
                factor *= 1 - 0.55f * Math.clamp((depth - 10) / 8, 0, 1);
            }
            // Opacity climbs from 0.62 at the surface to 0.87 at 32 blocks deep, so alpha runs
            // from 158 to 222.
            int alpha = Math.round(255 * Math.clamp(0.62f + 0.25f * depth / 32, 0.62f, 0.87f));
            // The sheet sits just under the water surface so it does not z-fight with ground that
            // lies level with it.
            return waterVertex[p] = out.vertex(u * step, level - WATER_DROP, v * step,
                    FarPalette.scale(tint[p], factor), alpha, 15);
        }

    }

    /**
     * Diffuse brightness for a surface with slope gradient {@code (dx, dz)} under the fixed light.
     */
    static float shade(float dx, float dz) {
        float scale = (float) Math.sqrt(dx * dx + 1 + dz * dz);
        // This is the dot product of the light with the unnormalised surface normal (-dx, 1, -dz),
        // divided by that normal's length.
        float lit = (-dx * LX + LY - dz * LZ) / scale;
        // Flat ground scores about 0.87 and gets a brightness of about 1.03, which clamps to 1;
        // faces turned away from the light bottom out at 0.45.
        return Math.clamp(0.55f + 0.55f * lit, 0.45f, 1.0f);
    }

    /** Column accumulators for the interleaved vertex bytes. */
    private static final class Output {
        final int cell;
        final FloatArrayList positions = new FloatArrayList(32768 * 4);
        final IntArrayList colours = new IntArrayList(32768);
        final ShortArrayList sky = new ShortArrayList(32768);
        final IntArrayList indices = new IntArrayList(32768 * 4);

        Output(int cell) {
            this.cell = cell;
        }

        int vertexCount() {
            return colours.size();
        }

        int vertex(int a, float y, int b, int rgb, int alpha, int skyLight) {
            positions.add(a * (float) cell);
            positions.add(y);
            positions.add(b * (float) cell);
            colours.add(alpha << 24 | rgb);
            // The light value is scaled by 16 into the packed lightmap range, so level 15 becomes
            // 240.
            sky.add((short) (skyLight * 16));
            return colours.size() - 1;
        }

        void triangle(int a, int b, int c) {
            indices.add(a);
            indices.add(b);
            indices.add(c);
        }

        FarMesh finish(
                int groundVertices,
                int groundIndices,
                int waterIndices,
                int centreX,
                int centreZ,
                double originX,
                double originZ,
                int[] cells,
                long nanos) {
            int n = vertexCount();
            ByteBuffer vertices = ByteBuffer.allocateDirect(n * VERTEX_BYTES).order(ByteOrder.nativeOrder());
            // elements() returns the backing arrays, which can be longer than the lists, so reads
            // stay within n and indices.size().
            float[] pos = positions.elements();
            int[] rgba = colours.elements();
            short[] light = sky.elements();
            for (int i = 0; i < n; i++) {
                vertices.putFloat(pos[3 * i]).putFloat(pos[3 * i + 1]).putFloat(pos[3 * i + 2]);
                int c = rgba[i];
                // Colour bytes in R, G, B, A order.
                vertices.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
                // The first light short (block light) is always zero; only the sky short varies.
                vertices.putShort((short) 0).putShort(light[i]);
            }
            vertices.flip();
            ByteBuffer index = ByteBuffer.allocateDirect(indices.size() * Integer.BYTES).order(ByteOrder.nativeOrder());
            // The int view writes through its own position, leaving the byte buffer's position at
            // 0, so only the limit needs setting.
            index.asIntBuffer().put(indices.elements(), 0, indices.size());
            index.limit(indices.size() * Integer.BYTES);
            return new FarMesh(vertices, n, groundVertices, index, groundIndices, waterIndices,
                    centreX, centreZ, originX, originZ, cells, nanos);
        }
    }
}
