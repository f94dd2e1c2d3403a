/*
 * Works out, from one environment Reading, what a HUD corner should show and how. It decides
 * whether the corner appears at all, how the current pressure fits a body's tolerance, which
 * bodily condition is the most urgent alert, and which lamp, canary or ascent signal to raise. It
 * also builds the depth or altitude plaque as a Layout. That Layout holds zone bands, boundary
 * marks and guard strips of tolerance fit. Every member is static, so nothing is shared between
 * calls.
 */
package com.melnevex.environment.plumb;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.environment.BadAir;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Tolerance;
import com.melnevex.environment.Instrument;
import com.melnevex.environment.body.BodyKinds;
import com.melnevex.environment.body.BodyProvider;
import com.melnevex.environment.body.Physiology;
import com.melnevex.environment.dive.GasMix;
import com.melnevex.environment.hazard.canary.Canary;
import com.melnevex.environment.hazard.lamp.Flame;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class Plumb {
    /**
     * Pressure counts as notable once it is at least 0.1 atm away from 1 atm, so 0.9 and 1.1 both
     * qualify while 0.95 does not.
     */
    public static final double NOTABLE_PRESSURE = 0.1;
    /**
     * Both comparisons are strict, so exactly 0 °C or 32 °C still counts as normal.
     */
    public static final double NORMAL_MIN_C = 0.0, NORMAL_MAX_C = 32.0;
    public static final double SHOW_DEPTH_M = 10.0;

    public enum Mode {WATER, LAND}

    public enum Kind {
        SUNLIT, TWILIGHT, MIDNIGHT,
        LOWLAND, MONTANE, ALPINE, BELOW_SEA
    }

    /**
     * Ends are in axis units and follow the axis direction: under water the value grows downward
     * (from < to), while on land altitude falls downward (from > to).
     */
    public record Band(double from, double to, Kind kind) {
    }

    /**
     * One strip of the axis over which the fit stays the same; neighbouring strips always differ
     * in fit because equal ones are merged.
     */
    public record Guard(double from, double to, Tolerance.Fit fit) {
    }

    /**
     * top and bottom are the ends of the axis, and you is the reader's depth or altitude. surface
     * holds the ground altitude on land and is NaN under water; floor and hull are depths that are
     * NaN on land or when they lie past the axis.
     */
    public record Layout(
            Mode mode, double top, double bottom, List<Band> bands, List<Double> marks,
            double you, double surface, double floor, List<Guard> guards, double hull
    ) {
        // Axis value -> a 0..1 fraction down the glass: square root of depth under water,
        // linear in altitude on land.
        public double fraction(double depth) {
            // Water example: bottom 40 and depth 10 give sqrt(0.25) = 0.5, so the shallow metres
            // get more room. Land example: top 600, bottom -300 and altitude 150 give 450/900 =
            // 0.5.
            double f = mode == Mode.WATER
                    ? Math.sqrt(Math.clamp(depth, 0, bottom) / bottom)
                    : (top - depth) / (top - bottom);
            // Land values outside top..bottom would otherwise fall off the glass.
            return Math.clamp(f, 0, 1);
        }
    }

    public static boolean pressureNotable(Reading r) {
        return Math.abs(r.pressureAtm() - 1) >= NOTABLE_PRESSURE;
    }

    public static boolean temperatureNotable(Reading r) {
        return r.temperatureC() < NORMAL_MIN_C || r.temperatureC() > NORMAL_MAX_C;
    }

    public static Tolerance.Fit fit(Reading r, Tolerance tolerance) {
        return fit(tolerance, r.pressureAtm(), r.temperatureC());
    }

    private static Tolerance.Fit fit(Tolerance tolerance, double pressureAtm, double temperatureC) {
        // At or past the hull-only pressure the answer is OUTSIDE whatever the tolerance says.
        return pressureAtm >= Physiology.HULL_ONLY_ATM
                ? Tolerance.Fit.OUTSIDE : tolerance.fit(pressureAtm, temperatureC);
    }

    // Pressure tolerance while breathing the given gas: the lower limits scale with its oxygen share,
    // the upper ones are capped by oxygen, narcosis, HPNS and the hull limit
    public static Tolerance gasTolerance(Tolerance base, GasMix gas) {
        // Oxygen is floored so that a gas with no oxygen does not divide by zero. With 10% oxygen
        // the scale is 2.095, so the lower limits roughly double.
        double o2 = Math.max(1e-3, gas.oxygen());
        double scale = 0.2095 / o2;

        var w = gas.seaWindow();
        // Comfort ends at the sea pressure for the gas window's deepest point, but never above the
        // HPNS onset.
        double comfortMax = Math.min(Physics.seaPressureAtm(w.maxM()), Physiology.HPNS_ONSET_ATM);
        // The narcosis depth is turned into pressure at 10.06 m per atm plus one surface
        // atmosphere, then divided by the non-helium share; half helium doubles it.
        double narcoticAtm = (Physiology.NARCOSIS_END_M[2] / 10.06 + 1) / Math.max(1e-6, 1 - gas.helium());
        // 1.6 / o2 is where oxygen's partial pressure reaches 1.6 atm, about 7.6 atm for 21%
        // oxygen. The lowest of the four caps becomes the survival ceiling.
        double surviveMax = Math.min(Math.min(1.6 / o2, narcoticAtm), Math.min(Physiology.HPNS_SEVERE_ATM, Physiology.HULL_ONLY_ATM));

        double comfortMin = base.comfort().min() * scale;
        double surviveMin = base.pressureAtm().min() * scale;
        // Keeps comfort inside survival and stops the comfort range from inverting.
        comfortMax = Math.max(comfortMin, Math.min(comfortMax, surviveMax));

        // Breathing and temperature limits come straight from base; only the pressure ranges
        // change.
        return new Tolerance(
                base.breathes(),
                new Tolerance.Range(surviveMin, Math.max(surviveMin, surviveMax)),
                Optional.of(new Tolerance.Range(comfortMin, comfortMax)),
                base.temperatureC()
        );
    }

    // Depth at which the pressure reaches the hull-only limit, measured from this medium's surface
    // pressure; negative if the surface is already past it
    public static double hullOnlyDepthM(Reading r) {
        // Metres of water per atmosphere: 10.06 in salt water, 10.33 in fresh.
        double perAtm = r.salt() ? 10.06 : 10.33;
        // Under water the surface pressure is worked back from depth: 3 atm at 20 m in salt gives
        // 3 - 1.988 = 1.012 atm.
        double surface = r.underwater() ? r.pressureAtm() - r.depthM() / perAtm : r.pressureAtm();
        // The surface is floored at 0.01 atm, then the pressure gap to the hull limit is turned
        // into metres.
        return (Physiology.HULL_ONLY_ATM - Math.max(0.01, surface)) * perAtm;
    }

    // Always shown with an instrument held, an uneasy fit, a notable temperature or a sulfide smell;
    // otherwise only at depth under water, or at notable pressure on land.
    public static boolean visible(Reading r, Tolerance.Fit fit, Set<Instrument> held) {
        // Only a reading with no instrument, an easy fit, a mild temperature and no smell reaches
        // the depth or pressure test.
        if (held.isEmpty()
                && fit == Tolerance.Fit.AT_EASE
                && !temperatureNotable(r)
                && !smellsSulfide(r)) {
            return r.underwater() ? r.depthM() >= SHOW_DEPTH_M : pressureNotable(r);
        }
        return true;
    }

    // An alert with a raised alarm shows the corner regardless of fit or instruments
    public static boolean visible(Reading r, Tolerance.Fit fit, Set<Instrument> held, @Nullable Alert alert) {
        // A null alert falls through to the plain visibility rules.
        return (alert != null && alert.alarm() > 0) || visible(r, fit, held);
    }

    // The worst visible bane from the body provider: by alarm level, then registry position,
    // then stage, then severity.
    public record Alert(Identifier kind, int stage, float severity, int alarm, String cue) {
        public String nameKey() {
            return BodyKinds.shortKey(kind);
        }

        public String cueKey() {
            return "cue.melnevex_environment." + cue;
        }
    }

    /**
     * Returns null when no condition passes every filter below.
     */
    public static @Nullable Alert alert(List<Condition> conditions) {
        Alert worst = null;
        int worstRank = Integer.MAX_VALUE;
        for (Condition c : conditions) {
            if (c.hidden()) {
                continue;
            }
            if (c.polarity() != Polarity.BANE) {
                continue;
            }
            // Only conditions from the body provider count; an empty provider is skipped too.
            if (!c.provider().equals(Optional.of(BodyProvider.ID))) {
                continue;
            }
            int alarm = BodyKinds.alarm(c.kind(), c.stage());
            if (alarm <= 0) {
                continue;
            }
            // lower rank is worse: level first, then the condition's own registry position, then its stage
            int order = BodyKinds.BANES.indexOf(c.kind());
            // Alarm 2, registry index 3 and stage 2 give 0 + 30 - 2 = 28, while alarm 1 at index 0
            // gives 1000 or less. Kinds missing from the registry take slot 99, after the listed
            // ones, and the stage is capped at 9 so it stays inside its slot.
            int rank = (2 - alarm) * 1000 + (order < 0 ? 99 : order) * 10 - Math.min(9, c.stage());
            // Equal ranks go to the higher severity; on a further tie the earlier condition in the
            // list is kept.
            if (worst == null || rank < worstRank || rank == worstRank && c.severity() > worst.severity()) {
                worst = new Alert(c.kind(), c.stage(), c.severity(), alarm,
                        c.data().getStringOr("cue", "none"));
                worstRank = rank;
            }
        }
        return worst;
    }

    public static boolean showPressure(Reading r, Set<Instrument> held) {
        // The depth gauge only reveals pressure while under water.
        return pressureNotable(r) || held.contains(Instrument.BAROMETER) || (r.underwater() && held.contains(Instrument.DEPTH_GAUGE));
    }

    public static boolean showTemperature(Reading r, Set<Instrument> held) {
        return temperatureNotable(r) || held.contains(Instrument.THERMOMETER);
    }

    public static boolean showForecast(Set<Instrument> held) {
        return held.contains(Instrument.BAROMETER);
    }

    public static boolean showWind(Set<Instrument> held) {
        return held.contains(Instrument.WIND_VANE);
    }

    // --- the kit, by what it signals -------------------------------------------------------
    public enum LampLine {METHANE, NO_CAP, OXYGEN, UNDER_WATER}

    /**
     * capMm is set only for a CAP flame. share is the methane or oxygen fraction the line refers
     * to, and alarm runs from 0 to 2.
     */
    public record Lamp(Flame flame, double capMm, LampLine line, double share, int alarm) {
    }

    public static Lamp lamp(Reading r) {
        if (r.underwater()) {
            // Under water the lamp is out at full alarm and the gas is never read.
            return new Lamp(Flame.OUT, 0, LampLine.UNDER_WATER, 0, 2);
        }
        com.melnevex.core.environment.GasMix air = r.gas();
        Flame flame = Flame.of(air);
        return switch (flame) {
            case STEADY -> new Lamp(flame, 0, LampLine.NO_CAP, 0, 0);
            case CAP -> {
                double mm = Flame.capMm(air.methane());
                // A cap at or above LAMP_WITHDRAW_MM raises the alarm from 1 to 2.
                yield new Lamp(flame, mm, LampLine.METHANE, air.methane(), mm >= LAMP_WITHDRAW_MM ? 2 : 1);
            }
            case FLARE -> new Lamp(flame, 0, LampLine.METHANE, air.methane(), 2);
            case DIM -> new Lamp(flame, 0, LampLine.OXYGEN, air.oxygen(), 1);
            // An extinguished flame is blamed on methane above a 0.15 share, and on oxygen
            // otherwise.
            case OUT -> air.methane() > 0.15
                    ? new Lamp(flame, 0, LampLine.METHANE, air.methane(), 2)
                    : new Lamp(flame, 0, LampLine.OXYGEN, air.oxygen(), 2);
        };
    }

    /**
     * Puts canary moods on the same 0..2 alarm scale as the lamp and the alert.
     */
    public static int canaryAlarm(Canary.Mood mood) {
        return switch (mood) {
            case SINGING -> 0;
            case QUIET -> 1;
            case SWAYING, FAINTED -> 2;
        };
    }

    public static double sulfidePpm(Reading r) {
        // Sulfide is only reported in air; every other medium gives 0 ppm.
        return r.medium() == Reading.Medium.AIR ? BadAir.ppmAtOneAtm(r.gas().hydrogenSulfide(), r.pressureAtm()) : 0;
    }

    public static boolean smellsSulfide(Reading r) {
        return BadAir.smellsOfSulfide(sulfidePpm(r));
    }

    public static boolean showLamp(Set<Instrument> held) {
        return held.contains(Instrument.DAVY_LAMP);
    }

    public static boolean showCanary(Set<Instrument> held) {
        return held.contains(Instrument.CANARY_CAGE);
    }

    public static boolean showDive(Set<Instrument> held) {
        return held.contains(Instrument.DIVE_COMPUTER);
    }

    public static int ascentAlarm(double mps) {
        // Speeds are compared strictly, so exactly 3 m/s gives 0 and exactly 6 m/s gives 1.
        return mps > 6.0 ? 2 : mps > 3.0 ? 1 : 0;
    }

    // The gas's depth window, from this medium's surface pressure and metres per atmosphere
    public static GasMix.Window gasWindow(Reading r, GasMix gas) {
        double perAtm = r.salt() ? 10.06 : 10.33;
        // Uses the same surface back-calculation and 0.01 atm floor as hullOnlyDepthM.
        double surface = r.underwater() ? r.pressureAtm() - r.depthM() / perAtm : r.pressureAtm();
        return gas.window(Math.max(0.01, surface), perAtm);
    }

    // --- the depth plaque -----------------------------------------------------------------
    public static Mode mode(Reading r) {
        return r.underwater() ? Mode.WATER : Mode.LAND;
    }

    public static final double LOWLAND_TOP_M = 300.0, MONTANE_TOP_M = 700.0;
    public static final double LAMP_WITHDRAW_MM = 25.0;
    public static final int HEAD = 16, CLEAR_TOP = 66;

    // [top, bottom] span of the depth line in GUI pixels, kept below CLEAR_TOP and scaled with the GUI height.
    public static int[] lineSpan(int guiHeight) {
        // With a GUI height of 480 this gives top 125 and bottom 275. With 200 it gives top 84 and
        // bottom 134, so the line always keeps at least 48 pixels.
        int top = Math.max(CLEAR_TOP + 18, Math.round(guiHeight * 0.26f));
        int bottom = Math.max(top + 48, Math.min(guiHeight - 66, top + 150));
        return new int[]{top, bottom};
    }

    public static Layout layout(Reading r, Tolerance tolerance) {
        return r.underwater() ? water(r, tolerance) : land(r, tolerance);
    }

    private static Layout water(Reading r, Tolerance tolerance) {
        double depth = r.depthM();
        double floor = depth + Math.max(0, r.floorM());
        // The span is at least 40 m and reaches both the seabed and 25% below the diver. For
        // example, depth 100 with the floor 20 m below gives max(120, 125) = 125, rounded up to
        // 150.
        double span = niceUp(Math.max(40, Math.max(floor, depth * 1.25)));
        List<Band> bands = new ArrayList<>();
        // Bands are clipped to 0..span, and a band starting past the span is dropped.
        addBand(bands, 0, 200, Kind.SUNLIT, 0, span);
        addBand(bands, 200, 1000, Kind.TWILIGHT, 0, span);
        addBand(bands, 1000, Double.POSITIVE_INFINITY, Kind.MIDNIGHT, 0, span);
        List<Double> marks = new ArrayList<>();
        for (double m : new double[]{200, 1000})
            if (m < span) marks.add(m);
        double perAtm = r.salt() ? 10.06 : 10.33;
        // Pressure is treated as linear in depth from this surface pressure; the two lambdas are
        // exact inverses of each other.
        double surfaceAtm = r.pressureAtm() - depth / perAtm;
        List<Guard> guards = guards(tolerance, 0, span,
                d -> surfaceAtm + d / perAtm, p -> (p - surfaceAtm) * perAtm);
        double hull = hullOnlyDepthM(r);
        // The floor and hull lines are shown only when they fall on the axis.
        return new Layout(Mode.WATER, 0, span, bands, marks,
                depth, Double.NaN, floor <= span ? floor : Double.NaN, guards,
                hull > 0 && hull < span ? hull : Double.NaN);
    }

    private static Layout land(Reading r, Tolerance tolerance) {
        double alt = r.altitudeM();
        // A ground line is drawn only when coverM is at least 1.
        double ground = r.coverM() >= 1 ? alt + r.coverM() : Double.NaN;
        double lo = Math.min(0, alt), hi = Math.max(0, Double.isNaN(ground) ? alt : Math.max(alt, ground));
        double pad = Math.max(150, (hi - lo) * 0.2);
        // Altitude 150 with no ground gives lo 0, hi 150 and pad 150, so the axis runs from 300
        // down to -200, rounded out to whole hundreds.
        double bottom = Math.floor((lo - pad) / 100) * 100, top = Math.ceil((hi + pad) / 100) * 100;
        List<Band> bands = new ArrayList<>();
        addBand(bands, Double.POSITIVE_INFINITY, MONTANE_TOP_M, Kind.ALPINE, top, bottom);
        addBand(bands, MONTANE_TOP_M, LOWLAND_TOP_M, Kind.MONTANE, top, bottom);
        addBand(bands, LOWLAND_TOP_M, 0, Kind.LOWLAND, top, bottom);
        addBand(bands, 0, Double.NEGATIVE_INFINITY, Kind.BELOW_SEA, top, bottom);
        List<Double> marks = new ArrayList<>();
        for (double m : new double[]{MONTANE_TOP_M, LOWLAND_TOP_M, 0})
            if (m < top && m > bottom) marks.add(m);
        // Ratio of the actual pressure to the standard pressure at this altitude; it scales the
        // standard curve so the guards follow today's weather.
        double weather = r.pressureAtm() / Physics.airPressureAtm(alt);
        List<Guard> guards = guards(tolerance, top, bottom,
                a -> weather * Physics.airPressureAtm(a), p -> Physics.altitudeForPressureM(p / weather));
        return new Layout(Mode.LAND, top, bottom, bands, marks,
                alt, ground, Double.NaN, guards, Double.NaN);
    }

    private static void addBand(List<Band> bands, double a, double b, Kind kind, double top, double bottom) {
        // The axis grows downward when bottom > top (water) and upward otherwise (land). A band is
        // clipped to the axis and kept only if some width remains.
        boolean down = bottom > top;
        double from = down ? Math.max(a, top) : Math.min(a, top);
        double to = down ? Math.min(b, bottom) : Math.max(b, bottom);
        if (down ? to > from : from > to) bands.add(new Band(from, to, kind));
    }

    // Splits the axis at the tolerance's pressure limits and merges neighbouring strips that share a fit.
    private static List<Guard> guards(
            Tolerance tolerance, double top, double bottom,
            DoubleUnaryOperator pressure, DoubleUnaryOperator axisAt
    ) {
        boolean down = bottom > top;
        List<Double> cuts = new ArrayList<>(List.of(top, bottom));
        Tolerance.Range comfort = tolerance.comfort(), limits = tolerance.pressureAtm();
        double[] ps = {comfort.min(), comfort.max(), limits.min(), limits.max(), Physiology.HULL_ONLY_ATM};
        for (double p : ps) {
            // Non-positive limits are skipped because they have no place on the axis.
            if (p <= 0) continue;
            double v = axisAt.applyAsDouble(p);
            // Only finite cuts strictly inside the axis are added; the two ends are already
            // present.
            if (Double.isFinite(v) && (down ? v > top && v < bottom : v < top && v > bottom)) cuts.add(v);
        }
        // Sorted in the axis direction, so each strip runs from one cut to the next.
        cuts.sort(down ? Double::compare : (a, b) -> Double.compare(b, a));

        List<Guard> out = new ArrayList<>();
        for (int i = 0; i + 1 < cuts.size(); i++) {
            double from = cuts.get(i), to = cuts.get(i + 1);
            // Duplicate cuts would make zero-width strips.
            if (from == to) continue;
            // Each strip is judged at its midpoint pressure. Temperature is fixed at the middle of
            // the tolerance so that only pressure decides the fit.
            Tolerance.Fit fit = fit(tolerance, pressure.applyAsDouble((from + to) / 2), midTemperature(tolerance));
            if (!out.isEmpty() && out.getLast().fit() == fit)
                out.set(out.size() - 1, new Guard(out.getLast().from(), to, fit));
            else out.add(new Guard(from, to, fit));
        }
        return out;
    }

    private static double midTemperature(Tolerance tolerance) {
        return (tolerance.temperatureC().min() + tolerance.temperatureC().max()) / 2;
    }

    static double niceUp(double v) {
        // Rounds up to a tidy step: 40 stays 40, 125 becomes 150, and 1234 becomes 1300.
        double step = v <= 100 ? 10 : v <= 1000 ? 50 : 100;
        return Math.ceil(v / step) * step;
    }

    private Plumb() {
    }
}
