/*
 * Builds and paints the world map's legend card. `draw` asks `rows` for the active layer's rows,
 * trims them to the given room, sizes the card from what is left, then paints the plate, the
 * accent strip, the title and each row. A row pairs an optional `Key` lambda with a translated
 * label and a colour. The key draws a swatch, ramp, glyph or painter mark. For the climate and
 * geology layers, `rows` calls `zonesOn` and `provincesOn`. These keep their last scan in static
 * fields keyed by map identity, so later calls with the same map skip the rescan.
 */
package com.melnevex.portals.client.map;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiEye;
import com.melnevex.core.client.units.UnitDisplay;
import com.melnevex.core.environment.Units;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.dim.planet.TallColumn;
import com.melnevex.portals.dim.planet.TectonicModel;
import com.melnevex.portals.map.MapClimate;
import com.melnevex.portals.map.MapWeather;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The world map's legend: a small card anchored at its bottom edge that
 * names the colours and marks the active layer draws. Rows that do not fit
 * the given room are dropped from the end.
 */
public final class Legend {

    /**
     * Only static members are used, so the constructor is private and no instance is ever made.
     */
    private Legend() { }

    /** Outer width. */
    public static final int W = 132;

    /** A row's pitch. */
    public static final int ROW = 10;

    /**
     * Width in pixels of a swatch key; a label that follows any key starts SWATCH + 4 pixels right
     * of the key's origin.
     */
    private static final int SWATCH = 12;

    /**
     * One row's key, drawn in screen coordinates with the origin at the
     * key's top-left.
     */
    @FunctionalInterface
    private interface Key {
        /**
         * Called by draw with ox at the card's x + 6 and oy at the row's top. Most keys stay
         * within about 12 by 8 pixels, but ramps span 120 pixels and put labels beneath, so each
         * ramp row is followed by an empty row.
         */
        void draw(GuiGraphicsExtractor g, int ox, int oy);
    }

    /** One row: a key (or {@code null}), a label, and the label's colour. */
    private record Row(@Nullable Key key, Component text, int color) { }

    /**
     * Everything the legend needs: the map, the layer, the layer's variant,
     * and the live values its rows depend on.
     */
    public record State(PlanetMap map, MapLayer layer, int variant, @Nullable MapWeather weather,
                        boolean waiting, boolean localTime, double isotherms, double contours,
                        double isobaths) { }

    /** Forces full alpha on an RGB colour. */
    private static int opaque(int rgb) {
        // ORs in a full alpha byte, so opaque(0x5FB8FF) gives 0xFF5FB8FF and colours already
        // carrying 0xFF alpha come back unchanged.
        return 0xFF000000 | rgb;
    }

    /** A translated label under the legend's own namespace. */
    private static Component tr(String key, Object... args) {
        // The key is appended to the legend namespace, e.g. tr("weather.rain") becomes
        // "melnevex_portals.world_map.legend.weather.rain"; args fill placeholders such as a
        // contour spacing.
        return Component.translatable("melnevex_portals.world_map.legend." + key, args);
    }

