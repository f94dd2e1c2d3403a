package com.melnevex.portals.client.map;

import com.melnevex.core.time.Planet;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.map.Contours;
import com.melnevex.portals.map.MapTime;
import com.melnevex.portals.map.MapWeather;
import com.melnevex.portals.map.WorldMapPayloads;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleFunction;

import org.jspecify.annotations.Nullable;

/**
 * Paints the map's content layers (weather, time, temperature, relief, climate, tectonics) in
 * world positions resolved through a {@link MapView}.
 */
public final class LayerPainter {
    /** Everything one paint of a layer needs. */
    public record Frame(PlanetMap map, MapView view, MapLayer layer, int variant,
        @Nullable MapWeather weather, long weatherAge, @Nullable Planet planet,
        long clock, boolean bands, Words words) {}

    /** The painter's label texts. */
    public record Words(String dateLine, String noon, String sunrise, String sunset, String high, String low) {
        public static final Words PLAIN = new Words("Date line", "Noon", "Sunrise", "Sunset", "H", "L");
    }

    private final Traced traced = new Traced();
    static final int RAIN_STEP = 8, RAIN_STEP_WIDE = 10, MAX_MARKS = 1500;
    static final int WIND_STEP = 52; // screen px between wind arrows
    static final int NIGHT_RGB = 0x0A1030;
    static final int VEIL_ROWS = 4;
    static final int HORIZON_ROWS = 6;

    public void paint(Paint p, Frame f) {
        // airless worlds have no weather, climate or temperature layer
        if (f.map().environment().vacuum()
            && (f.layer() == MapLayer.WEATHER || f.layer() == MapLayer.CLIMATE
                || f.layer() == MapLayer.TEMPERATURE)) return;
        switch (f.layer()) {
            case TIME -> time(p, f);
            case TEMPERATURE -> isotherms(p, f);
            case WEATHER -> weather(p, f);
            case RELIEF -> relief(p, f);
            case CLIMATE -> climate(p, f);
            case TECTONICS -> TectonicView.paint(p, f.map(), f.view());
        }
    }

    /** Darkness (0 to 11) as a translucent night tint in ARGB; 0 when there is no darkness. */
    static int veil(int darkness) {
        if (darkness <= 0) return 0;
        // Darkness is capped at 11 and maps linearly to at most 70% opacity; for example darkness
        // 11 gives alpha round(0.7 × 255) = 178, and darkness 5 gives 81.
        int alpha = (int) Math.round(Math.min(11, darkness) / 11.0 * 0.7 * 255);
        return (alpha << 24) | NIGHT_RGB;
    }

    /**
     * Day and night on the map: with local time, the night veil, the hour meridians, the sun,
     * sunrise and sunset lines and the date line; otherwise one uniform tint for the time of day.
     */
    private void time(Paint p, Frame f) {
        MapView v = f.view();
        Planet planet = f.planet();
        if (planet != null && planet.localTime()) {
            veil(p, v, planet, f.clock());
            // hour lines every 1, 3 or 6 hours depending on how many pixels an hour spans
            double hourPx = planet.blocksPerHour() * v.scale();
            // For example, 20 blocks per hour at scale 0.5 gives 10 px per hour, so a line every 3
            // hours.
            int every = hourPx >= 14 ? 1 : hourPx >= 5 ? 3 : 6;
            for (int hour = 0; hour < 24; hour += every) {
                double x = MapTime.meridian(planet, f.clock(), MapTime.hourTick(hour));
                boolean noon = hour == 12, midnight = hour == 0;
                int color = noon ? 0xFFFFB319
                    : midnight ? 0x996E7FA8 : 0x55FFFFFF;
                String label = String.format(Locale.ROOT, "%02d", hour);
                eachX(v, x, sx -> {
                    dashes(p, sx, v.top(), v.bottom(), noon ? 3 : 2, noon ? 5 : 7, color);
                    // labels only where there is room, and always at noon
                    if (hourPx * every >= 16 || noon)
                        p.text(label, sx - p.width(label) / 2, v.top() + 3,
                            noon ? 0xFFFFB319 : 0xCCFFFFFF);
                });
            }
            // the sun at the noon meridian, at the subsolar latitude when bands are shown
            double noonX = MapTime.meridian(planet, f.clock(), MapTime.hourTick(12));
            double sunZ = f.bands() ? subsolarZ(planet, f.clock(), v) : v.centerZ();
            eachCopy(v, noonX, sunZ, (sx, sy) -> p.glyph(SUN, sx - 3, sy - 3, 0xFFFFB319));
            horizon(p, v, planet, f.clock(), true, 0x99FFE0A0, f.words().sunrise(), 0xFFFFE0A0);
            horizon(p, v, planet, f.clock(), false, 0x99FF9A5A, f.words().sunset(), 0xFFFFB080);
            eachX(v, 0, sx -> {
                dashes(p, sx, v.top(), v.bottom(), 4, 4, 0xFFFF4D4D);
                p.text(f.words().dateLine(), sx + 3, v.top() + 13, 0xFFFF4D4D);
            });
            return;
        }
        // Without a planet the clock is read as ticks in a 24000-tick day, and floorMod keeps
        // negative clocks in 0 to 23999.
        int tod = planet == null ? (int) Math.floorMod(f.clock(), 24000L)
            : MapTime.timeOfDay(planet, f.clock(), 0);
        int veil = veil(MapTime.darkness(tod));
        if (veil != 0) p.fill(v.left(), v.top(), v.right(), v.bottom(), veil);
    }

