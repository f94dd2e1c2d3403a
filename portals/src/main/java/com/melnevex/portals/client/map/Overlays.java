package com.melnevex.portals.client.map;

import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.map.MapClimate;
import com.melnevex.portals.map.MapWeather;

import org.jspecify.annotations.Nullable;

/**
 * The map layers: functions from a {@link PlanetMap} to one ARGB colour per
 * pixel. No view state lives here; {@link #build} takes the layer and variant
 * it needs.
 */
public final class Overlays {
    /** Identifies one overlay image: the source map, the layer and the variant. */
    public record Key(long map, MapLayer layer, int variant) {}

    /**
     * Nothing shown here reads this value.
     */
    public static final int VEIL = 256;

    private Overlays() {}

    // ── Layer availability ──────────────────────────────────────────

    /** Whether this layer has an overlay at all. */
    public static boolean has(MapLayer layer) {
        // Only these five layers build an image; any other layer makes build return null.
        return switch (layer) {
            case TEMPERATURE, RELIEF, CLIMATE, GEOLOGY, TECTONICS -> true;
            default -> false;
        };
    }

    /** Availability for this particular map: vacuum worlds have no climate or temperature layer. */
    public static boolean has(MapLayer layer, PlanetMap map) {
        // Vacuum maps keep relief, geology and tectonics but lose the two layers that depend on
        // air and sea temperature.
        return has(layer) && !(map.environment().vacuum()
                && (layer == MapLayer.CLIMATE || layer == MapLayer.TEMPERATURE));
    }

    // ── Builder ─────────────────────────────────────────────────────

