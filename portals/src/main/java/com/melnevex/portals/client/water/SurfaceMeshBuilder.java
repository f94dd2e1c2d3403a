/*
 * Turns a list of water surface cells, each with four corner heights and packed light, into an
 * indexed triangle mesh at origin (ox, oy, oz), with two triangles per cell. Corners with the same
 * layer, position and exact height become one shared vertex, found through a hash of those three
 * values. For each new vertex, corner() fills shore, flow, flag and light attributes from a
 * per-layer grid. That grid is built on first use and caches world lookups, so neighbouring
 * corners reuse them. The output arrays are trimmed to the vertex count before the SurfaceMesh is
 * made.
 */
package com.melnevex.portals.client.water;

import com.melnevex.portals.client.TallView;
import com.melnevex.portals.swell.SwellShore;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds a water surface mesh with shared corner vertices from classified surface cells.
 */
public final class SurfaceMeshBuilder {
    /**
     * TAPER_CELLS is the search radius and cap for the shore taper distance in corner(). MAX_DEPTH
     * divides the averaged depth for the depth channel and sets the deep-water flag threshold of
     * 15.5.
     */
    static final int TAPER_CELLS = 4, MAX_DEPTH = 16;
    /**
     * PAD is one cell beyond the taper radius because a corner reads the cells at x - 1 and z - 1.
     * With PAD = 5, each grid spans local -5..20 on both axes, so SIDE = 26.
     */
    private static final int PAD = TAPER_CELLS + 1, SIDE = 16 + 2 * PAD;

    /**
     * corner() reads bits 4-7 and 20-23 of light() as block and sky light. tall() gates the
     * deep-water flag.
     */
    public interface World extends SwellShore.Blocks { int light(int x, int y, int z); boolean tall(); }

    /** Growable list of surface cells with four corner heights and packed light each. */
    public static final class Cells {
        int count;
        /**
         * These are parallel arrays indexed by cell, and only the first count entries are valid.
         */
        int[] x = new int[64], y = new int[64], z = new int[64], light = new int[64];
        float[] corners = new float[256]; // NW, SW, SE, NE per cell
        public void add(int X, int Y, int Z, float nw, float sw, float se, float ne, int l) {
            // Every array doubles together and corners keeps four floats per cell, so cell c
            // always owns corners[c * 4] to corners[c * 4 + 3].
            if (count == x.length) {
                int n = count * 2;
                x = Arrays.copyOf(x, n); y = Arrays.copyOf(y, n); z = Arrays.copyOf(z, n);
                light = Arrays.copyOf(light, n); corners = Arrays.copyOf(corners, n * 4);
            }
            x[count] = X; y[count] = Y; z[count] = Z; light[count] = l;
            corners[count * 4] = nw; corners[count * 4 + 1] = sw;
            corners[count * 4 + 2] = se; corners[count * 4 + 3] = ne; count++;
        }
        public int size() { return count; }
        /**
         * Capacity is kept, and later adds overwrite the old entries.
         */
        public void clear() { count = 0; }
    }

    private SurfaceMeshBuilder() {}
    public static boolean surfaceCell(BlockState state, BlockState above) { return SwellShore.surfaceCell(state, above); }

    /**
     * Caches for one layer y over the padded SIDE x SIDE grid. The values -1 and NaN mark depth,
     * light, sky and height not yet fetched. free is indexed by corner rather than by cell.
     */
    private static final class Layer {
        final boolean[] surface = new boolean[SIDE * SIDE];
        final int[] depth = new int[SIDE * SIDE];
        final int[] light = new int[SIDE * SIDE], sky = new int[SIDE * SIDE];
        final float[] height = new float[SIDE * SIDE];
        final boolean[] free = new boolean[SIDE * SIDE];
        Layer() { Arrays.fill(depth, -1); Arrays.fill(light, -1); Arrays.fill(sky, -1); Arrays.fill(height, Float.NaN); }
    }