    // the night veil's fills, cached until the view, planet or clock changes
    private int[] veilFills = new int[0];
    private int veilCount;
    private @Nullable MapView veilView;
    private @Nullable Planet veilPlanet;
    private long veilClock;

    private void veil(Paint p, MapView v, Planet planet, long clock) {
        // The cache key is the view, planet and clock together; a change to any one of them
        // rebuilds every fill, so a moving clock re-traces each paint.
        if (!v.equals(veilView) || !planet.equals(veilPlanet) || clock != veilClock) {
            traceVeil(v, planet, clock);
            veilView = v;
            veilPlanet = planet;
            veilClock = clock;
        }
        int[] fills = veilFills;
        // Each fill takes five ints in a row: left, top, right, bottom and ARGB colour.
        for (int k = 0, o = 0; k < veilCount; k++, o += 5)
            p.fill(fills[o], fills[o + 1], fills[o + 2], fills[o + 3], fills[o + 4]);
    }

    /**
     * Builds the veil row by row: each row is split at the screen columns where the darkness
     * changes, each piece takes the darkness at its centre, and a row identical to the previous
     * one extends that row's fills downwards instead of adding new ones.
     */
    private void traceVeil(MapView v, Planet planet, long clock) {
        veilCount = 0;
        int[] row = new int[48], last = new int[48];
        int[] ticks = new int[22];
        double[] cuts = new double[64];
        double left = v.blockX(v.left()), right = v.blockX(v.right());
        int lastLen = -1, lastFirstFill = 0;
        for (int sy = v.top(); sy < v.bottom(); sy += VEIL_ROWS) {
            // The last band can be shorter than VEIL_ROWS when the height is not a multiple of it.
            int y1 = Math.min(v.bottom(), sy + VEIL_ROWS);
            MapTime.Row sky = MapTime.row(planet, clock, v.blockZ((sy + y1) / 2.0));
            int edges = sky.edges(ticks);
            int cutCount = 0;
            for (int k = 0; k < edges; k++) {
                double bx = MapTime.meridian(planet, clock, ticks[k]);
                // A NaN meridian gives no cut, and the row stays whole at that edge.
                if (Double.isNaN(bx)) continue;
                // Each edge meridian is repeated once per world width, starting at the first copy
                // at or right of the view's left block edge and stopping before the right edge.
                for (double b = bx + v.blocksX() * Math.ceil((left - bx) / v.blocksX()); b < right; b += v.blocksX()) {
                    if (cutCount == cuts.length) cuts = Arrays.copyOf(cuts, cuts.length * 2);
                    // cuts snap to whole pixels
                    cuts[cutCount++] = Math.round(v.screenX(b));
                }
            }
            Arrays.sort(cuts, 0, cutCount);
            int rowLen = 0, from = v.left();
            for (int k = 0; k <= cutCount; k++) {
                // The last piece always runs to the right edge, and cuts off screen are clamped so
                // that no piece leaves the view.
                int to = k == cutCount ? v.right() : (int) Math.clamp(cuts[k], v.left(), v.right());
                // Clamped or repeated cuts give empty pieces, which are skipped.
                if (to <= from) continue;
                int dark = sky.darkness(v.blockX((from + to) / 2.0));
                // A piece with the same darkness as the one before it only moves that piece's
                // right edge, so one row never holds two neighbouring pieces of equal darkness.
                if (rowLen > 0 && row[rowLen - 1] == dark) row[rowLen - 2] = to; // merge
                else {
                    if (rowLen + 3 > row.length) row = Arrays.copyOf(row, row.length * 2);
                    row[rowLen++] = from;
                    row[rowLen++] = to;
                    row[rowLen++] = dark;
                }
                from = to;
            }
            // same pieces as the previous row: stretch its fills down to this row's bottom
            if (rowLen == lastLen && Arrays.equals(row, 0, rowLen, last, 0, lastLen))
                for (int k = lastFirstFill; k < veilCount; k++) veilFills[k * 5 + 3] = y1;
            else {
                // Fills added from here on belong to this row and are the ones a matching next row
                // stretches.
                lastFirstFill = veilCount;
                for (int k = 0; k < rowLen; k += 3)
                    if (row[k + 2] > 0) { // only dark pieces are painted
                        if ((veilCount + 1) * 5 > veilFills.length)
                            veilFills = Arrays.copyOf(veilFills, Math.max(80, veilFills.length * 2));
                        int o = veilCount++ * 5;
                        veilFills[o] = row[k];
                        veilFills[o + 1] = sy;
                        veilFills[o + 2] = row[k + 1];
                        veilFills[o + 3] = y1;
                        veilFills[o + 4] = veil(row[k + 2]);
                    }
                // The arrays swap so this row becomes the one to compare against, and the old
                // array is reused unless it is too short for the next row.
                int[] swap = last; last = row;
                row = swap.length >= last.length ? swap : new int[last.length];
                lastLen = rowLen;
            }
        }
    }

