package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * The planet's map, rendered from its {@link PlanetModel}: a pixel carries what kind of place an area is, how high it
 * is, and which continent it belongs to.
 *
 * <p>Continent labels are derived here from the rendered raster, so a label is placed where the map shows the
 * continent.
 *
 * <p>The raster is parallel arrays rather than {@code PlanetBiome} references, to keep one byte or short per sample.
 */
public final class PlanetMap {

    /** A continent's name and where to write it, in map pixels - continents span the seam, so the position is a mean
     *  of directions and may sit a little off the region itself. */
    public record Label(int continent, String name, float x, float y, int pixels) {}

    public final int width, height;
    /** The world footprint the map samples. */
    public final int blocksX, blocksZ;
    public final byte[] biome;       // PlanetBiome ordinal
    public final short[] elevation;  // world y; 63 is sea level
    public final byte[] continent;   // continent index + 1, 0 = no continent
    public final List<Label> labels;

    public PlanetMap(int width, int height, int blocksX, int blocksZ, byte[] biome, short[] elevation, byte[] continent, List<Label> labels) {
        // The pixel count overflows int for very large sizes, so the length checks then fail.
        int n = width * height;
        if (width < 1 || height < 1 || biome.length != n || elevation.length != n || continent.length != n) {
            throw new IllegalArgumentException("a planet map needs one biome, height and continent per pixel");
        }
        this.width = width;
        this.height = height;
        this.blocksX = blocksX;
        this.blocksZ = blocksZ;
        this.biome = biome;
        this.elevation = elevation;
        this.continent = continent;
        // The labels are copied, while the raster arrays are kept as given and stay shared with
        // the caller.
        this.labels = List.copyOf(labels);
    }

    /**
     * Render a planet's map, sampling the model's columns in parallel rows.
     *
     * @param longSide pixels on the planet's longest axis, at most one per block; the short axis follows the planet's
     *                 own aspect
     */
    public static PlanetMap render(PlanetModel model, int longSide) {
        PlanetSettings s = model.settings();
        int bx = s.blocksX(), bz = s.blocksZ();
        int w, h;
        if (bx >= bz) {
            w = Math.min(longSide, bx);
            // The short axis keeps the planet's aspect but never drops below one pixel: a 4000 by
            // 1000 planet at longSide 800 gives 800 by 200.
            h = Math.max(1, (int) Math.round(w * (double) bz / bx));
        } else {
            h = Math.min(longSide, bz);
            w = Math.max(1, (int) Math.round(h * (double) bx / bz));
        }
        byte[] biome = new byte[w * h];
        byte[] continent = new byte[w * h];
        short[] elevation = new short[w * h];
        final int width = w, height = h;
        IntStream.range(0, h).parallel().forEach(j -> {
            // Each pixel samples the block at its centre, not its corner.
            int z = (int) ((j + 0.5) * bz / height);
            for (int i = 0; i < width; i++) {
                int x = (int) ((i + 0.5) * bx / width);
                PlanetModel.Column c = model.column(x, z);
                int k = j * width + i;
                biome[k] = (byte) c.biome().ordinal();
                // The height is clamped to the short range so an extreme height saturates rather
                // than wrapping.
                elevation[k] = (short) Math.clamp(c.height(), Short.MIN_VALUE, Short.MAX_VALUE);
                // This stores the continent index plus one, which relies on "no continent" being
                // -1 and the indices fitting in a byte.
                continent[k] = (byte) (c.continent() + 1);
            }
        });
        return new PlanetMap(w, h, bx, bz, biome, elevation, continent, labels(model, w, h, continent));
    }

