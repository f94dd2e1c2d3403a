package com.melnevex.environment.plumb;

import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Tolerance;
import com.melnevex.environment.Instrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;

/**
 * Layout rules for the plumb view: which gauges show for a {@link Reading} and the instruments
 * the player holds, and how the view's axis is laid out.
 */
public final class Plumb {
    private Plumb() {}

    /** How far pressure may stray from 1 atm before it counts as notable. */
    public static final double NOTABLE_PRESSURE = 0.1;

    /** Normal temperature band, Celsius; outside it the temperature counts as notable. */
    public static final double NORMAL_MIN_C = 0.0, NORMAL_MAX_C = 32.0;

    /** Depth at or beyond which the view shows on its own. */
    public static final double SHOW_DEPTH_M = 10.0;

    /** Upper edge of the lowland band, metres above sea level. */
    public static final double LOWLAND_TOP_M = 300.0;

    /** Upper edge of the montane band; alpine lies above it. */
    public static final double MONTANE_TOP_M = 700.0;

    public static final int HEAD = 16;
    /** Room kept free below the measuring line's bottom, in gui pixels. */
    public static final int CLEAR_TOP = 66;

    public enum Mode {
        /** Underwater: the axis is depth. */
        WATER,
        /** Dry land: the axis is altitude. */
        LAND
    }

    public enum Kind {
        SUNLIT,
        TWILIGHT,
        MIDNIGHT,
        LOWLAND,
        MONTANE,
        ALPINE,
        BELOW_SEA
    }

    /** A reference band along the axis; both ends already clamped to the span. */
    public record Band(double from, double to, Kind kind) {}

    /** A slice of the axis over which the fit to the tolerance stays the same. */
    public record Guard(double from, double to, Tolerance.Fit fit) {}

    /**
     * @param top the axis value at the top; on land it is greater than {@code bottom}
     * @param bottom the axis value at the bottom
     * @param marks landmarks on the axis (200 and 1000 in water; 700, 300 and 0 on land)
     * @param you our depth (water) or altitude (land)
     * @param surface the ground's altitude on land; NaN in water or when unknown
     * @param floor the bottom's depth in water; NaN on land or when out of view
     * @param guards the slicing of the axis by tolerance fit
     */
    public record Layout(
            Mode mode,
            double top,
            double bottom,
            List<Band> bands,
            List<Double> marks,
            double you,
            double surface,
            double floor,
            List<Guard> guards) {
        /** Position of axis value {@code v} as a fraction from the top; square-root compressed in water. */
        public double fraction(double v) {
            // Water maps depth 0..bottom through a square root, so shallow water gets more room:
            // with bottom 400, depth 100 sits at sqrt(0.25) = 0.5 of the way down. Land is linear
            // between top and bottom.
            double f = mode == Mode.WATER
                    ? Math.sqrt(Math.clamp(v, 0, bottom) / bottom)
                    : (top - v) / (top - bottom);
            // Values outside the span pin to the top or bottom edge.
            return Math.clamp(f, 0, 1);
        }
    }

    public static boolean pressureNotable(Reading r) {
        return Math.abs(r.pressureAtm() - 1.0) >= NOTABLE_PRESSURE;
    }

    public static boolean temperatureNotable(Reading r) {
        return r.temperatureC() < NORMAL_MIN_C || r.temperatureC() > NORMAL_MAX_C;
    }

    public static Tolerance.Fit fit(Reading r, Tolerance tolerance) {
        return tolerance.fit(r.pressureAtm(), r.temperatureC());
    }

    /** Whether the plumb view should be shown at all. */
    public static boolean visible(Reading r, Tolerance.Fit fit, Set<Instrument> held) {
        // Holding any instrument, a fit other than AT_EASE, or a notable temperature always shows
        // the view. Otherwise it shows only at depth or under notable pressure.
        if (!held.isEmpty() || fit != Tolerance.Fit.AT_EASE || temperatureNotable(r)) {
            return true;
        }
        return r.underwater() ? r.depthM() >= SHOW_DEPTH_M : pressureNotable(r);
    }