    /**
     * Paints the legend with its bottom at {@code bottom}, holding at most
     * {@code room} pixels — or nothing when there are fewer than 20 pixels
     * of room or the layer has no legend.
     */
    public static void draw(GuiGraphicsExtractor g, Font font, State s, int x, int bottom, int room) {
        List<Row> rows = rows(s);
        // A card with no rows still needs 17 header pixels plus 3 bottom padding, so anything
        // under 20 pixels of room skips drawing entirely.
        if (rows == null || room < 2 * ROW) {
            return;
        }
        // Each row beyond the 20-pixel header and padding costs ROW pixels: room 75 keeps (75 −
        // 20) / 10 = 5 rows, and the clamp stops the count from exceeding the rows built. Rows are
        // dropped from the end, which is why notes come last.
        rows = rows.subList(0, Math.clamp((room - 2 * ROW) / ROW, 0, rows.size()));
        // Five rows give 17 + 50 + 3 = 70 pixels, which never exceeds room because of the trim
        // above.
        int h = 17 + rows.size() * ROW + 3;
        // The card grows upward from bottom, so a shorter row list moves its top down rather than
        // its bottom up.
        int y = bottom - h;
        Ui.plate(g, x, y, W, h, 0xFF231F1B, true);
        // Two-pixel strip in the layer's accent colour, just inside the plate's one-pixel border.
        g.fill(x + 1, y + 1, x + W - 1, y + 3, s.layer().accent());
        // Uppercasing with Locale.ROOT keeps the title's case mapping independent of the default
        // locale.
        String title = Component.translatable("melnevex_portals.world_map.layer." + s.layer().id())
                .getString().toUpperCase(Locale.ROOT);
        int ex = x + 6;
        // The weather layer shows its feed status as an eye before the title.
        if (s.layer() == MapLayer.WEATHER) {
            // Waiting takes precedence; otherwise live weather gives AWAKE, and missing or
            // non-live weather gives OFF.
            UiEye.Mood mood = s.waiting() ? UiEye.Mood.WAITING
                    : s.weather() != null && s.weather().live() ? UiEye.Mood.AWAKE : UiEye.Mood.OFF;
            UiEye.draw(g, ex, y + 6, 1, mood, 0xFF231F1B, 11);
            // Moves the title 15 pixels right so it clears the 11-pixel eye plus a gap.
            ex += 15;
        }
        // The width limit runs from the title's start to 4 pixels short of the card's right edge,
        // so with the eye it is 15 pixels narrower.
        Ui.eyebrow(g, font, s.layer().digit() + "  " + title, ex, y + 6, s.layer().accent(),
                W - (ex - x) - 4);
        // Rows start 17 pixels below the card top, just under the title, and step down by ROW.
        for (int i = 0, ry = y + 17; i < rows.size(); i++, ry += ROW) {
            Row row = rows.get(i);
            int lx;
            // A keyed label starts at x + 22, past the swatch and a 4-pixel gap; an unkeyed note
            // starts at the card's 6-pixel padding.
            if (row.key() != null) {
                row.key().draw(g, x + 6, ry);
                lx = x + 6 + SWATCH + 4;
            } else {
                lx = x + 6;
            }
            // The ticker gets the width left up to 4 pixels before the card's right edge.
            Ui.ticker(g, font, row.text().getString(), lx, ry + 1, x + W - 4 - lx, row.color());
        }
    }

