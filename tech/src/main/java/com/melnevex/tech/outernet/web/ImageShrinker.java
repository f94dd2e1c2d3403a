/*
 * Turns the bytes of a fetched picture into a small picture of at most 16 colours. decode checks
 * the format and the pixel count before reading. shrink averages blocks of source pixels into each
 * target pixel, palette picks the most common colours of the shrunk picture, and nearest gives
 * each pixel the hex index of its closest palette colour. Pixels carries the result and can turn
 * itself into a map of w, h, pixels and palette.
 */
package com.melnevex.tech.outernet.web;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Shrinks a fetched picture to fit a box and cuts it down to at most 16 colours, in the form a
 * computer draws: one hex digit per pixel indexing the palette.
 */
public final class ImageShrinker {

    /** The most colours a shrunk picture keeps. */
    public static final int COLOURS = 16;

    private ImageShrinker() {
    }

    /** A shrunk picture: size, palette (0xRRGGBB) and one palette index per pixel as a hex digit. */
    public record Pixels(int w, int h, List<Integer> palette, String pixels) {
        public Pixels {
            // Copies the palette, so later changes to the caller's list do not reach the record.
            palette = List.copyOf(palette);
        }

        public long heap() {
            return Heap.object(4) + Heap.integers(palette) + Heap.str(pixels);
        }

        public Map<String, Object> bus() {
            Map<String, Object> m = new LinkedHashMap<>(4);
            m.put("w", w);
            m.put("h", h);
            m.put("pixels", pixels);
            // The palette goes out as a new mutable list of the same values.
            m.put("palette", new ArrayList<Object>(palette));
            return m;
        }
    }

    /** Shrinks with the decode time limit. */
    public static Pixels shrink(byte[] data, int maxW, int maxH) throws WebException {
        return shrink(data, maxW, maxH, WebLimits.stopAfter(WebLimits.DECODE_MS));
    }