    /** Pressure shows when notable, with a barometer held, or underwater with a depth gauge held. */
    public static boolean showPressure(Reading r, Set<Instrument> held) {
        return pressureNotable(r)
                || held.contains(Instrument.BAROMETER)
                || (r.underwater() && held.contains(Instrument.DEPTH_GAUGE));
    }

    public static boolean showTemperature(Reading r, Set<Instrument> held) {
        return temperatureNotable(r) || held.contains(Instrument.THERMOMETER);
    }

    /** The forecast needs a barometer in hand. */
    public static boolean showForecast(Set<Instrument> held) {
        return held.contains(Instrument.BAROMETER);
    }

    public static Mode mode(Reading r) {
        return r.underwater() ? Mode.WATER : Mode.LAND;
    }

    /** Top and bottom of the measuring line, as {@code [top, bottom]} in gui pixels, for a gui of the given height. */
    public static int[] lineSpan(int guiHeight) {
        // The line starts at a quarter of the gui height but never above 84 px, and it is at most
        // 150 px long. It keeps CLEAR_TOP free below it, yet it is never shorter than 48 px, even
        // when that eats into the clear room.
        int top = Math.max(84, Math.round(guiHeight * 0.26f));
        int bottom = Math.max(top + 48, Math.min(guiHeight - CLEAR_TOP, top + 150));
        return new int[] {top, bottom};
    }

    public static Layout layout(Reading r, Tolerance tolerance) {
        return r.underwater() ? water(r, tolerance) : land(r, tolerance);
    }

    private static Layout water(Reading r, Tolerance tolerance) {
        double depth = r.depthM();
        // A negative floor distance counts as zero, so the floor is never drawn above our depth.
        double floor = depth + Math.max(0, r.floorM());
        // Show at least 40 m, the floor, and a quarter more than our depth.
        double span = niceUp(Math.max(40, Math.max(floor, depth * 1.25)));
        List<Band> bands = new ArrayList<>();
        addBand(bands, 0, 200, Kind.SUNLIT, 0, span);
        addBand(bands, 200, 1000, Kind.TWILIGHT, 0, span);
        addBand(bands, 1000, Double.POSITIVE_INFINITY, Kind.MIDNIGHT, 0, span);
        List<Double> marks = new ArrayList<>();
        for (double m : new double[] {200, 1000}) {
            if (m < span) {
                marks.add(m);
            }
        }
        // Salt water changes the metres-per-atmosphere factor, so the surface solve follows
        // the water we're in, and the guard bands map through that same pressure↔depth line.
        double perAtm = r.salt() ? 10.06 : 10.33;
        // The surface reading implied by where we are; never assume it reads 1.0.
        double surfaceAtm = r.pressureAtm() - depth / perAtm;
        // The pressure at depth d is surfaceAtm + d / perAtm, and axisAt inverts it. With 3.0 atm
        // read at 20 m in fresh water, surfaceAtm is about 1.06.
        List<Guard> guards = guards(tolerance, 0, span, d -> surfaceAtm + d / perAtm, p -> (p - surfaceAtm) * perAtm);
        // A floor below the span is left out of the view as NaN.
        return new Layout(Mode.WATER, 0, span, bands, marks, depth, Double.NaN, floor <= span ? floor : Double.NaN,
                guards);
    }

    private static Layout land(Reading r, Tolerance tolerance) {
        double alt = r.altitudeM();
        // Cover under 1 m is treated as no known ground.
        double ground = r.coverM() >= 1 ? alt + r.coverM() : Double.NaN;
        double lo = Math.min(0, alt);
        double hi = Math.max(0, Double.isNaN(ground) ? alt : Math.max(alt, ground));
        // Keep sea level, our altitude and the ground in view with a margin, rounded out to hundreds.
        double pad = Math.max(150, (hi - lo) * 0.2);
        double bottom = Math.floor((lo - pad) / 100) * 100;
        double top = Math.ceil((hi + pad) / 100) * 100;
        List<Band> bands = new ArrayList<>();
        addBand(bands, Double.POSITIVE_INFINITY, 700, Kind.ALPINE, top, bottom);
        addBand(bands, 700, 300, Kind.MONTANE, top, bottom);
        addBand(bands, 300, 0, Kind.LOWLAND, top, bottom);
        addBand(bands, 0, Double.NEGATIVE_INFINITY, Kind.BELOW_SEA, top, bottom);
        List<Double> marks = new ArrayList<>();
        for (double m : new double[] {700, 300, 0}) {
            if (m < top && m > bottom) {
                marks.add(m);
            }
        }
        // Today's weather as a ratio to standard air pressure at this altitude.
        double weather = r.pressureAtm() / Physics.airPressureAtm(alt);
        // The guard bands map altitude and pressure through that same ratio.
        List<Guard> guards = guards(
                tolerance,
                top,
                bottom,
                a -> weather * Physics.airPressureAtm(a),
                p -> Physics.altitudeForPressureM(p / weather));
        return new Layout(Mode.LAND, top, bottom, bands, marks, alt, ground, Double.NaN, guards);
    }