    private static List<Label> labels(PlanetModel model, int w, int h, byte[] continent) {
        List<PlanetModel.Continent> named = model.continents();
        List<Label> out = new ArrayList<>();
        for (PlanetModel.Continent c : named) {
            int id = c.index() + 1;
            // Directional mean: a continent crossing the seam must not average to the middle of the world.
            double sx = 0, cx = 0, sy = 0, cy = 0;
            int count = 0;
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    if (continent[j * w + i] != id) continue;
                    // Each axis is mapped onto a circle, so pixels at both edges of the map sit
                    // next to each other.
                    double a = Math.TAU * (i + 0.5) / w, b = Math.TAU * (j + 0.5) / h;
                    sx += Math.sin(a); cx += Math.cos(a);
                    sy += Math.sin(b); cy += Math.cos(b);
                    count++;
                }
            }
            // A continent that covers no rendered pixel gets no label.
            if (count == 0) continue;
            // atan2 lies in minus a half to a half of a turn, so adding 1 and taking the rest maps
            // it back into 0 to w.
            double x = (Math.atan2(sx, cx) / Math.TAU + 1) % 1 * w;
            double y = (Math.atan2(sy, cy) / Math.TAU + 1) % 1 * h;
            out.add(new Label(c.index(), c.name(), (float) x, (float) y, count));
        }
        return out;
    }

    // --- sampling -----------------------------------------------------------------------------

    public PlanetBiome biomeAt(int i, int j) {
        // The mask reads stored bytes as unsigned, matching the ordinals written in render.
        return PlanetBiome.values()[biome[index(i, j)] & 0xFF];
    }

    public int heightAt(int i, int j) {
        return elevation[index(i, j)];
    }

    public int continentAt(int i, int j) {
        return (continent[index(i, j)] & 0xFF) - 1;
    }

    private int index(int i, int j) {
        // floorMod wraps the map, so neighbours at the edges and at -1 come from the opposite
        // side.
        return Math.floorMod(j, height) * width + Math.floorMod(i, width);
    }

    // --- colouring ----------------------------------------------------------------------------

    /** The vertical fixed points of the colour ramp. The sea floor scales to the ocean that was rendered and the
     *  peak scales to the relief, so a deep planet keeps its dark end rather than reading every abyss as the same
     *  flat black. */
    private record Reach(int floor, int top) {
        static Reach of(short[] elevation) {
            int low = 63, high = 63;
            for (short y : elevation) { low = Math.min(low, y); high = Math.max(high, y); }
            // The floor never goes shallower than 127 below sea level and the top never lower than
            // 256 above it, so flat planets keep the default ramp.
            return new Reach(Math.max(127, 63 - low), Math.max(256, high - 63));
        }
        double deep() { return floor / 127.0; }
        double high() { return top / 256.0; }
    }

    /**
     * Colour the whole map as packed RGB, one entry per pixel.
     *
     * <p>Water darkens with depth down to an abyss tone, land is shaded by slope, turns rocky and snowy with height,
     * and coasts are drawn darker.
     */
    public int[] colors() {
        Reach reach = Reach.of(elevation);
        int[] out = new int[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) out[j * width + i] = color(i, j, reach);
        }
        return out;
    }

    private int color(int i, int j, Reach reach) {
        PlanetBiome b = biomeAt(i, j);
        int y = heightAt(i, j);
        int rgb;
        if (y < 63) {
            int down = 63 - y;
            double depth = Math.clamp(down / (40.0 * reach.deep()), 0, 1);
            int base = b.isSea() ? b.mapColor : 0x3A78C8;
            int shallow = mix(base, 0x5AA8D8, 0.45);
            rgb = mix(shallow, mix(base, 0x0A1840, 0.35), depth);
            // The abyss tone starts only past 127 blocks, and floor is over 127 whenever this
            // runs, so the divisor is never zero.
            if (down > 127) rgb = mix(rgb, 0x020818, 0.75 * (down - 127) / (reach.floor() - 127));
        } else {
            // Blocks per pixel, at least one, turns the height difference into a slope per block.
            double scale = Math.max(1, (double) blocksX / width);
            // Only the left and upper neighbours are used, so light appears to come from that
            // corner.
            double slope = (heightAt(i - 1, j) - y + heightAt(i, j - 1) - y) / (2 * scale);
            double light = 1.0 + Math.clamp(-slope * 0.9, -0.35, 0.3);
            int up = y - 63;
            double climb = Math.clamp(up / (160.0 * reach.high()), 0, 1);
            double snowLine = 110.0 * reach.high();
            int base = b.mapColor;
            // Bare rock tinting begins above 256 and only once the snow line climbs past 256.
            if (up > 256 && snowLine > 256) base = mix(base, 0x8A8070, Math.min(1, (up - 256) / (snowLine - 256)) * 0.6);
            // Badlands never take snow, whatever their height.
            if (up > snowLine && b != PlanetBiome.BADLANDS && b != PlanetBiome.ERODED_BADLANDS) {
                base = mix(base, 0xF4F6F8, Math.clamp((up - snowLine) / (40.0 * reach.high()), 0, 0.85));
            }
            rgb = mix(base, 0xB8B0A0, climb * 0.25);
            rgb = scale(rgb, light);
            boolean coast = heightAt(i + 1, j) < 63 || heightAt(i - 1, j) < 63
                    || heightAt(i, j + 1) < 63 || heightAt(i, j - 1) < 63;
            // A land pixel next to water is darkened as coast, except for river biomes.
            if (coast && b != PlanetBiome.RIVER && b != PlanetBiome.FROZEN_RIVER) rgb = scale(rgb, 0.72);
        }
        return rgb;
    }

    static int mix(int a, int b, double t) {
        // Channels are mixed separately; t is not clamped here, so callers keep it within 0 to 1.
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return r << 16 | g << 8 | bl;
    }

    static int scale(int rgb, double k) {
        // Scaling clamps each channel to 0-255 so brightening never spills into the next channel.
        int r = (int) Math.clamp(((rgb >> 16) & 0xFF) * k, 0, 255);
        int g = (int) Math.clamp(((rgb >> 8) & 0xFF) * k, 0, 255);
        int b = (int) Math.clamp((rgb & 0xFF) * k, 0, 255);
        return r << 16 | g << 8 | b;
    }
}