    public static SurfaceMesh build(int ox, int oy, int oz, Cells cells, World world) {
        // With no cells the mesh is empty and the world is never queried.
        if (cells.count == 0) return SurfaceMesh.empty(ox, oy, oz);
        // One Layer is built lazily per local y, so cells.y must lie in 0..15.
        Layer[] layers = new Layer[16];
        float[] open = SwellShore.sectionOpenness(world, ox, oy, oz);
        Long2IntOpenHashMap index = new Long2IntOpenHashMap(cells.count * 2); index.defaultReturnValue(-1);
        // Vertex arrays start at two slots per cell plus 64 and double when full. Each cell adds
        // exactly six indices.
        int capacity = cells.count * 2 + 64, used = 0;
        float[] positions = new float[capacity * 3];
        byte[] shore = new byte[capacity * 4], flow = new byte[capacity * 2], flags = new byte[capacity];
        short[] light = new short[capacity * 2];
        int[] indices = new int[cells.count * 2 * 3];
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        int[] cx = new int[4], cz = new int[4], ids = new int[4];
        for (int c = 0; c < cells.count; c++) {
            int layY = cells.y[c]; Layer layer = layers[layY]; if (layer == null) layer = layers[layY] = layer(ox, oy + layY, oz, world);
            // Corner order is NW (x, z), SW (x, z + 1), SE (x + 1, z + 1), NE (x + 1, z), matching
            // Cells.corners.
            cx[0] = cells.x[c]; cz[0] = cells.z[c]; cx[1] = cells.x[c]; cz[1] = cells.z[c] + 1;
            cx[2] = cells.x[c] + 1; cz[2] = cells.z[c] + 1; cx[3] = cells.x[c] + 1; cz[3] = cells.z[c];
            for (int k = 0; k < 4; k++) {
                // Height bits sit above bit 20, layer y in bits 10-19, and x and z in five bits
                // each (values up to 16 fit), so corners merge only on an exactly equal height.
                float yy = cells.corners[c * 4 + k]; long key = ((long) Float.floatToIntBits(yy) << 20) | ((long) layY << 10) | ((long) cx[k] << 5) | cz[k];
                int id = index.get(key);
                if (id < 0) {
                    // All five attribute arrays grow together so each id stays valid in every one.
                    if (used == capacity) {
                        capacity *= 2; positions = Arrays.copyOf(positions, capacity * 3); shore = Arrays.copyOf(shore, capacity * 4);
                        flow = Arrays.copyOf(flow, capacity * 2); flags = Arrays.copyOf(flags, capacity); light = Arrays.copyOf(light, capacity * 2);
                    }
                    id = used++; index.put(key, id); positions[id * 3] = cx[k]; positions[id * 3 + 1] = yy; positions[id * 3 + 2] = cz[k];
                    minY = Math.min(minY, yy); maxY = Math.max(maxY, yy);
                    corner(layer, ox, oy + layY, oz, cx[k], cz[k], world, open, id, shore, flow, flags, light);
                }
                ids[k] = id;
            }
            // The quad splits along its NW-SE diagonal into NW-SW-SE and NW-SE-NE.
            int i = c * 6; indices[i] = ids[0]; indices[i + 1] = ids[1]; indices[i + 2] = ids[2];
            indices[i + 3] = ids[0]; indices[i + 4] = ids[2]; indices[i + 5] = ids[3];
        }
        return new SurfaceMesh(ox, oy, oz, used, Arrays.copyOf(positions, used * 3), Arrays.copyOf(shore, used * 4),
            Arrays.copyOf(flow, used * 2), Arrays.copyOf(flags, used), Arrays.copyOf(light, used * 2), indices, minY, maxY);
    }

    /**
     * Maps local coordinates to the padded grid: (-5, -5) gives 0 and (20, 20) gives 675, the last
     * of 26 * 26 slots.
     */
    private static int at(int x, int z) { return (z + PAD) * SIDE + x + PAD; }

    private static Layer layer(int ox, int y, int oz, World world) {
        Layer layer = new Layer();
        for (int z = -PAD; z < SIDE - PAD; z++) for (int x = -PAD; x < SIDE - PAD; x++) {
            layer.surface[at(x, z)] = SwellShore.surfaceCell(world, ox + x, y, oz + z);
        }
        // a corner is free when all four cells around it are surface cells
        for (int z = -TAPER_CELLS; z < SIDE - PAD; z++) for (int x = -TAPER_CELLS; x < SIDE - PAD; x++) {
            layer.free[at(x, z)] = layer.surface[at(x - 1, z - 1)] && layer.surface[at(x, z - 1)]
                && layer.surface[at(x - 1, z)] && layer.surface[at(x, z)];
        }
        return layer;
    }