    /** Shrinks to fit {@code maxW} x {@code maxH}, never enlarging; {@code stop} ends the work early. */
    public static Pixels shrink(byte[] data, int maxW, int maxH, BooleanSupplier stop) throws WebException {
        BufferedImage image = decode(data);
        int sw = image.getWidth();
        int sh = image.getHeight();
        // Scale is the tighter of the two ratios, capped at 1. A 100 x 50 picture in a 40 x 40 box
        // scales by 0.4 to 40 x 20, while a 20 x 10 picture stays 20 x 10.
        double scale = Math.min(1.0, Math.min(maxW / (double) sw, maxH / (double) sh));
        // Rounding can give 0 for a very thin picture, so each side is at least 1.
        int w = Math.max(1, (int) Math.round(sw * scale));
        int h = Math.max(1, (int) Math.round(sh * scale));
        int[] rgb = new int[w * h];
        // Each target pixel averages the source pixels it covers.
        for (int y = 0; y < h; y++) {
            // The stop check runs once per target row.
            if (stop.getAsBoolean()) {
                throw new WebException("the picture took too long to shrink");
            }
            // Target row y covers source rows y*sh/h up to (y+1)*sh/h, so for 100 x 50 into 40 x
            // 20, row 0 takes source rows 0 and 1. The products are taken in long so they cannot
            // overflow int, and the max keeps at least one source row.
            int y0 = (int) ((long) y * sh / h);
            int y1 = Math.max(y0 + 1, (int) ((long) (y + 1) * sh / h));
            for (int x = 0; x < w; x++) {
                int x0 = (int) ((long) x * sw / w);
                int x1 = Math.max(x0 + 1, (int) ((long) (x + 1) * sw / w));
                long r = 0, g = 0, b = 0, n = 0;
                for (int yy = y0; yy < y1; yy++) {
                    for (int xx = x0; xx < x1; xx++) {
                        int p = image.getRGB(xx, yy);
                        // Each channel is weighted by alpha, so a fully transparent pixel adds
                        // black and a half-transparent one is darkened toward it.
                        int a = p >>> 24;
                        r += ((p >> 16) & 0xff) * a / 255;
                        g += ((p >> 8) & 0xff) * a / 255;
                        b += (p & 0xff) * a / 255;
                        n++;
                    }
                }
                // n is at least 1 because every span holds a source pixel; the average drops alpha
                // and packs the result as 0xRRGGBB.
                rgb[y * w + x] = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }
        List<Integer> palette = palette(rgb);
        StringBuilder pixels = new StringBuilder(rgb.length);
        for (int p : rgb) {
            // A palette index of 0 to 15 becomes one lower-case hex digit.
            pixels.append(Character.forDigit(nearest(palette, p), 16));
        }
        return new Pixels(w, h, palette, pixels.toString());
    }

    private static BufferedImage decode(byte[] data) throws WebException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            // createImageInputStream returns null when no stream fits; that and an unknown format
            // both end here.
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                throw new WebException("bad picture: not a picture this dish can read");
            }
            ImageReader reader = readers.next();
            try {
                // The reader reads forward only and ignores metadata.
                reader.setInput(in, true, true);
                // Width and height come from the header before read(0), so a picture over the
                // pixel limit is rejected before its pixels are decoded.
                long area = (long) reader.getWidth(0) * reader.getHeight(0);
                if (area <= 0 || area > WebLimits.MAX_PICTURE_PIXELS) {
                    throw new WebException("bad picture: it is too large to shrink");
                }
                BufferedImage image = reader.read(0);
                if (image == null) {
                    throw new WebException("bad picture: it could not be read");
                }
                return image;
            } finally {
                // The reader is disposed whether reading succeeds or throws.
                reader.dispose();
            }
        } catch (IOException e) {
            // WebException is an IOException, so one thrown above lands here and is passed on
            // unchanged; other read errors get a general message.
            if (e instanceof WebException w) {
                throw w;
            }
            throw new WebException("bad picture: it could not be read");
        }
    }

    /**
     * Up to 16 colours: the most common 4-bit-per-channel cells of the picture, each the average
     * of the pixels that fell into it.
     */
    private static List<Integer> palette(int[] rgb) {
        // 4096 cells: 4 bits for each of the three channels, 16 x 16 x 16.
        long[] count = new long[4096];
        long[] r = new long[4096], g = new long[4096], b = new long[4096];
        for (int p : rgb) {
            // The cell is the top nibble of red, green and blue, so 0x3A7FC2 falls in cell 0x37C.
            int cell = (p >> 20 & 0xf) << 8 | (p >> 12 & 0xf) << 4 | (p >> 4 & 0xf);
            count[cell]++;
            r[cell] += p >> 16 & 0xff;
            g[cell] += p >> 8 & 0xff;
            b[cell] += p & 0xff;
        }
        List<Integer> cells = new ArrayList<>();
        for (int i = 0; i < 4096; i++) {
            if (count[i] > 0) {
                cells.add(i);
            }
        }
        // Most-used cells come first, and equal counts keep ascending cell order, so the same
        // picture always gets the same palette.
        cells.sort((x, y) -> count[y] != count[x] ? Long.compare(count[y], count[x]) : Integer.compare(x, y));
        List<Integer> out = new ArrayList<>();
        // A picture with fewer than 16 cells gets a shorter palette. Since w and h are at least 1,
        // rgb is never empty and there is always at least one colour.
        for (int i = 0; i < cells.size() && out.size() < COLOURS; i++) {
            int c = cells.get(i);
            // Each palette colour is the mean of the pixels in its cell, not the cell's corner.
            out.add((int) (r[c] / count[c]) << 16 | (int) (g[c] / count[c]) << 8 | (int) (b[c] / count[c]));
        }
        return out;
    }

    private static int nearest(List<Integer> palette, int p) {
        int best = 0;
        long bestD = Long.MAX_VALUE;
        for (int i = 0; i < palette.size(); i++) {
            int q = palette.get(i);
            long dr = (p >> 16 & 0xff) - (q >> 16 & 0xff);
            long dg = (p >> 8 & 0xff) - (q >> 8 & 0xff);
            long db = (p & 0xff) - (q & 0xff);
            // Squared distance is weighted 2, 4 and 3 for red, green and blue. Only a strictly
            // smaller distance replaces best, so the first of equal distances wins.
            long d = dr * dr * 2 + dg * dg * 4 + db * db * 3;
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }
}
