package com.melnevex.portals.client.space.globe;

import com.melnevex.portals.client.far.FarPalette;
import com.melnevex.portals.dim.planet.PlanetBiome;
import com.melnevex.portals.far.FarGrid;

/**
 * A planet's surface as two RGBA byte images with a full mip chain: albedo (colour, alpha marking
 * water) and relief (east and south slopes, then a 16-bit height split into high and low byte).
 */
public final class GlobeImage {

    /** Water's opacity over the shallowest water. */
    static final float WATER_ALPHA_SHALLOW = 0.62f;
    /** Water's opacity at a depth of 32 and below. */
    static final float WATER_ALPHA_DEEP = 0.87f;

    /** The largest compressed slope magnitude a relief byte carries. */
    static final double SLOPE_LIMIT = 0.99;

    /** Texels across at level 0. */
    public final int width;
    /** Texels down at level 0. */
    public final int height;
    /** The mip chain's depth. */
    public final int levels;
    /** Blocks per texel at level 0. */
    public final int cellBlocks;
    /** The lowest surface top, blocks above sea. */
    public final float lowest;
    /** The height range the 16-bit height code covers, at least one block. */
    public final float span;
    /** The highest surface top, blocks above sea. */
    public final float highest;

    final byte[][] albedo; // one array per mip level; RGBA {r, g, b, water coverage}
    final byte[][] relief; // one array per mip level; {east slope, south slope, height >> 8, height}

    private GlobeImage(int width, int height, int cellBlocks, float lowest, float span, float highest,
                       byte[][] albedo, byte[][] relief) {
        this.width = width;
        this.height = height;
        this.levels = albedo.length;
        this.cellBlocks = cellBlocks;
        this.lowest = lowest;
        this.span = span;
        this.highest = highest;
        this.albedo = albedo;
        this.relief = relief;
    }

    public byte[] albedo(int level) { return albedo[level]; }

    public byte[] relief(int level) { return relief[level]; }

    public int width(int level) { return mipSize(width, level); }

    public int height(int level) { return mipSize(height, level); }

    /**
     * Rasterizes a far grid: one texel per cell. Land texels read {@link FarPalette#ground} and
     * water texels are water blended over the floor at {@link #water water's} depth blend. Heights
     * are taken relative to sea level.
     */
    public static GlobeImage of(FarGrid grid, int seaLevel, boolean flowing, int texel) {
        int w = grid.width, h = grid.height, n = w * h;
        float[] r = new float[n], g = new float[n], b = new float[n], a = new float[n], top = new float[n];
        PlanetBiome[] biomes = PlanetBiome.values();
        for (int k = 0; k < n; k++) {
            // Biome bytes past the last enum constant fall back to the last biome instead of
            // throwing.
            PlanetBiome biome = biomes[Math.min(biomes.length - 1, grid.biome[k] & 0xFF)];
            int depth = grid.depth[k], color;
            if (depth > 0) {
                color = water(biome, grid.floor[k] & 0xFF, depth, flowing, texel);
            } else {
                color = FarPalette.ground(biome, grid.flags[k]);
            }
            r[k] = ((color >> 16) & 0xFF) / 255f;
            g[k] = ((color >> 8) & 0xFF) / 255f;
            b[k] = (color & 0xFF) / 255f;
            // Coverage is all or nothing at level 0; only the mip averaging produces partial water
            // coverage.
            a[k] = depth > 0 ? 1f : 0f;
            // Heights are stored relative to sea level, so lowest and highest can be negative.
            top[k] = grid.surfaceTop(k) - seaLevel;
        }
        return of(w, h, grid.cell, r, g, b, a, top);
    }