    /** The block Z under the sun: from the orbit's declination on solar planets, the equator otherwise. */
    static double subsolarZ(Planet planet, long clock, MapView v) {
        double declination = planet.solar() ? planet.orbit().declination(0, clock) : 0;
        // A declination of +90 gives Z 0 (the top edge), 0 gives half of blocksZ, and −90 gives
        // blocksZ.
        return v.blocksZ() * (90 - declination) / 180.0;
    }

    private static void horizon(Paint p, MapView v, Planet planet, long clock,
                                boolean rise, int color, String word, int wordColor) {
        if (!planet.solar()) {
            // a single straight meridian
            double x = MapTime.meridian(planet, clock, rise ? MapTime.SUNRISE : MapTime.SUNSET);
            eachX(v, x, sx -> {
                p.fill(sx, v.top(), sx + 1, v.bottom(), color);
                p.text(word, rise ? sx + 3 : sx - 3 - p.width(word),
                    v.bottom() - 11, wordColor);
            });
            return;
        }
        double prevX = Double.NaN, labelX = Double.NaN;
        int prevY = 0, labelY = 0;
        // The loop always samples the bottom pixel row last, even when the height is not a
        // multiple of HORIZON_ROWS, and then stops.
        for (int sy = v.top(); ; sy += HORIZON_ROWS) {
            int y = Math.min(sy, v.bottom() - 1);
            double z = v.blockZ(y + 0.5);
            int tick = rise ? MapTime.sunriseTick(planet, clock, z)
                : MapTime.sunsetTick(planet, clock, z);
            // A negative tick means the sun does not rise or set at that latitude; the line breaks
            // there.
            double bx = tick < 0 ? Double.NaN : MapTime.meridian(planet, clock, tick) + 0.5;
            if (!Double.isNaN(bx) && !Double.isNaN(prevX)) {
                // bring the point to the world copy nearest the previous one so no piece
                // crosses the whole map
                bx -= v.blocksX() * Math.round((bx - prevX) / v.blocksX());
                segment(p, v, prevX, prevY, bx, y, color);
            }
            if (!Double.isNaN(bx)) { labelX = bx; labelY = y; }
            prevX = bx;
            prevY = y;
            if (y >= v.bottom() - 1) break;
        }
        // the label sits at the lowest point where the line was defined
        int textY = Math.min(labelY, v.bottom()) - 11;
        eachX(v, labelX, sx -> p.text(word, rise ? sx + 3 : sx - 3 - p.width(word),
            textY, wordColor));
    }

    /** Draws one line piece in every horizontal world copy that reaches the view, clipped to its width. */
    static void segment(Paint p, MapView v, double bx0, double y0, double bx1, double y1, int color) {
        double left = v.blockX(v.left()), right = v.blockX(v.right());
        double lo = Math.min(bx0, bx1), hi = Math.max(bx0, bx1);
        // The right limit sits just inside the last column so a clipped end does not land on the
        // pixel past the view.
        double min = v.left(), max = v.right() - 1e-6;
        // k starts at the first world copy whose right end reaches the view's left edge and goes
        // on while the copy's left end is still within the right edge.
        for (double k = Math.ceil((left - hi) / v.blocksX());
            lo + k * v.blocksX() <= right; k++) {
            double off = k * v.blocksX();
            double x0 = v.screenX(bx0 + off), x1 = v.screenX(bx1 + off);
            double a0 = y0, a1 = y1;
            // The ends are ordered by x so that clipping only has to deal with a left and a right
            // end, and each y moves with its own x.
            if (x0 > x1) { double t = x0; x0 = x1; x1 = t; t = a0; a0 = a1; a1 = t; }
            if (x1 < min || x0 > max) continue;
            // Clipping moves y along the piece in proportion to how much of x is cut away.
            if (x0 < min) { a0 += (a1 - a0) * (min - x0) / (x1 - x0); x0 = min; }
            if (x1 > max) { a1 -= (a1 - a0) * (x1 - max) / (x1 - x0); x1 = max; }
            p.line(x0, a0, x1, a1, color);
        }
    }

    static final String[] SUN = {
        "x..x..x", ".xxxxx.", ".xx.xx.", "xx...xx", ".xx.xx.", ".xxxxx.", "x..x..x"};

    // a slanted drop, three pixels long when heavy
    static void rain(Paint p, int x, int y, boolean heavy, int color) {
        if (heavy) {
            p.fill(x + 2, y - 3, x + 3, y - 1, color);
            p.fill(x + 1, y - 1, x + 2, y + 1, color);
            p.fill(x, y + 1, x + 1, y + 3, color);
        } else {
            p.fill(x + 1, y - 2, x + 2, y, color);
            p.fill(x, y, x + 1, y + 2, color);
        }
    }

    static void snow(Paint p, int x, int y, int color) {
        p.fill(x, y - 1, x + 1, y + 2, color);
        p.fill(x - 1, y, x + 2, y + 1, color);
    }

