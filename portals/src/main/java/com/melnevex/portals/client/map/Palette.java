package com.melnevex.portals.client.map;

import com.melnevex.portals.dim.planet.TallColumn;
import com.melnevex.portals.map.MapClimate;

/**
 * The map palette: colour ramps for temperature, relief, bathymetry and
 * precipitation, fixed colours for climate zones and geological provinces,
 * and the RGB blend primitives.
 */
public final class Palette {
    private Palette() {}

    // ── Ramps (piecewise-linear in RGB) ─────────────────────────────

    /** A colour ramp: stop values {@code at} with their colours {@code rgb}. */
    public record Ramp(double[] at, int[] rgb) {
        /** Linear blend at {@code v}, clamped to the ramp ends; NaN stays grey. */
        public int color(double v) {
            if (Double.isNaN(v)) return 0x808080;
            // at must be ascending and the same length as rgb. Values below the first stop or
            // above the last take the end colours.
            if (v <= at[0]) return rgb[0];
            for (int k = 1; k < at.length; k++)
                if (v <= at[k]) return mix(rgb[k - 1], rgb[k], (v - at[k - 1]) / (at[k] - at[k - 1]));
            return rgb[rgb.length - 1];
        }

        public double min() { return at[0]; }

        public double max() { return at[at.length - 1]; }
    }

    /** Temperature ramp, −40 to 40 °C. */
    public static final Ramp TEMPERATURE = new Ramp(new double[]{-40, -25, -10, 0, 10, 20, 30, 40},
            new int[]{0x3B1E6B, 0x2B4FA8, 0x4F9BD9, 0xE4F2F7, 0x9BD17A, 0xF2D35B, 0xEE8A33, 0xB8322A});

    /** Land relief: height above sea level, 0 → highest peak. */
    public static final Ramp LAND = new Ramp(new double[]{0.0, 0.08, 0.25, 0.45, 0.65, 0.82, 1.0},
            new int[]{0x5E9E5A, 0x9DBF6B, 0xD8CE84, 0xB8905A, 0x8C7466, 0xB9B4AE, 0xF4F6F8});

    /** Bathymetry ramp, depths 0 (shelf) → deepest trench. */
    public static final Ramp SEA = new Ramp(new double[]{0.0, 0.08, 0.3, 0.6, 1.0},
            new int[]{0xB9E3F0, 0x6FB8DC, 0x2F77B5, 0x163E7A, 0x081A3A});

    /** Precipitation ramp, −1 (driest) → 1 (wettest). */
    public static final Ramp RAIN = new Ramp(new double[]{-1.0, -0.35, 0.0, 0.4, 1.0},
            new int[]{0xC8A060, 0xE3D58F, 0xB3D37E, 0x4FA062, 0x1E6FA0});

    // ── Fixed colours ───────────────────────────────────────────────

    public static final int TIN_HILLS = 0xB9B2A2;

    // ── Climate zones ───────────────────────────────────────────────

    /** One fixed colour per climate zone. */
    public static int zone(MapClimate.Zone zone) {
        return switch (zone) {
            case ICE_CAP -> 0xF4F7FA;
            case SEA_ICE -> 0xD7E6EF;
            case TUNDRA -> 0xA9B59C;
            case BOREAL -> 0x3F6E4A;
            case STEPPE -> 0xC9B36A;
            case DESERT -> 0xE8C87E;
            case TEMPERATE -> 0x7DBB5C;
            case TROPICAL -> 0x2E8B3E;
            case OPEN_SEA -> 0x2B4F75;
        };
    }

    // ── Geology provinces (one fixed colour per province) ───────────

    /** One fixed colour per geological province. */
    public static int province(TallColumn.Province p) {
        return switch (p) {
            case INTERIOR -> 0xB07A4A;
            case BASIN -> 0x8A8674;
            case PASSIVE_MARGIN -> 0x6A9A8A;
            case ACTIVE_MARGIN -> 0x8A6A9E;
            case ARC -> 0xD9652E;
            case RIDGE -> 0xE0402A;
            case HOTSPOT -> 0xF2A02A;
            // This matches the geology fallback for water without a province.
            case OCEAN_BASIN -> 0x2A3A5A;
        };
    }

    // ── Blend primitives ────────────────────────────────────────────

    /** Per-channel blend of two rgb. */
    public static int mix(int c0, int c1, double t) {
        // t is clamped, so out-of-range weights return an end colour rather than overflowing a
        // channel.
        t = Math.clamp(t, 0, 1);
        int r = (int) Math.round(((c0 >> 16) & 0xFF) * (1 - t) + ((c1 >> 16) & 0xFF) * t);
        int g = (int) Math.round(((c0 >> 8) & 0xFF) * (1 - t) + ((c1 >> 8) & 0xFF) * t);
        int b = (int) Math.round((c0 & 0xFF) * (1 - t) + (c1 & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** Brightness scale. */
    public static int scale(int rgb, double k) {
        // Each channel is clamped to 0..255 and truncated, not rounded. Any alpha bits in the
        // input are dropped.
        int r = (int) Math.clamp(((rgb >> 16) & 0xFF) * k, 0, 255);
        int g = (int) Math.clamp(((rgb >> 8) & 0xFF) * k, 0, 255);
        int b = (int) Math.clamp((rgb & 0xFF) * k, 0, 255);
        return (r << 16) | (g << 8) | b;
    }
}