    private static void addBand(
            List<Band> bands, double a, double b, Kind kind, double top, double bottom) {
        // Orient to the axis: water runs top(0) < bottom, land inverts (top > bottom). A band
        // that doesn't intersect the span simply disappears from this view.
        boolean down = bottom > top;
        // Each end is clamped into the span in the axis direction. Infinite band ends end up at
        // top or bottom.
        double from = down ? Math.max(a, top) : Math.min(a, top);
        double to = down ? Math.min(b, bottom) : Math.max(b, bottom);
        // An empty or inverted result means the band lies outside the span, and it is dropped.
        if (down ? to > from : from > to) {
            bands.add(new Band(from, to, kind));
        }
    }

    /**
     * Slices the axis between {@code top} and {@code bottom} (either orientation) by tolerance fit,
     * cutting where the pressure crosses a comfort or tolerance limit and merging neighbouring
     * slices with the same fit.
     */
    private static List<Guard> guards(
            Tolerance tolerance,
            double top,
            double bottom,
            DoubleUnaryOperator pressure,
            DoubleUnaryOperator axisAt) {
        boolean down = bottom > top;
        List<Double> cuts = new ArrayList<>(List.of(top, bottom));
        Tolerance.Range comfort = tolerance.comfort();
        Tolerance.Range limits = tolerance.pressureAtm();
        // Each comfort and tolerance pressure limit becomes a cut where it falls inside the axis.
        for (double p : new double[] {comfort.min(), comfort.max(), limits.min(), limits.max()}) {
            // This also skips a limit of 0, which the land inverse could not map.
            if (p <= 0) {
                continue; // non-positive pressure has no position on the axis
            }
            double v = axisAt.applyAsDouble(p);
            // Only limits strictly inside the span become cuts. Non-finite results from the
            // inverse are dropped.
            if (Double.isFinite(v) && (down ? v > top && v < bottom : v < top && v > bottom)) {
                cuts.add(v);
            }
        }
        // Cuts are sorted to run from top to bottom in the axis direction. Duplicate cuts give
        // empty slices, which are skipped below.
        cuts.sort(down ? Double::compare : (a, b) -> Double.compare(b, a));
        List<Guard> out = new ArrayList<>();
        for (int i = 0; i + 1 < cuts.size(); i++) {
            double from = cuts.get(i);
            double to = cuts.get(i + 1);
            if (from == to) {
                continue;
            }
            // Judge each slice at its midpoint, at the middle of the tolerated temperature range.
            Tolerance.Fit fit = tolerance.fit(pressure.applyAsDouble((from + to) / 2), midTemperature(tolerance));
            // A neighbouring slice with the same fit extends the previous guard. The guards then
            // cover the span with no gaps, and no two adjacent guards share a fit.
            if (!out.isEmpty() && out.getLast().fit() == fit) {
                out.set(out.size() - 1, new Guard(out.getLast().from(), to, fit));
            } else {
                out.add(new Guard(from, to, fit));
            }
        }
        return out;
    }

    /** Middle of the tolerated temperature range. */
    private static double midTemperature(Tolerance tolerance) {
        return (tolerance.temperatureC().min() + tolerance.temperatureC().max()) / 2;
    }

    /** Rounds up to a step of 10, 50 or 100, growing with the value. */
    static double niceUp(double v) {
        // Example: 125 rounds up to 150, and 1210 rounds up to 1300.
        double step = v <= 100 ? 10 : v <= 1000 ? 50 : 100;
        return Math.ceil(v / step) * step;
    }
}
