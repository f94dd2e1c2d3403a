package com.melnevex.portals.client.space.free.fly;

import com.melnevex.core.client.flight.FlightReadout;
import com.melnevex.core.time.DayClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The interplanetary navigation line — {@code Venus   142,300 km   5.31 km/s   lands 02:17}.
 * Pure formatting, no Minecraft.
 */
public final class SpaceReadout {

    public static final String BODY = "hud.melnevex_portals.space.fly.body";
    public static final String METRES = "hud.melnevex_portals.space.fly.metres";
    public static final String KILOMETRES = "hud.melnevex_portals.space.fly.kilometres";
    public static final String MEGAMETRES = "hud.melnevex_portals.space.fly.megametres";
    public static final String METRES_PER_SECOND = "hud.melnevex_portals.space.fly.metres_per_second";
    public static final String KILOMETRES_PER_SECOND = "hud.melnevex_portals.space.fly.kilometres_per_second";
    public static final String ARRIVE = "hud.melnevex_portals.space.fly.arrive";
    public static final String COURSE = "hud.melnevex_portals.space.fly.course";
    public static final String LANDS = "hud.melnevex_portals.space.fly.lands";
    public static final String NO_LANDING = "hud.melnevex_portals.space.fly.no_landing";
    public static final String NO_LANDING_NOTE = "hud.melnevex_portals.space.fly.no_landing.note";
    public static final String BLACK_HOLE = "hud.melnevex_portals.space.fly.black_hole";
    public static final String HORIZON_METRES = "hud.melnevex_portals.space.fly.black_hole.horizon_metres";
    public static final String HORIZON_KILOMETRES = "hud.melnevex_portals.space.fly.black_hole.horizon_kilometres";
    public static final String HORIZON_MEGAMETRES = "hud.melnevex_portals.space.fly.black_hole.horizon_megametres";
    public static final String INWARD_PULL = "hud.melnevex_portals.space.fly.black_hole.pull";
    public static final String BLACK_HOLE_WARNING = "hud.melnevex_portals.space.fly.black_hole.warning";
    public static final String BLACK_HOLE_TIDAL = "hud.melnevex_portals.space.fly.black_hole.tidal";
    public static final String BLACK_HOLE_HORIZON = "hud.melnevex_portals.space.fly.black_hole.horizon";

    /** Below this the vessel is, as far as the display cares, not moving. */
    static final double STILL = 1.0;

    /**
     * Whether the destination can be landed on, and what to say about it.
     *
     * @param landable whether the destination can be landed on
     * @param entryGap metres to the landing entry, or {@link Double#NaN} when unknown — the timing
     *                 then uses the plain gap
     * @param warn     whether to show the no-landing note naming the body
     */
    public record Landing(boolean landable, double entryGap, boolean warn) {
        /**
         * NaN entry gap means timing falls back to the plain gap; landable with no warning.
         */
        public static final Landing UNKNOWN = new Landing(true, Double.NaN, false);
    }

    private SpaceReadout() {}

    /**
     * The danger line for a black hole: its name, the distance to the horizon and the inward pull.
     *
     * <p>The note escalates with the distance: a warning outside the tidal radius, {@code tidal}
     * inside it, {@code horizon} at or inside the horizon.
     */
    public static FlightReadout.Space blackHole(BlackHoleAtmosphere.Danger danger) {
        // Distance is measured from the horizon and floored at 0 once inside it.
        double gap = Math.max(0.0, danger.distanceMetres() - danger.profile().horizonMetres());
        FlightReadout.Text distance = distance(gap);
        // The horizon label follows the unit chosen by distance, so the number and its unit key
        // always agree.
        String horizonUnit = switch (distance.key()) {
            case METRES -> HORIZON_METRES;
            case KILOMETRES -> HORIZON_KILOMETRES;
            default -> HORIZON_MEGAMETRES;
        };
        List<FlightReadout.Text> pieces = List.of(
                new FlightReadout.Text(BLACK_HOLE, danger.name()),
                new FlightReadout.Text(horizonUnit, distance.args()),
                new FlightReadout.Text(INWARD_PULL, figures(danger.inwardPullMS2())));
        // Checked from the innermost radius out, so the horizon note wins over tidal when both
        // hold.
        String note = danger.distanceMetres() <= danger.profile().horizonMetres() ? BLACK_HOLE_HORIZON
                : danger.distanceMetres() <= danger.profile().tidalMetres() ? BLACK_HOLE_TIDAL : BLACK_HOLE_WARNING;
        return new FlightReadout.Space(pieces, new FlightReadout.Text(note), FlightReadout.Tone.WARN);
    }

    /** The line for flying near a body, with landing unknown. */
    public static FlightReadout.Space line(String body, double gap, double speed, double closing) {
        return line(body, gap, speed, closing, Landing.UNKNOWN);
    }