    static void bolt(Paint p, int x, int y, int color) {
        p.fill(x + 1, y - 3, x + 2, y, color);
        p.fill(x - 1, y, x + 2, y + 1, color);
        p.fill(x - 1, y + 1, x, y + 4, color);
    }

    static final String[] BOLT = {"..xx", ".xx.", "xxxx", ".xx.", "xx..", "x..."};
    static final int LINE_FILLS = 2400;
    static final double WIDE_VIEW = 1500, MIN_SQUARE = 3;

    /**
     * Rain, snow and thunder marks, isobars, wind arrows, storm centres and lightning strikes.
     * Marks are placed on a staggered lattice (alternate rows shifted half a step).
     */
    private void weather(Paint p, Frame f) {
        MapWeather w = f.weather();
        if (w == null || !w.live()) return;
        MapView v = f.view();
        PlanetMap map = f.map();
        // the step grows so that no more than about MAX_MARKS marks are sampled
        int step = Math.max(v.scale() * v.blocksX() < WIDE_VIEW ? RAIN_STEP_WIDE : RAIN_STEP,
            (int) Math.ceil(Math.sqrt(v.width() * (double) v.height() / MAX_MARKS)));
        float[] here = new float[2];
        int row = 0;
        for (int sy = v.top() + step / 2; sy < v.bottom(); sy += step, row++) {
            // Odd rows are shifted half a step.
            int shift = (row & 1) * step / 2;
            double bz = v.blockZ(sy);
            for (int sx = v.left() + step / 2 + shift; sx < v.right(); sx += step) {
                double bx = v.blockX(sx);
                w.rainAndThunder(bx, bz, here);
                // here[0] is rain strength and here[1] thunder; thunder at 0.5 or above takes
                // precedence over snow and rain.
                if (here[0] <= 0.2f) continue;
                int ti = (int) Math.floor(v.texelX(bx));
                int tj = (int) Math.floor(v.texelZ(bz));
                if (here[1] >= 0.5f) bolt(p, sx, sy, 0xFFFFB319);
                else if (Overlays.snows(map, ti, tj)) snow(p, sx, sy, 0xFFFFFFFF);
                else rain(p, sx, sy, here[0] > 0.6f, 0xFF5FB8FF);
            }
        }
        isobars(p, f, w);
        for (int sy = v.top() + WIND_STEP / 2; sy < v.bottom(); sy += WIND_STEP)
            for (int sx = v.left() + WIND_STEP / 2; sx < v.right(); sx += WIND_STEP) {
                double[] wind = w.gridWind(v.blockX(sx), v.blockZ(sy));
                arrow(p, sx, sy, wind[0], wind[1], 0xE6F1E6D0);
            }
        for (WorldMapPayloads.Storm s : w.storms()) {
            if (s.rain() < 0.3f) continue;
            double speed = Math.hypot(s.vx(), s.vz());
            eachCopy(v, s.x(), s.z(), (sx, sy) -> {
                p.fill(sx - 1, sy - 1, sx + 2, sy + 2, 0xFF101418);
                p.fill(sx, sy, sx + 1, sy + 1, 0xFFFFFFFF);
                // a short tick in the direction the storm moves
                if (speed > 1e-5) {
                    double ux = s.vx() / speed, uz = s.vz() / speed;
                    p.line(sx + ux * 2, sy + uz * 2, sx + ux * 9, sy + uz * 9, 0xFFFFFFFF);
                }
            });
        }
        for (WorldMapPayloads.Strike s : w.strikes()) {
            long age = s.age() + f.weatherAge();
            // Strikes fade over 2400 ticks of total age and are dropped after that; for example an
            // age of 1200 gives fade 0.5 and alpha 140.
            if (age >= 2400) continue;
            float fade = 1f - age / 2400f;
            int color = age < 200 ? 0xFFFFB319 // fresh strikes at full brightness
                : ((int) (40 + fade * 200) << 24) | 0x00FFF3C0; // older ones fade out
            eachCopy(v, s.x() + 0.5, s.z() + 0.5, (sx, sy) -> p.glyph(BOLT, sx - 2, sy - 3, color));
        }
    }