    /**
     * The rows a layer needs, or {@code null} for the terrain layer, which
     * has no legend.
     */
    private static @Nullable List<Row> rows(State s) {
        // A fresh list each call; only the terrain case returns null, which makes draw paint
        // nothing.
        List<Row> r = new ArrayList<>();
        // Keyed rows use the brighter colour; unkeyed notes mostly use the muted one.
        int on = 0xFFCDBFA5;
        int muted = 0xFFA0937D;
        switch (s.layer()) {
            case TERRAIN -> {
                // Terrain has no legend.
                return null;
            }
            case WEATHER -> {
                MapWeather w = s.weather();
                // Without live weather the layer shows one muted note: waiting wins, then a status
                // of 2 selects the no-module text, and otherwise the not-local text is shown.
                if (w == null || !w.live()) {
                    r.add(new Row(null, tr(s.waiting() ? "weather.waiting"
                            : w != null && w.status() == 2
                                    ? "weather.no_module" : "weather.not_local"), muted));
                    return r;
                }
                // Painter keys build a `GuiPaint` around the graphics and the client font each
                // time they draw, since only the graphics object is passed in.
                r.add(new Row((g, ox, oy) -> {
                    GuiPaint gp = new GuiPaint(g, Minecraft.getInstance().font);
                    LayerPainter.rain(gp, ox + 2, oy + 4, false, opaque(0xFF5FB8FF));
                    LayerPainter.rain(gp, ox + 8, oy + 4, true, opaque(0xFF5FB8FF));
                }, tr("weather.rain"), on));
                r.add(new Row((g, ox, oy) -> {
                    GuiPaint gp = new GuiPaint(g, Minecraft.getInstance().font);
                    LayerPainter.snow(gp, ox + 3, oy + 3, opaque(0xFFFFFFFF));
                    LayerPainter.snow(gp, ox + 9, oy + 5, opaque(0xFFFFFFFF));
                }, tr("weather.snow"), on));
                r.add(new Row((g, ox, oy) ->
                        LayerPainter.bolt(new GuiPaint(g, Minecraft.getInstance().font),
                                ox + 5, oy + 3, opaque(0xFFFFB319)), tr("weather.thunder"), on));
                // The cloud colour keeps its 0x88 alpha because it is not passed through opaque.
                r.add(new Row((g, ox, oy) -> g.fill(ox, oy + 1, ox + 12, oy + 7, 0x88E6EAEE),
                        tr("weather.cloud"), on));
                // Wind arrow: a 10-pixel shaft with two short vertical bars forming the head at
                // its right end.
                r.add(new Row((g, ox, oy) -> {
                    g.fill(ox, oy + 3, ox + 10, oy + 4, opaque(0xFFF1E6D0));
                    g.fill(ox + 8, oy + 2, ox + 9, oy + 5, opaque(0xFFF1E6D0));
                    g.fill(ox + 7, oy + 1, ox + 8, oy + 6, opaque(0xFFF1E6D0));
                }, tr("weather.wind"), on));
                r.add(new Row((g, ox, oy) -> {
                    g.fill(ox, oy + 3, ox + 12, oy + 4, 0x88DCE6EE);
                    g.fill(ox + 5, oy, ox + 6, oy + 1, opaque(0xFFFF4D4D));
                }, tr("weather.isobars"), on));
                r.add(new Row((g, ox, oy) -> {
                    g.fill(ox + 5, oy + 3, ox + 6, oy + 4, opaque(0xFFFFFFFF));
                    g.fill(ox + 7, oy + 3, ox + 12, oy + 4, opaque(0xFFFFFFFF));
                }, tr("weather.drift"), on));
                r.add(new Row((g, ox, oy) ->
                        glyph(g, LayerPainter.BOLT, ox + 4, oy, 0xAAFFF3C0),
                        tr("weather.lightning"), on));
            }
            case WATER -> {
                r.add(new Row(swatch(opaque(0xFF38B7D0), 0), WaterView.tr("river"), on));
                r.add(new Row(swatch(opaque(0xFF3D88BE), 0), WaterView.tr("lake"), on));
                r.add(new Row(swatch(opaque(0xFF25496A), 0), WaterView.tr("ocean"), on));
                r.add(new Row(swatch(opaque(0xFFBA9957), 0), WaterView.tr("floodplain"), on));
                r.add(new Row(swatch(opaque(0xFFE68B38), 0), WaterView.tr("flood_legend"), on));
                r.add(new Row(swatch(opaque(0xFFEC465C), 0), WaterView.tr("tsunami"), on));
                // The three explanatory notes sit last, so they are the first rows dropped when
                // room runs short.
                r.add(new Row(null, WaterView.tr("arrows"), muted));
                r.add(new Row(null, WaterView.tr("crests"), muted));
                r.add(new Row(null, WaterView.tr("resolution"), muted));
            }
            case TIME -> {
                // Without local time the layer shows a single note and no key rows.
                if (!s.localTime()) {
                    r.add(new Row(null, tr("time.one"), muted));
                    return r;
                }
                // Day is a translucent white swatch; twilight and night share one base colour and
                // differ only in the veil overlay, LayerPainter.veil(2) versus veil(11).
                r.add(new Row(swatch(0x40FFFFFF, 0), tr("time.day"), on));
                r.add(new Row(swatch(opaque(0xFF3A4A60), LayerPainter.veil(2)), tr("time.twilight"), on));
                r.add(new Row(swatch(opaque(0xFF3A4A60), LayerPainter.veil(11)), tr("time.night"), on));
                r.add(new Row((g, ox, oy) ->
                        glyph(g, LayerPainter.SUN, ox + 3, oy, opaque(0xFFFFB319)),
                        tr("time.noon"), on));
                r.add(new Row((g, ox, oy) -> {
                    g.fill(ox + 5, oy, ox + 6, oy + 8, opaque(0xFFFFE0A0));
                    g.fill(ox + 9, oy, ox + 10, oy + 8, opaque(0xFFFF9A5A));
                }, tr("time.sun"), on));
                r.add(new Row((g, ox, oy) -> {
                    // Two 2-pixel dashes, at d = 0 and d = 4, form a dashed vertical line.
                    for (int d = 0; d < 8; d += 4) {
                        g.fill(ox + 6, oy + d, ox + 7, oy + d + 2, 0xFFFF4D4D);
                    }
                }, tr("time.date_line"), on));
            }
            case TEMPERATURE -> {
                // The ramp covers −30 to 40 with ticks at −30, 0 and 30; only the last label goes
                // through UnitDisplay.show, and the others use bare.
                r.add(new Row((g, ox, oy) ->
                        ramp(g, ox, oy, 120, Palette.TEMPERATURE, -30, 40,
                                new double[]{-30, 0, 30},
                                new String[]{UnitDisplay.bare("-30 \u00b0C"), UnitDisplay.bare("0 \u00b0C"),
                                        UnitDisplay.show("30 \u00b0C")}), Component.empty(), on));
                r.add(new Row(null, Component.empty(), on)); // room for its text
                // A NaN spacing falls back to 10; otherwise it is rounded, so 12.6 shows as 13.
                long iso = Double.isNaN(s.isotherms()) ? 10L : Math.round(s.isotherms());
                r.add(new Row((g, ox, oy) -> g.fill(ox, oy + 3, ox + 12, oy + 4, 0x99101010),
                        tr("temperature.isotherms", iso), on));
                r.add(new Row((g, ox, oy) -> g.fill(ox, oy + 3, ox + 12, oy + 4, 0xFFF2FAFF),
                        tr("temperature.freezing"), on));
                r.add(new Row(null, tr("temperature.what"), muted));
            }
            case RELIEF -> {
                // `Reach` supplies the land top and sea depth for the ramp labels, while both
                // ramps sample a normalised 0 to 1 range.
                Overlays.Reach reach = Overlays.Reach.of(s.map());
                r.add(new Row((g, ox, oy) ->
                        ramp(g, ox, oy, 120, Palette.LAND, 0, 1,
                            new double[]{0, 1},
                            new String[]{"0",
                                UnitDisplay.show(Units.mark(reach.top()) + " m")}), Component.empty(), on));
                r.add(new Row(null, Component.empty(), on));
                r.add(new Row((g, ox, oy) ->
                        ramp(g, ox, oy, 120, Palette.SEA, 0, 1,
                            new double[]{0, 1},
                            new String[]{"0",
                                UnitDisplay.show("-" + Units.mark(reach.deep()) + " m")}),
                        Component.empty(), on));
                r.add(new Row(null, Component.empty(), on));
                // Both spacings fall back to LayerPainter.interval of the relevant extent when
                // NaN, then round to a whole number for the label.
                long ci = Math.round(Double.isNaN(s.contours())
                        ? LayerPainter.interval(reach.top(), 1.0) : s.contours());
                long ii = Math.round(Double.isNaN(s.isobaths())
                        ? LayerPainter.interval(reach.deep(), 1.0) : s.isobaths());
                r.add(new Row((g, ox, oy) -> g.fill(ox, oy + 3, ox + 12, oy + 4, 0xCC2A1A0C),
                        tr("relief.contours", ci), on));
                r.add(new Row((g, ox, oy) -> g.fill(ox, oy + 3, ox + 12, oy + 4, 0xAAE6F4FF),
                        tr("relief.isobaths", ii), on));
            }
            case CLIMATE -> {
                // Without climate data a single muted note replaces every climate row.
                if (s.map().climate == null) {
                    r.add(new Row(null, tr("none"), muted));
                    return r;
                }
                // Returning early here keeps the zone swatches, snow line and wind rows out of the
                // rainfall variant.
                if (s.variant() == 1) {
                    // Rainfall variant: a ramp instead of zone swatches.
                    r.add(new Row((g, ox, oy) ->
                            ramp(g, ox, oy, 120, Palette.RAIN, -1, 1,
                                new double[]{-1, 1},
                                new String[]{tr("climate.arid").getString(),
                                        tr("climate.very_wet").getString()}),
                            Component.empty(), on));
                    r.add(new Row(null, Component.empty(), on));
                    r.add(new Row(null, tr("climate.zones_again"), muted));
                    return r;
                }
                // One swatch per zone found by zonesOn, so the rows follow the enum order and list
                // only zones sampled on this map.
                for (MapClimate.Zone z : zonesOn(s.map())) {
                    r.add(new Row(swatch(opaque(Palette.zone(z)), 0),
                            Component.translatable("melnevex_portals.world_map.zone." + z.id()), on));
                }
                r.add(new Row((g, ox, oy) -> {
                    for (int d = 0; d < 12; d += 3) {
                        g.fill(ox + d, oy + 3, ox + d + 2, oy + 4, 0xFFFFFFFF);
                    }
                }, tr("climate.snow_line"), on));
                // The wind-belt key appears only when the climate reports belts.
                if (s.map().climate.belts()) {
                    r.add(new Row((g, ox, oy) -> {
                        g.fill(ox, oy + 3, ox + 10, oy + 4, 0xDDFFFFFF);
                        g.fill(ox + 8, oy + 2, ox + 9, oy + 5, 0xDDFFFFFF);
                    }, tr("climate.winds"), on));
                }
                r.add(new Row(null, tr("climate.rain_again"), muted));
            }
            case TECTONICS -> {
                if (s.map().tectonics == null) {
                    r.add(new Row(null, TectonicView.tr("unavailable"), muted));
                    return r;
                }
                // Every boundary kind except NONE, drawn by the view's own key routine.
                for (TectonicModel.Boundary b : TectonicModel.Boundary.values()) {
                    // NONE is skipped, so every other boundary kind gets one row in declaration
                    // order.
                    if (b == TectonicModel.Boundary.NONE) {
                        continue;
                    }
                    // Each lambda captures its own loop variable b, so each row draws its own
                    // boundary kind.
                    r.add(new Row((g, ox, oy) -> TectonicView.boundaryKey(
                            new GuiPaint(g, Minecraft.getInstance().font), b, ox, oy),
                            TectonicView.tr("boundary." + b.name().toLowerCase(Locale.ROOT)), on));
                }
                r.add(new Row(null, TectonicView.tr("motion"), muted));
                r.add(new Row(null, TectonicView.tr("teeth"), muted));
                r.add(new Row(null, TectonicView.tr("toggle"), muted));
                r.add(new Row(null, TectonicView.tr("inspect"), muted));
            }
            case GEOLOGY -> {
                // The set is cached per map identity, so repeated calls with the same map do not
                // rescan.
                Set<TallColumn.Province> ps = provincesOn(s.map());
                // With no province sampled, a fallback swatch and lead-in text are shown in place
                // of the province list.
                if (ps.isEmpty()) {
                    r.add(new Row(swatch(opaque(0xFFB9B2A2), 0),
                            tr("geology.tin_hills", 20), on));
                    r.add(new Row(null, tr("geology.lead"), on));
                } else {
                    for (TallColumn.Province p : ps) {
                        r.add(new Row(swatch(opaque(Palette.province(p)), 0),
                                Component.translatable("melnevex_portals.world_map.readout.province."
                                        + p.name().toLowerCase(Locale.ROOT)), on));
                    }
                }
                r.add(new Row(null, tr("geology.everywhere"), muted));
            }
            case CLAIMS -> {
                // Both claim fills keep 0xA0 alpha so the map shows through the swatch.
                r.add(new Row(swatch(0xA0FFB319, 0), tr("claims.yours"), on));
                r.add(new Row(swatch(0xA05FB8FF, 0), tr("claims.others"), on));
                // Contested key: a solid red 12 by 8 frame with a translucent amber interior.
                r.add(new Row((g, ox, oy) -> {
                    g.fill(ox, oy, ox + 12, oy + 8, opaque(0xFFFF4D4D));
                    g.fill(ox + 1, oy + 1, ox + 11, oy + 7, 0x60FFB319);
                }, tr("claims.contested"), on));
                r.add(new Row(null, tr("claims.deeper"), muted));
                r.add(new Row(null, tr("claims.offline"), muted));
            }
        }
        // Reached by every layer that does not return early above.
        return r;
    }