    /**
     * Builds a layer's ARGB image, or {@code null} when the layer is not
     * available for this map.
     */
    public static int @Nullable [] build(MapLayer layer, int variant, PlanetMap map) {
        if (!has(layer, map)) return null;
        // Tectonics has its own colouring and skips the hillshade and coastline darkening below.
        if (layer == MapLayer.TECTONICS) return TectonicView.colors(map, variant);
        var shade = hillshade(map);
        int w = map.width, h = map.height;
        var out = new int[w * h];
        // The relief span is only needed by the relief layer.
        var reach = layer == MapLayer.RELIEF ? Reach.of(map) : null;
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                int k = j * w + i;
                boolean water = map.waterAt(i, j);
                int rgb = switch (layer) {
                    // Sea cells use sea temperature dimmed to 88%, so water stays distinct from
                    // land of the same temperature.
                    case TEMPERATURE -> water
                            ? Palette.scale(Palette.TEMPERATURE.color(map.seaC(i, j)), 0.88)
                            : Palette.TEMPERATURE.color(map.airC(i, j));
                    // Depth and height are measured from the sea-level row (63).
                    case RELIEF -> relief(map, i, j, water, reach);
                    // Variant 1 shows wetness on land only; water and every other variant fall
                    // back to the climate zone colour.
                    case CLIMATE -> variant == 1 && !water
                            ? Palette.RAIN.color(map.wetness(i, j))
                            : Palette.zone(MapClimate.zone(map, i, j));
                    case GEOLOGY -> geology(map, i, j, water);
                    default -> 0;
                };
                // Water gets 35% of the hillshade swing, so the seabed reads faintly. A shade of
                // 0.65 gives 1 + (0.65 − 1) × 0.35 ≈ 0.88 on water.
                double light = water ? 1.0 + (shade[k] - 1.0f) * 0.35 : shade[k];
                rgb = Palette.scale(rgb, light);
                // Land cells with any four-neighbour water cell are darkened to 70% to outline the
                // coast.
                if (!water && coast(map, i, j)) rgb = Palette.scale(rgb, 0.7);
                // scale and the ramps return bare RGB, so full opacity is added here.
                out[k] = 0xFF000000 | rgb;
            }
        return out;
    }

    /**
     * Bathymetry / relief: depth below and height above sea level, each
     * normalised by the map's own span (see {@link Reach}).
     */
    private static int relief(PlanetMap map, int i, int j, boolean water, Reach reach) {
        int y = map.heightAt(i, j);
        // Both divisors are always positive because Reach starts at 64 and 40. A cell 20 below sea
        // level with deep = 40 maps to 0.5 on the SEA ramp.
        return water
                ? Palette.SEA.color((63 - y) / (double) reach.deep)
                : Palette.LAND.color((y - 63) / (double) reach.top);
    }

    /**
     * Geology: the province colour where the cell has one; otherwise a fixed
     * colour for water, high ground (20+ above sea level) and low ground.
     */
    private static int geology(PlanetMap map, int i, int j, boolean water) {
        var p = map.provinceAt(i, j);
        // A province always wins, even on water, so the fixed colours apply only to cells without
        // one.
        if (p != null) return Palette.province(p);
        if (water) return 0x2A3A5A;
        // The high-ground colour equals Palette.TIN_HILLS.
        return map.heightAt(i, j) - 63 >= 20 ? 0xB9B2A2 : 0x6E6C64;
    }

    /**
     * Land/sea relief span: at least 64 above and 40 below sea level, widened
     * to the map's own highest peak and deepest trench.
     */
    public record Reach(int top, int deep) {
        // Cached for the last map, so the elevation is scanned once per map.
        private static @Nullable PlanetMap last;
        private static @Nullable Reach reach;

        /**
         * The cache is static and shared by all callers, so synchronisation keeps last and reach
         * consistent. Maps are compared by identity, so a different map object rescans even when
         * its content is equal.
         */
        public static synchronized Reach of(PlanetMap map) {
            if (map != last || reach == null) {
                int top = 64, deep = 40;
                for (short y : map.elevation) {
                    // Each elevation sample can only widen the span, never narrow it below 64
                    // above and 40 below.
                    top = Math.max(top, y - 63);
                    deep = Math.max(deep, 63 - y);
                }
                last = map;
                reach = new Reach(top, deep);
            }
            return reach;
        }
    }

    // ── Shared machinery ────────────────────────────────────────────

    /**
     * Hillshade factor per map pixel from the height difference to the west
     * and north neighbours; flat ground gives 1.0.
     */
    public static float[] hillshade(PlanetMap map) {
        int w = map.width, h = map.height;
        // Slope in blocks: blocks per map pixel, at least 1.
        double scale = Math.max(1.0, (double) map.blocksX / w);
        var out = new float[w * h];
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                var p = map.heightAt(i, j);
                var dx = (map.heightAt(i - 1, j) - p) / (2.0 * scale);
                var dz = (map.heightAt(i, j - 1) - p) / (2.0 * scale);
                // The factor always lies in 0.65..1.30, with light from the north-west. With a
                // west neighbour 2 higher and scale 1, dx = 1 and the result is 1 − 0.9 → clamped
                // to 0.65.
                out[j * w + i] = (float) (1.0 + Math.clamp((-dx - dz) * 0.9, -0.35, 0.30));
            }
        return out;
    }

    private static boolean coast(PlanetMap map, int i, int j) {
        return map.waterAt(i + 1, j) || map.waterAt(i - 1, j)
                || map.waterAt(i, j + 1) || map.waterAt(i, j - 1);
    }

    // ── Weather veil (world map only) ───────────────────────────────

    /**
     * The world map's weather veil as a {@code w}×{@code h} ARGB grid: cloud
     * cover and precipitation from the weather grid, raised by each storm's
     * contribution, drawn as a translucent wash over the map.
     */
    public static int[] weatherVeil(MapWeather weather, PlanetMap map, int w, int h) {
        // A vacuum body has no weather: the veil stays empty.
        if (map.environment().vacuum()) return new int[w * h];
        var cloud = new float[w * h];
        var rain = new float[w * h];
        double bx = (double) map.blocksX / w, bz = (double) map.blocksZ / h;
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                // Each veil pixel samples the weather at its centre in block coordinates.
                double x = (i + 0.5) * bx, z = (j + 0.5) * bz;
                cloud[j * w + i] = weather.gridCloud(x, z);
                rain[j * w + i] = weather.gridPrecipitation(x, z);
            }
        for (var s : weather.storms()) {
            double reach = MapWeather.reach(s);
            int i0 = (int) Math.floor((s.x() - reach) / bx), i1 = (int) Math.ceil((s.x() + reach) / bx);
            int j0 = (int) Math.floor((s.z() - reach) / bz), j1 = (int) Math.ceil((s.z() + reach) / bz);
            // A storm wider than the grid covers it whole; indices wrap around
            // the edges via floorMod.
            if (i1 - i0 >= w) { i0 = 0; i1 = w - 1; }
            if (j1 - j0 >= h) { j0 = 0; j1 = h - 1; }
            for (int j = j0; j <= j1; j++)
                for (int i = i0; i <= i1; i++) {
                    // floorMod makes storms near an edge continue on the opposite side.
                    int pi = Math.floorMod(i, w), pj = Math.floorMod(j, h);
                    var c = weather.contribution(s, (pi + 0.5) * bx, (pj + 0.5) * bz);
                    // A null contribution means the storm does not reach this cell.
                    if (c == null) continue;
                    int k = pj * w + pi;
                    // Overlapping storms combine by maximum, so their order does not matter, and a
                    // storm can only raise the grid values. Index 0 is precipitation and index 2
                    // is cloud.
                    rain[k] = Math.max(rain[k], (float) c[0]);
                    cloud[k] = Math.max(cloud[k], (float) c[2]);
                }
        }
        var out = new int[w * h];
        for (int j = 0; j < h; j++) {
            int mj = (int) ((j + 0.5) * map.height / h);
            for (int i = 0; i < w; i++) {
                int k = j * w + i;
                // Rain counts as cover at 1.5×, so rain of 0.4 gives at least 0.6 cover.
                float cov = Math.max(cloud[k], Math.min(1f, rain[k] * 1.5f));
                float p = rain[k];
                // A grey wash carries the cloud cover; precipitation above 0.2
                // tints it blue, or white where it snows.
                int mi = (int) ((i + 0.5) * map.width / w);
                boolean snow = snows(map, mi, mj);
                int rgb = 0xE6EAEE; // overcast grey
                double alpha = 0.5 * cov;
                if (p > 0.2f) {
                    // At p = 0.5, t = 0.5: the tint blends 62.5% toward the rain colour and alpha
                    // is at least 0.525. From p = 0.8 onward both are at their maximum.
                    double t = Math.min(1.0, (p - 0.2f) / 0.6);
                    int rainC = snow ? 0xFFFFFF : 0x3F86D4;
                    rgb = Palette.mix(rgb, rainC, 0.35 + 0.55 * t);
                    alpha = Math.max(alpha, 0.35 + 0.35 * t);
                }
                // Alpha goes in the top byte. When it is 255 the int turns negative, which is
                // still the intended ARGB bit pattern.
                out[k] = (int) Math.round(Math.clamp(alpha, 0, 1) * 255) << 24 | rgb;
            }
        }
        return out;
    }

    /**
     * Snow where the map's air temperature is at or below freezing; never on
     * vacuum bodies or where the temperature is unknown (NaN).
     */
    public static boolean snows(PlanetMap map, int i, int j) {
        if (map.environment().vacuum()) return false;
        double c = map.airC(i, j);
        // Zero °C counts as snow.
        return !Double.isNaN(c) && c <= 0.0;
    }

}