    /**
     * Isobars traced over a lattice four times finer than the weather grid, then H and L marks
     * with their pressure at grid cells that are a strict maximum above 1016 hPa or a strict
     * minimum below 1010 hPa among their eight neighbours.
     */
    private void isobars(Paint p, Frame f, MapWeather w) {
        MapView v = f.view();
        // The isobar lattice has four cells per weather grid cell on each axis, and each lattice
        // point samples the pressure at its cell centre.
        int gx = w.gridX() * 4, gz = w.gridZ() * 4;
        double bx = (double) v.blocksX() / gx, bz = (double) v.blocksZ() / gz;
        Contours.Field field = (i, j) -> w.gridPressure((i + 0.5) * bx, (j + 0.5) * bz)
            * 1013.25;
        int i0 = (int) Math.floor(v.blockX(v.left()) / bx) - 1;
        int i1 = (int) Math.ceil(v.blockX(v.right()) / bx) + 1;
        int j0 = (int) Math.floor(v.blockZ(v.top()) / bz) - 1;
        int j1 = (int) Math.ceil(v.blockZ(v.bottom()) / bz) + 1;
        boolean wide = v.scale() * v.blocksX() < WIDE_VIEW;
        // The stride keeps lattice samples at least 8 px apart in wide views and 3 px otherwise.
        int stride = Math.max(1, (int) Math.ceil((wide ? 8.0 : 3.0) / (bx * v.scale())));
        Traced.Style isobars = wide ? Traced.Style.DOTTED : Traced.Style.DASHED;
        Window win = new Window(i0, j0, i1, j1, stride);
        // the pieces are traced in lattice units; this view maps them to the screen
        MapView grid = new MapView(v.centerX(), v.centerZ(), v.scale(), v.left(), v.top(),
            v.width(), v.height(), v.blocksX(), v.blocksZ(), gx, gz);
        // The cache is keyed on the weather object's identity, so a new MapWeather re-traces and a
        // changed one in place does not.
        Traced.Fitted fitted = traced.fitted("isobars", identity(w),
            wide ? 8 : 4,
            step -> Contours.levels(900, 1070, step), win, field, grid, isobars);
        Traced.Lines lines = fitted.lines();
        lines.draw(p, v, bx, bz, l -> wide ? 0xAADCE6EE : 0x88DCE6EE, isobars);
        for (int j = 0; j < w.gridZ(); j++)
            for (int i = 0; i < w.gridX(); i++) {
                // Highs and lows are tested on grid cells read through w.cell, so a cell on the
                // grid edge compares against i or j at −1 and at gridX or gridZ.
                double here = MapWeather.pressure(w.cell(5, i, j));
                boolean high = here * 1013.25 > 1016, low = here * 1013.25 < 1010;
                if (!high && !low) continue;
                boolean extreme = true;
                for (int dj = -1; dj <= 1 && extreme; dj++)
                    for (int di = -1; di <= 1; di++) {
                        if (di == 0 && dj == 0) continue;
                        double there = MapWeather.pressure(w.cell(5, i + di, j + dj));
                        // A neighbour that is equal rules the cell out, so a flat top or bottom
                        // gets no mark.
                        if (high ? there >= here : there <= here) { extreme = false; break; }
                    }
                if (!extreme) continue;
                String mark = high ? f.words().high() : f.words().low();
                String hpa = Long.toString(Math.round(here * 1013.25));
                int color = high ? 0xFF5FB8FF : 0xFFFF4D4D;
                eachCopy(v, MapWeather.sampleAt(i, w.gridX(), v.blocksX()),
                    MapWeather.sampleAt(j, w.gridZ(), v.blocksZ()), (sx, sy) -> {
                        p.text(mark, sx - p.width(mark) / 2, sy - 9, color);
                        p.text(hpa, sx - p.width(hpa) / 2, sy + 1, 0xDDFFFFFF);
                    });
            }
    }

    /**
     * One wind arrow centred on (x, y), pointing downwind; its length grows with strength up to
     * 1. Winds weaker than 0.05 draw nothing.
     */
    static void arrow(Paint p, int x, int y, double east, double south, int color) {
        double strength = Math.hypot(east, south);
        if (strength < 0.05) return; // a calm, not a direction
        double ux = east / strength, uz = south / strength;
        // Arrows are 5 px long for the faintest wind and 16 px for strength 1 or more.
        double len = 5 + 11 * Math.min(1.0, strength);
        double tx = x + ux * len / 2, ty = y + uz * len / 2;
        double bx = x - ux * len / 2, by = y - uz * len / 2;
        p.line(bx, by, tx, ty, color);
        // The head lines go back 3.5 px along the shaft and 2.5 px to either side.
        double hx = -ux * 3.5, hz = -uz * 3.5;
        double sx = -uz * 2.5, sz = ux * 2.5;
        p.line(tx, ty, tx + hx + sx, ty + hz + sz, color);
        p.line(tx, ty, tx + hx - sx, ty + hz - sz, color);
    }

    private double isothermStep = Double.NaN, contourStep = Double.NaN, isobathStep = Double.NaN;

    // The level spacings the last paint actually traced at.
    public double isothermStep() { return isothermStep; }
    public double contourStep() { return contourStep; }
    public double isobathStep() { return isobathStep; }

    /**
     * Isotherms in degrees, traced separately over land (air temperature) and sea (sea
     * temperature) from smoothed fields; the 0°C line is highlighted.
     */
    private void isotherms(Paint p, Frame f) {
        PlanetMap map = f.map();
        if (map.climate == null) return;
        MapView v = f.view();
        // Each field is NaN off its own surface, so land and sea lines stop at the coast instead
        // of crossing it.
        Contours.Field land = smoothed((i, j) -> map.waterAt(i, j) ? Double.NaN : map.airC(i, j));
        Contours.Field water = smoothed((i, j) -> map.waterAt(i, j) ? map.seaC(i, j) : Double.NaN);
        Window win = window(v);
        // finer spacing when zoomed in
        double base = v.pixelsPerTexel() >= 2.5 ? 5 : 10;
        Traced.Fitted onLand = traced.fitted("isotherms.land", map, base,
            step -> halfDown(Contours.levels(-60, 50, step)), win, land, v, Traced.Style.SOLID);
        Traced.Fitted atSea = traced.fitted("isotherms.sea", map, base,
            step -> halfDown(Contours.levels(-60, 50, step)), win, water, v, Traced.Style.SOLID);
        isothermStep = Math.max(onLand.step(), atSea.step());
        for (Traced.Fitted lines : new Traced.Fitted[]{onLand, atSea}) {
            double[] levels = lines.lines().levels;
            lines.lines().draw(p, v, v.blocksPerTexelX(), v.blocksPerTexelZ(),
                l -> Math.abs(levels[l] + 0.5) < 1e-9 ? 0xFFF2FAFF : 0x99101010);
        }
    }