    /** A framed colour swatch, optionally with a second colour laid over it. */
    private static Key swatch(int fill, int over) {
        // A dark 12 by 8 frame, then a 10 by 6 fill inset by one pixel. A nonzero over is painted
        // on top, so passing 0 means no overlay.
        return (g, ox, oy) -> {
            g.fill(ox, oy, ox + SWATCH, oy + 8, 0xFF0E0C0A);
            g.fill(ox + 1, oy + 1, ox + SWATCH - 1, oy + 7, fill);
            if (over != 0) {
                g.fill(ox + 1, oy + 1, ox + SWATCH - 1, oy + 7, over);
            }
        };
    }

    /**
     * A colour ramp bar with tick marks at {@code values} and their labels
     * beneath it.
     */
    private static void ramp(GuiGraphicsExtractor g, int x, int y, int w, Palette.Ramp ramp,
                             double lo, double hi, double[] values, String[] labels) {
        // Labels are measured and drawn with the client font, since no font is passed in.
        Font font = Minecraft.getInstance().font;
        // A dark backing bar 7 pixels tall; its one-pixel rim stays visible around the coloured
        // steps.
        g.fill(x, y, x + w, y + 7, 0xFF0E0C0A);
        // Eight flat steps, each sampled at its midpoint.
        int n = 8;
        for (int k = 0; k < n; k++) {
            // Each of the eight steps takes the value at its midpoint: for −30 to 40, step 0
            // samples −30 + 70 × 0.5 / 8 = −25.625.
            double v = lo + (hi - lo) * (k + 0.5) / n;
            // Integer division spreads the inner w − 2 pixels evenly; with w = 120, step 1 spans x
            // + 15 to x + 30.
            int cx0 = x + 1 + (w - 2) * k / n;
            int cx1 = x + 1 + (w - 2) * (k + 1) / n;
            g.fill(cx0, y + 1, cx1, y + 6, opaque(ramp.color(v)));
        }
        for (int i = 0; i < values.length; i++) {
            // The tick position is linear in the value: 0 on a −30 to 40 ramp gives round(118 × 30
            // / 70) = 51, so mx = x + 52.
            int mx = x + 1 + (int) Math.round((w - 2) * (values[i] - lo) / (hi - lo));
            g.fill(mx, y + 6, mx + 1, y + 8, 0xFFCDBFA5);
            String label = labels[i];
            int lw = font.width(label);
            // The label is centred on its tick, then clamped so it stays within the bar's width,
            // which keeps end labels from spilling past the card.
            g.text(font, label, Math.clamp(mx - lw / 2, x, x + w - lw), y + 9, 0xFFCDBFA5, false);
        }
    }