    /**
     * @param gap   metres to the body
     * @param speed metres/s, shown only when at least {@link #STILL}
     */
    public static FlightReadout.Space line(String body, double gap, double speed, double closing, Landing landing) {
        List<FlightReadout.Text> pieces = new ArrayList<>(4);
        pieces.add(new FlightReadout.Text(BODY, body));
        pieces.add(distance(gap));
        if (speed >= STILL) {
            pieces.add(speed(speed));
        }
        return finish(body, pieces, gap, closing, landing);
    }

    private static FlightReadout.Space finish(
            String body, List<FlightReadout.Text> pieces, double gap, double closing, Landing landing) {
        // An unlandable destination never shows an arrival time, only the no-landing piece.
        if (!landing.landable()) {
            pieces.add(new FlightReadout.Text(NO_LANDING));
            // The note naming the body is shown only when asked for.
            FlightReadout.Text note = landing.warn() ? new FlightReadout.Text(NO_LANDING_NOTE, body) : null;
            return new FlightReadout.Space(pieces, note, FlightReadout.Tone.WARN);
        }
        // With a known entry gap the time is to the landing entry; otherwise to the body.
        FlightReadout.Text arrive = Double.isNaN(landing.entryGap())
                ? arrive(gap, closing)
                : lands(landing.entryGap(), closing);
        if (arrive != null) {
            pieces.add(arrive);
        }
        return new FlightReadout.Space(pieces);
    }

    /** The line for flying toward a body on a course, with landing unknown. */
    public static FlightReadout.Space course(String body, double gap, double closing) {
        return course(body, gap, closing, Landing.UNKNOWN);
    }

    public static FlightReadout.Space course(String body, double gap, double closing, Landing landing) {
        List<FlightReadout.Text> pieces = new ArrayList<>(4);
        pieces.add(new FlightReadout.Text(COURSE, body));
        pieces.add(distance(gap));
        if (closing >= STILL) {
            pieces.add(speed(closing));
        }
        return finish(body, pieces, gap, closing, landing);
    }

    /**
     * Metres below 1 km, kilometres below 1 Mm, megametres beyond — three figures either way, so the
     * line does not re-size itself every frame while the number ticks over.
     */
    public static FlightReadout.Text distance(double metres) {
        double m = Math.max(0.0, metres);
        if (m < 1000.0) {
            return new FlightReadout.Text(METRES, grouped(Math.round(m)));
        }
        // Switches at 999.5 km rather than 1000 km so rounding never shows "1,000 km"; 999,499 m
        // shows 999 km, 999,500 m shows 1.00 Mm.
        if (m < 999_500.0) {
            return new FlightReadout.Text(KILOMETRES, figures(m / 1000.0));
        }
        return new FlightReadout.Text(MEGAMETRES, figures(m / 1_000_000.0));
    }

    /** Metres per second below 1 km/s, kilometres per second beyond. */
    static FlightReadout.Text speed(double metresPerSecond) {
        double v = Math.max(0.0, metresPerSecond);
        if (v < 100.0) {
            return new FlightReadout.Text(METRES_PER_SECOND, grouped(Math.round(v)));
        }
        // Likewise 995 m/s switches to km/s so rounding to tens never shows "1,000 m/s".
        if (v < 995.0) {
            // Held to ten metres a second, so the last digit does not change every tick.
            return new FlightReadout.Text(METRES_PER_SECOND, grouped(Math.round(v / 10.0) * 10));
        }
        return new FlightReadout.Text(KILOMETRES_PER_SECOND, figures(v / 1000.0));
    }

    static FlightReadout.@Nullable Text arrive(double gap, double closing) {
        // Negated comparisons also reject NaN closing or gap. Example: gap 1,000 m at 5 m/s gives
        // 200 seconds.
        if (!(closing >= STILL) || !(gap > 0.0)) {
            return null;
        }
        return new FlightReadout.Text(ARRIVE, DayClock.mmss(Math.round(gap / closing)));
    }

    /**
     * The time until the landing entry is reached; null when the vessel is not closing.
     */
    static FlightReadout.@Nullable Text lands(double entryGap, double closing) {
        if (!(closing >= STILL)) {
            return null;
        }
        // An entry gap already passed counts as zero, so the time shows 00:00 while still closing.
        return new FlightReadout.Text(LANDS, DayClock.mmss(Math.round(Math.max(0.0, entryGap) / closing)));
    }

    /** To three figures: {@code 9.99}, {@code 10.0}, {@code 142,000}. */
    static String figures(double value) {
        // Thresholds sit half a unit below the next width: 9.995 would round to "10.00", so it is
        // shown as "10.0" instead.
        if (value < 9.995) {
            return String.format(Locale.ROOT, "%.2f", value);
        }
        if (value < 99.95) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        return grouped(Math.round(value));
    }

    /**
     * Fixed {@code ROOT}: a locale ships its own digits and separators.
     */
    static String grouped(long value) {
        // Grouping with a comma, as in 142,300.
        return String.format(Locale.ROOT, "%,d", value);
    }
}