    /**
     * Height contours above sea level on land and depth contours below it at sea, each on an
     * interval chosen from its range and the zoom; every fifth level is drawn brighter.
     */
    private void relief(Paint p, Frame f) {
        PlanetMap map = f.map();
        MapView v = f.view();
        Overlays.Reach reach = Overlays.Reach.of(map);
        // Heights are measured against sea level 63, so land contours are metres above it and
        // isobaths metres below it.
        int sea = 63;
        double zoom = v.pixelsPerTexel();
        Contours.Field land = (i, j) -> {
            int y = map.heightAt(i, j);
            return map.waterAt(i, j) ? Double.NaN : y - sea;
        };
        Contours.Field depth = (i, j) -> {
            int y = map.heightAt(i, j);
            return map.waterAt(i, j) ? sea - y : Double.NaN;
        };
        Window win = window(v);
        Traced.Fitted up = traced.fitted("contours", map, interval(reach.top(), zoom),
            // on airless worlds the land levels start from the deepest point
            step -> halfDown(Contours.levels(map.environment().vacuum()
                ? -reach.deep() : step, reach.top(), step)), win, land, v, Traced.Style.SOLID);
        Traced.Fitted down = traced.fitted("isobaths", map, interval(reach.deep(), zoom),
            step -> halfDown(Contours.levels(step, reach.deep(), step)), win, depth, v, Traced.Style.SOLID);
        contourStep = up.step();
        isobathStep = down.step();
        double[] ups = up.lines().levels, downs = down.lines().levels;
        up.lines().draw(p, v, v.blocksPerTexelX(), v.blocksPerTexelZ(),
            l -> index(ups[l] + 0.5, up.step()) ? 0xCC2A1A0C : 0x662A1A0C);
        down.lines().draw(p, v, v.blocksPerTexelX(), v.blocksPerTexelZ(),
            l -> index(downs[l] + 0.5, down.step()) ? 0xAAE6F4FF : 0x55E6F4FF);
    }

    /**
     * A contour interval for a range: an eighth of it, finer when zoomed in, at least 5, rounded
     * up to the 1-2-5 series.
     */
    public static double interval(double range, double pixelsPerTexel) {
        double target = range / 8;
        // For example, a range of 400 gives 50; at 2 px per texel 20; at 6 px per texel 10.
        if (pixelsPerTexel >= 2) target /= 2.5;
        if (pixelsPerTexel >= 6) target /= 2.0;
        return nice(Math.max(5, target));
    }

    /** The smallest value of the 1-2-5 series not below v, tolerant of float fuzz. */
    static double nice(double v) {
        // p is the power of ten at or below v; for example v = 23 gives p = 10, and the first of
        // 10, 20, 50 not below 23 is 50.
        double p = Math.pow(10, Math.floor(Math.log10(v)));
        for (double m : new double[]{1, 2, 5, 10})
            if (m * p >= v - 1e-9) return m * p;
        return 10 * p;
    }

    // every fifth level is an index line
    private static boolean index(double level, double step) {
        // For example, at step 10 the levels 0, 50 and 100 are index lines.
        return Math.round(level / step) % 5 == 0;
    }

    /**
     * Climate: the dashed snow line (where smoothed land air temperature crosses 0°C) for the
     * first variant, and prevailing wind arrows when the climate has belts.
     */
    private void climate(Paint p, Frame f) {
        PlanetMap map = f.map();
        MapView v = f.view();
        if (map.climate != null && f.variant() == 0) {
            // −0.5 is the 0°C level in the same half-shifted form as the isotherm levels.
            double[] level = {-0.5};
            Contours.Field land = smoothed((i, j) -> map.waterAt(i, j) ? Double.NaN : map.airC(i, j));
            Window win = window(v);
            traced.lines("snowline", map, level, win.i0(), win.j0(), win.i1(), win.j1(), win.stride(), land)
                .draw(p, v, v.blocksPerTexelX(), v.blocksPerTexelZ(),
                    l -> 0xFFFFFFFF, Traced.Style.DASHED);
        }
        if (map.climate != null && map.climate.belts())
            for (int sy = v.top() + WIND_STEP / 2; sy < v.bottom(); sy += WIND_STEP) {
                double[] wind = PlanetMap.prevailingWind(v.blockZ(sy), v.blocksZ());
                for (int sx = v.left() + WIND_STEP / 2; sx < v.right(); sx += WIND_STEP)
                    arrow(p, sx, sy, wind[0] * 0.6, wind[1] * 0.6, 0xDDFFFFFF);
            }
    }