    /**
     * Builds the mip chain from one-float-per-texel planes: the albedo as straight RGBA, the
     * per-texel slopes as wrapped central differences over the heights, and the heights coded
     * against the shared minimum and span.
     */
    public static GlobeImage of(int width, int height, int cellBlocks, float[] r, float[] g, float[] b,
                                float[] a, float[] top) {
        int n = width * height;
        if (width < 1 || height < 1 || cellBlocks < 1
                || r.length != n || g.length != n || b.length != n || a.length != n || top.length != n) {
            throw new IllegalArgumentException("planes of " + width + " by " + height + " texels are needed");
        }
        float lowest = Float.POSITIVE_INFINITY, highest = Float.NEGATIVE_INFINITY;
        for (float t : top) {
            lowest = Math.min(lowest, t);
            highest = Math.max(highest, t);
        }
        // With a zero span every texel would divide by zero; a span of one codes a flat planet as
        // height code 0.
        float span = Math.max(1f, highest - lowest); // at least one block, so a flat planet still codes
        float[] east = new float[n], south = new float[n];
        // A central difference spans two texels, so it divides by twice the block width. For
        // example, tops of 10 and 4 either side with 4-block cells give a slope of 6 / 8 = 0.75.
        float across = 2f * cellBlocks;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int k = j * width + i;
                // Neighbours wrap on both axes, so edge texels take their slope from the opposite
                // edge.
                east[k] = (top[wrapped(i + 1, j, width, height)]
                        - top[wrapped(i - 1, j, width, height)]) / across;
                south[k] = (top[wrapped(i, j + 1, width, height)]
                        - top[wrapped(i, j - 1, width, height)]) / across;
            }
        }
        // The chain stops when the shorter axis reaches one texel. The longer axis keeps halving
        // from there, so a 64 by 16 image has five levels, ending at 4 by 1.
        int levels = mipLevels(width, height);
        byte[][] albedo = new byte[levels][], relief = new byte[levels][];
        int lw = width, lh = height;
        // Level 0 is packed before any shrink, and the loop breaks right after packing the last
        // level, so no plane is shrunk past it.
        for (int level = 0; ; level++) {
            albedo[level] = packAlbedo(r, g, b, a);
            // Every level codes heights against level 0's lowest and span, so decoding uses the
            // same two numbers at every level.
            relief[level] = packRelief(east, south, top, lowest, span);
            if (level + 1 == levels) break;
            int nw = Math.max(1, lw >> 1), nh = Math.max(1, lh >> 1);
            r = shrink(r, lw, lh, nw, nh);
            g = shrink(g, lw, lh, nw, nh);
            b = shrink(b, lw, lh, nw, nh);
            a = shrink(a, lw, lh, nw, nh);
            // Slopes are averaged like the heights and re-quantized when the level is packed.
            east = shrink(east, lw, lh, nw, nh);
            south = shrink(south, lw, lh, nw, nh);
            top = shrink(top, lw, lh, nw, nh);
            lw = nw;
            lh = nh;
        }
        return new GlobeImage(width, height, cellBlocks, lowest, span, highest, albedo, relief);
    }

    private static int wrapped(int i, int j, int w, int h) {
        return Math.floorMod(j, h) * w + Math.floorMod(i, w);
    }

    /**
     * A water texel's colour: the biome's water tint, darkened with depth when flowing is set and
     * scaled by the texel colour, blended over the floor lit by the light left at that depth.
     */
    static int water(PlanetBiome biome, int floorOrdinal, int depth, boolean flowing, int texel) {
        int floor = FarPalette.floor(biome, floorOrdinal);
        // The light reaching the floor drops one sixteenth per block of depth and is zero at 15
        // and below. Depth 1 leaves level 14.
        int sixteenths = Math.clamp(15 - depth, 0, 15);
        double floorLight = skyBrightness(sixteenths);
        double attenuation = 1.0;
        if (flowing) {
            // Darkening starts below depth 10 and reaches its full 55% at depth 18.
            int slope = Math.clamp(depth - 10, 0, 8);
            attenuation = 1.0 - 0.55f * Math.clamp(slope / 8.0, 0.0, 1.0);
        }
        int tint = FarPalette.water(biome);
        // Opacity ramps linearly from the shallow value toward the deep one and is clamped at
        // depth 32.
        double alpha = Math.clamp(WATER_ALPHA_SHALLOW
                + (WATER_ALPHA_DEEP - WATER_ALPHA_SHALLOW) * depth / 32.0,
                WATER_ALPHA_SHALLOW, WATER_ALPHA_DEEP);
        int out = 0;
        // Shifts of 16, 8 and 0 give red, green and blue in turn; the top byte of the result stays
        // zero.
        for (int shift = 16; shift >= 0; shift -= 8) {
            double c = (tint >> shift) & 0xFF;
            c *= attenuation;
            double scale = ((texel >> shift) & 0xFF) / 255.0;
            c *= scale;
            double under = ((floor >> shift) & 0xFF) * floorLight;
            c = under * (1.0 - alpha) + c * alpha;
            out |= (int) Math.round(Math.clamp(c, 0.0, 255.0)) << shift;
        }
        return out;
    }

    /** The brightness curve for a light level from 0 to 15. */
    static double skyBrightness(int level) {
        double v = level / 15.0;
        // At level 15 this gives 1, at level 0 it gives 0, and at level 7.5 it gives 0.5 / 2.5 =
        // 0.2, so mid levels stay dark.
        return v / (4.0 - 3.0 * v);
    }

    /** Levels down to one texel on the shorter axis: {@code floor(log2(min)) + 1}. */
    public static int mipLevels(int width, int height) {
        // The bit length of the shorter side: a shorter side of 16 gives 5 levels and one of 1
        // gives 1.
        return 32 - Integer.numberOfLeadingZeros(Math.max(1, Math.min(width, height)));
    }

    /** One axis's size at {@code level} down the chain; floors at one texel. */
    public static int mipSize(int size, int level) {
        return Math.max(1, size >> level);
    }

    /** A slope onto a byte: compressed as {@code s / (1 + |s|)}, clamped to the slope limit, centred on 127.5. */
    public static int encodeSlope(double slope) {
        // This squeezes any slope into (-1, 1). A slope of 1 becomes 0.5 and codes to byte 191.
        double n = slope / (1.0 + Math.abs(slope));
        n = Math.clamp(n, -SLOPE_LIMIT, SLOPE_LIMIT);
        return (int) Math.round((n * 0.5 + 0.5) * 255.0);
    }

    /** The inverse of {@link #encodeSlope}: recentre the byte and expand the compressed ratio. */
    public static double decodeSlope(double snormByte) {
        double n = snormByte / 255.0 * 2.0 - 1.0;
        // The floor on the divisor caps decoded slopes at 0.99 / 0.01 = 99 and keeps the extreme
        // bytes from dividing by zero.
        return n / Math.max(1.0 - Math.abs(n), 1.0 - SLOPE_LIMIT);
    }

    /** A height onto a 16-bit code across the span above the lowest height. */
    public static int encodeHeight(double height, double lowest, double span) {
        // Heights outside the span clamp to codes 0 and 65535.
        return (int) Math.round(Math.clamp((height - lowest) / span, 0.0, 1.0) * 65535.0);
    }

    /** The inverse of {@link #encodeHeight} from the code's high and low bytes. */
    public static double decodeHeight(double high, double low, double lowest, double span) {
        // The high byte counts 256 codes, which undoes the split in packRelief.
        return lowest + ((high * 256 + low) / 65535.0) * span;
    }

    private static byte[] packAlbedo(float[] r, float[] g, float[] b, float[] a) {
        byte[] out = new byte[r.length * 4];
        for (int k = 0; k < r.length; k++) {
            out[4 * k] = unorm(r[k]);
            out[4 * k + 1] = unorm(g[k]);
            out[4 * k + 2] = unorm(b[k]);
            out[4 * k + 3] = unorm(a[k]);
        }
        return out;
    }

    private static byte[] packRelief(float[] east, float[] south, float[] top, float lowest, float span) {
        byte[] out = new byte[top.length * 4];
        for (int k = 0; k < top.length; k++) {
            int code = encodeHeight(top[k], lowest, span);
            out[4 * k] = (byte) encodeSlope(east[k]);
            out[4 * k + 1] = (byte) encodeSlope(south[k]);
            out[4 * k + 2] = (byte) (code >> 8);
            out[4 * k + 3] = (byte) code;
        }
        return out;
    }

    /** A float in [0, 1] onto an unsigned normalized byte. */
    private static byte unorm(float v) {
        return (byte) Math.round(Math.clamp(v, 0f, 1f) * 255f);
    }

    /** Box-filters a {@code w} by {@code h} plane down to {@code nw} by {@code nh}. */
    static float[] shrink(float[] from, int w, int h, int nw, int nh) {
        float[] out = new float[nw * nh];
        for (int j = 0; j < nh; j++) {
            // Integer division shares the source rows out among the targets. The max keeps each
            // window at least one row wide when the axis is already one texel and does not shrink.
            int y0 = j * h / nh, y1 = Math.max(y0 + 1, (j + 1) * h / nh);
            for (int i = 0; i < nw; i++) {
                int x0 = i * w / nw, x1 = Math.max(x0 + 1, (i + 1) * w / nw);
                double sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) sum += from[y * w + x];
                }
                // A plain mean; water coverage and colour are averaged alike, so colour is not
                // weighted by alpha.
                out[j * nw + i] = (float)(sum / ((y1 - y0) * (x1 - x0)));
            }
        }
        return out;
    }
}