    private static void corner(Layer layer, int ox, int y, int oz, int cx, int cz, World world, float[] open,
                               int id, byte[] shore, byte[] flow, byte[] flags, short[] light) {
        double distance = TAPER_CELLS;
        // distance ends as the Euclidean distance to the nearest non-free corner in the 9 x 9
        // window, capped at 4. For example, a non-free corner at (1, 1) gives about 1.41.
        for (int dz = -TAPER_CELLS; dz <= TAPER_CELLS; dz++) for (int dx = -TAPER_CELLS; dx <= TAPER_CELLS; dx++) {
            if (!layer.free[at(cx + dx, cz + dz)]) distance = Math.min(distance, Math.sqrt(dx * dx + dz * dz));
        }
        int depthSum = 0, skySum = 0, blockSum = 0, skyLightSum = 0, n = 0;
        for (int k = 0; k < 4; k++) {
            // k & 1 and k >> 1 visit the four cells sharing corner (cx, cz): (cx - 1, cz - 1),
            // (cx, cz - 1), (cx - 1, cz) and (cx, cz).
            int x = cx - 1 + (k & 1), z = cz - 1 + (k >> 1), i = at(x, z);
            if (!layer.surface[i]) continue;
            // Non-surface cells are never fetched, and cached values serve later corners touching
            // the same cell.
            if (layer.depth[i] < 0) layer.depth[i] = SwellShore.depth(world, ox + x, y, oz + z);
            if (layer.sky[i] < 0) layer.sky[i] = SwellShore.sky(world, ox + x, y, oz + z);
            if (layer.light[i] < 0) layer.light[i] = world.light(ox + x, y, oz + z);
            depthSum += layer.depth[i]; skySum += layer.sky[i];
            // Each 0..15 level is scaled by 16, so level 15 adds 240.
            blockSum += (layer.light[i] >> 4 & 15) * 16;
            skyLightSum += (layer.light[i] >> 20 & 15) * 16;
            n++;
        }
        // With no surface cell around the corner, depth and sky fall back to zero.
        float depth = n == 0 ? 0 : depthSum / (float) n, sky = n == 0 ? 0 : skySum / (float) n;
        shore[id * 4] = SwellShore.unorm(SwellShore.taper(distance));
        shore[id * 4 + 1] = SwellShore.unorm(depth / MAX_DEPTH);
        shore[id * 4 + 2] = SwellShore.unorm(SwellShore.openness(open, cx, cz));
        shore[id * 4 + 3] = SwellShore.unorm(SwellShore.exposure(sky));
        // The flag needs world.tall(), TallView.deepWater and an average depth of at least 15.5.
        flags[id] = (byte) (world.tall() && TallView.deepWater && depth >= MAX_DEPTH - .5f ? 1 : 0);
        // This uses integer division: levels 15, 15 and 14 give (240 + 240 + 224) / 3 = 234.
        light[id * 2] = (short) (n == 0 ? 0 : blockSum / n);
        light[id * 2 + 1] = (short) (n == 0 ? 0 : skyLightSum / n);
        float h00 = height(layer, world, ox, y, oz, cx - 1, cz - 1), h10 = height(layer, world, ox, y, oz, cx, cz - 1);
        float h01 = height(layer, world, ox, y, oz, cx - 1, cz), h11 = height(layer, world, ox, y, oz, cx, cz);
        float gx = 0, gz = 0;
        // A slope is taken only when none of the four cells is solid (height -1); otherwise flow
        // stays zero.
        if (h00 >= 0 && h10 >= 0 && h01 >= 0 && h11 >= 0) {
            // gx is half the difference between the x = cx pair and the x = cx - 1 pair; gz does
            // the same for the z = cz and z = cz - 1 pairs.
            gx = (h10 + h11 - (h00 + h01)) / 2; gz = (h01 + h11 - (h00 + h10)) / 2;
        }
        // Flow points downhill. West heights 1, 1 and east heights 0.5, 0.5 give gx = -0.5, so
        // flow x = round(0.5 * 127) = 64.
        flow[id * 2] = snorm(-gx); flow[id * 2 + 1] = snorm(-gz);
    }

    private static float height(Layer layer, World world, int ox, int y, int oz, int x, int z) {
        int i = at(x, z);
        // NaN marks an uncached cell. Water under water counts as 1, other water as its own fluid
        // height, a solid non-water block as -1, and anything else as 0.
        if (Float.isNaN(layer.height[i])) {
            BlockState state = world.state(ox + x, y, oz + z);
            float h;
            if (SwellShore.isWater(state.getFluidState())) {
                h = SwellShore.isWater(world.state(ox + x, y + 1, oz + z).getFluidState()) ? 1f : state.getFluidState().getOwnHeight();
            } else h = state.isSolid() ? -1f : 0f;
            layer.height[i] = h;
        }
        return layer.height[i];
    }

    /**
     * The value is clamped to [-1, 1] and then scaled to -127..127.
     */
    private static byte snorm(double v) { return (byte) Math.round(Math.clamp(v, -1, 1) * 127); }
}