    /** The levels shifted down by half a unit, as a copy. */
    static double[] halfDown(double[] levels) {
        double[] out = levels.clone();
        // Shifting by half a unit keeps whole-number field values off the levels.
        for (int k = 0; k < out.length; k++) out[k] -= 0.5;
        return out;
    }

    /** {@code field} averaged over each point's 3×3 neighbourhood, skipping NaN; NaN stays NaN. */
    static Contours.Field smoothed(Contours.Field field) {
        return (i, j) -> {
            double here = field.at(i, j);
            if (Double.isNaN(here)) return Double.NaN;
            double sum = 0;
            int n = 0;
            for (int dj = -1; dj <= 1; dj++)
                for (int di = -1; di <= 1; di++) {
                    double v = field.at(i + di, j + dj);
                    if (!Double.isNaN(v)) { sum += v; n++; }
                }
            // n is at least one here, since the centre itself is not NaN.
            return sum / n;
        };
    }

    /** A lattice range to trace, with its sampling stride. */
    private record Window(int i0, int j0, int i1, int j1, int stride) {}

    interface PointOut { void at(int x, int y); }

    interface ColumnOut { void at(int x); }

    interface LineColor { int of(int level); }

    /** The texel range covering the view, padded by one and aligned to the stride. */
    private static Window window(MapView v) {
        // The stride keeps samples at least about 3 px apart; for example, at 1 px per texel every
        // third texel.
        int stride = Math.max(1, (int) Math.ceil(3.0 / v.pixelsPerTexel()));
        // The start is floored to a multiple of the stride so the sampled lattice stays the same
        // while the view pans.
        int i0 = Math.floorDiv((int) Math.floor(v.texelX(v.blockX(v.left()))) - 1, stride) * stride;
        int j0 = Math.floorDiv((int) Math.floor(v.texelZ(v.blockZ(v.top()))) - 1, stride) * stride;
        int i1 = (int) Math.ceil(v.texelX(v.blockX(v.right()))) + stride + 1;
        int j1 = (int) Math.ceil(v.texelZ(v.blockZ(v.bottom()))) + stride + 1;
        return new Window(i0, j0, i1, j1, stride);
    }

    static void dashes(Paint p, int x, int y0, int y1, int on, int period, int color) {
        for (int y = y0; y < y1; y += period)
            p.fill(x, y, x + 1, Math.min(y1, y + on), color);
    }

    /** Calls {@code out} at the screen position of every world copy of (x, z) near the view. */
    static void eachCopy(MapView v, double x, double z, PointOut out) {
        if (Double.isNaN(x) || Double.isNaN(z)) return;
        double left = v.blockX(v.left()), right = v.blockX(v.right());
        double top = v.blockZ(v.top()), bottom = v.blockZ(v.bottom());
        // a 16 px margin so marks straddling the edge still show
        double firstX = x + v.blocksX() * Math.ceil((left - 16.0 / v.scale() - x) / v.blocksX());
        double firstZ = z + v.blocksZ() * Math.ceil((top - 16.0 / v.scale() - z) / v.blocksZ());
        for (double bx = firstX; bx <= right + 16.0 / v.scale(); bx += v.blocksX())
            for (double bz = firstZ; bz <= bottom + 16.0 / v.scale(); bz += v.blocksZ())
                out.at((int) Math.round(v.screenX(bx)), (int) Math.round(v.screenY(bz)));
    }

    /** Calls {@code out} at the screen column of every world copy of block x inside the view. */
    static void eachX(MapView v, double x, ColumnOut out) {
        if (Double.isNaN(x)) return;
        double left = v.blockX(v.left()), right = v.blockX(v.right());
        // Only copies whose column lies within the view's block span are called, with no margin.
        double first = x + v.blocksX() * Math.ceil((left - x) / v.blocksX());
        for (double bx = first; bx <= right; bx += v.blocksX())
            out.at((int) Math.round(v.screenX(bx)));
    }

    private static Object identity(MapWeather w) {
        return w;
    }

    /** Traced contour lines cached per name, re-traced only when their data or window changes. */
    static final class Traced {
        private final Map<String, Lines> byField = new HashMap<>();
        private final Map<String, Fitted> fittedByField = new HashMap<>();

        record Fitted(Object data, double base, int i0, int j0, int i1, int j1, int stride, Lines lines, double step) {}

        /**
         * Traces at the base step and doubles the step, at most eight times, until the visible
         * pieces need no more than LINE_FILLS fills.
         */
        Fitted fitted(String name, Object data, double base, DoubleFunction<double[]> levelsAt,
                      Window win, Contours.Field field, MapView v, Style style) {
            Fitted known = fittedByField.get(name);
            // The data is compared by identity, so the same object with changed contents returns
            // the cached lines.
            if (known != null && known.data() == data && known.base() == base && known.i0() == win.i0()
                && known.j0() == win.j0() && known.i1() == win.i1() && known.j1() == win.j1()
                && known.stride() == win.stride()) return known;
            double step = base;
            Lines lines = null;
            // At most eight tries; if the eighth still goes over LINE_FILLS, those lines are kept
            // anyway, at 128 times the base step.
            for (int k = 0; k < 8; k++) {
                lines = new Lines(data, levelsAt.apply(step), win.i0(), win.j0(), win.i1(), win.j1(), win.stride());
                Contours.trace(field, lines.levels, win.i0(), win.j0(), win.i1(), win.j1(), win.stride(), lines::add);
                if (lines.fills(v, v.blocksPerTexelX(), v.blocksPerTexelZ(), style) <= LINE_FILLS) break;
                step *= 2;
            }
            Fitted made = new Fitted(data, base, win.i0(), win.j0(), win.i1(), win.j1(), win.stride(), lines, step);
            fittedByField.put(name, made);
            return made;
        }