    /** Draws a bitmap glyph, one pixel for every 'x'. */
    private static void glyph(GuiGraphicsExtractor g, String[] mask, int x, int y, int color) {
        // Mask rows go top to bottom and characters left to right; any character other than 'x'
        // leaves its pixel unpainted.
        for (int j = 0; j < mask.length; j++) {
            for (int i = 0; i < mask[j].length(); i++) {
                if (mask[j].charAt(i) == 'x') {
                    g.fill(x + i, y + j, x + i + 1, y + j + 1, color);
                }
            }
        }
    }

    /**
     * Map last scanned by each helper. Comparison is by identity, so a different map object always
     * triggers a rescan.
     */
    private static @Nullable PlanetMap zonesFor;
    private static @Nullable PlanetMap provincesFor;
    /**
     * Empty until the first scan, which replaces both values.
     */
    private static List<MapClimate.Zone> zones = List.of();
    private static Set<TallColumn.Province> provinces = Set.of();

    /**
     * The climate zones present on the map, in enum order, sampled every
     * second cell; recomputed only when the map changes.
     */
    static List<MapClimate.Zone> zonesOn(PlanetMap map) {
        // Rescans only when given a map object other than the one last scanned.
        if (map != zonesFor) {
            EnumSet<MapClimate.Zone> present = EnumSet.noneOf(MapClimate.Zone.class);
            // Stepping by 2 on both axes samples a quarter of the cells; a 256 by 128 map gives
            // 128 × 64 = 8192 samples, so a zone found only in odd rows or columns is not listed.
            for (int j = 0; j < map.height; j += 2) {
                for (int i = 0; i < map.width; i += 2) {
                    present.add(MapClimate.zone(map, i, j));
                }
            }
            // List.copyOf on an EnumSet preserves ascending enum order, which fixes the legend's
            // row order.
            zones = List.copyOf(present);
            zonesFor = map;
        }
        return zones;
    }

    /**
     * The provinces present on the map, sampled every second cell;
     * recomputed only when the map changes.
     */
    static Set<TallColumn.Province> provincesOn(PlanetMap map) {
        if (map != provincesFor) {
            EnumSet<TallColumn.Province> present = EnumSet.noneOf(TallColumn.Province.class);
            for (int j = 0; j < map.height; j += 2) {
                for (int i = 0; i < map.width; i += 2) {
                    // Cells with no province are skipped, so an empty set means no sampled cell
                    // had one.
                    TallColumn.Province p = map.provinceAt(i, j);
                    if (p != null) {
                        present.add(p);
                    }
                }
            }
            // The EnumSet is stored as is, and it iterates in enum order in rows.
            provinces = present;
            provincesFor = map;
        }
        return provinces;
    }
}