        /** Lines at fixed levels, cached like {@link #fitted} but without a fill budget. */
        Lines lines(String name, Object data, double[] levels, int i0, int j0, int i1, int j1, int stride,
                    Contours.Field field) {
            Lines known = byField.get(name);
            if (known != null && known.data == data && Arrays.equals(known.levels, levels) && known.i0 == i0
                && known.j0 == j0 && known.i1 == i1 && known.j1 == j1 && known.stride == stride) return known;
            Lines made = new Lines(data, levels, i0, j0, i1, j1, stride);
            Contours.trace(field, levels, i0, j0, i1, j1, stride, made::add);
            byField.put(name, made);
            return made;
        }

        enum Style { SOLID, DASHED, DOTTED }

        /** Traced pieces in lattice units, five floats each: x0, y0, x1, y1, level index. */
        static final class Lines {
            final Object data;
            final double[] levels;
            final int i0, j0, i1, j1, stride;
            float[] pieces = new float[256];
            int count;
            static final int DASH = 5;

            Lines(Object data, double[] levels, int i0, int j0, int i1, int j1, int stride) {
                this.data = data;
                this.levels = levels.clone();
                this.i0 = i0;
                this.j0 = j0;
                this.i1 = i1;
                this.j1 = j1;
                this.stride = stride;
            }

            void add(double x0, double y0, double x1, double y1, int level) {
                // Each piece takes five floats; the array doubles when the next piece would not
                // fit.
                if (count * 5 + 5 > pieces.length) pieces = Arrays.copyOf(pieces, pieces.length * 2);
                int k = count * 5;
                pieces[k] = (float) x0;
                pieces[k + 1] = (float) y0;
                pieces[k + 2] = (float) x1;
                pieces[k + 3] = (float) y1;
                pieces[k + 4] = level;
                count++;
            }

            int count() {
                return count;
            }

            /** Estimated fills needed to draw the pieces that reach the view in the given style. */
            int fills(MapView v, double bx, double bz, Style style) {
                int left = v.left() - 2, right = v.right() + 2;
                int top = v.top() - 2, bottom = v.bottom() + 2;
                int fills = 0;
                for (int k = 0; k < count * 5; k += 5) {
                    double x0 = v.screenX(pieces[k] * bx), y0 = v.screenY(pieces[k + 1] * bz);
                    double x1 = v.screenX(pieces[k + 2] * bx), y1 = v.screenY(pieces[k + 3] * bz);
                    if (Math.max(x0, x1) < left || Math.min(x0, x1) > right
                        || Math.max(y0, y1) < top || Math.min(y0, y1) > bottom) continue;
                    // Fills are counted as the shorter screen extent plus one; a dashed piece
                    // counts half of that and a dotted one a single fill.
                    int solid = (int) Math.min(Math.abs(x1 - x0), Math.abs(y1 - y0)) + 1;
                    fills += switch (style) {
                        case DASHED -> (solid + 1) / 2;
                        case DOTTED -> 1;
                        default -> solid;
                    };
                }
                return fills;
            }

            void draw(Paint p, MapView v, double bx, double bz, LineColor color) {
                draw(p, v, bx, bz, color, Style.SOLID);
            }

            void draw(Paint p, MapView v, double bx, double bz, LineColor color, Style style) {
                int left = v.left() - 2, right = v.right() + 2;
                int top = v.top() - 2, bottom = v.bottom() + 2;
                for (int k = 0; k < count * 5; k += 5) {
                    double x0 = v.screenX(pieces[k] * bx), y0 = v.screenY(pieces[k + 1] * bz);
                    double x1 = v.screenX(pieces[k + 2] * bx), y1 = v.screenY(pieces[k + 3] * bz);
                    if (Math.max(x0, x1) < left || Math.min(x0, x1) > right
                        || Math.max(y0, y1) < top || Math.min(y0, y1) > bottom) continue;
                    int c = color.of((int) pieces[k + 4]);
                    switch (style) {
                        case DASHED -> {
                            // every other 5 px cell of the piece's midpoint
                            if ((((int) Math.floor((x0 + x1) / 10.0) + (int) Math.floor((y0 + y1) / 10.0)) & 1) == 0)
                                p.line(x0, y0, x1, y1, c);
                        }
                        case DOTTED -> {
                            int mx = (int) Math.floor((x0 + x1) / 2.0);
                            int my = (int) Math.floor((y0 + y1) / 2.0);
                            p.fill(mx, my, mx + 1, my + 1, c);
                        }
                        default -> p.line(x0, y0, x1, y1, c);
                    }
                }
            }
        }
    }
}
