package com.melnevex.core.client.flight;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The pure rules of the flight readout. {@link #rows} turns one frame's
 * raw flight state into the lines to draw so that speed, gravity,
 * altitude and the planet context can be tested without a client.
 *
 * <p>The result is a list of {@link Row}s, top first, each carrying
 * structured {@link Text}s plus a tone - the rules return <em>what</em>
 * to draw and in <em>which</em> colour, the screen only translates and
 * places it. The controls hints take their key names from {@link Keys}.
 */
public final class FlightReadout {

    private FlightReadout() {
    }

    // Translation keys for every flight HUD line.
    public static final String MULTIPLIER = "hud.melnevex_core.flight.multiplier";
    public static final String OFF = "hud.melnevex_core.flight.off";
    public static final String SPEED = "hud.melnevex_core.flight.metres_per_second";
    public static final String HEIGHT = "hud.melnevex_core.flight.height";
    public static final String GRAVITY = "hud.melnevex_core.flight.gravity";
    public static final String TOP_SPEED = "hud.melnevex_core.flight.top_speed";
    public static final String LANDING = "hud.melnevex_core.flight.landing";
    public static final String GROUND = "hud.melnevex_core.flight.ground";
    public static final String JOIN = "hud.melnevex_core.flight.join";
    public static final String HINT_SPEED = "hud.melnevex_core.flight.hint.speed";
    public static final String HINT_LOOK = "hud.melnevex_core.flight.hint.look";

    /** How one line is drawn. */
    public enum Tone {
        /** Plain light text. */
        PLAIN,
        /** Amber - a hold is active. */
        HELD,
        /** Dim - contextual asides. */
        QUIET,
        /** Orange - a warning. */
        WARN
    }

    /** Which controls hint - if any - to prepend. */
    public enum Hint {
        /** No hint this frame. */
        NONE,
        /** The speed key is down. */
        SPEED_KEY,
        /** Show the look controls, with room for an extra note. */
        LOOK
    }

    /** What the flight is holding to this frame, if anything. */
    public enum Hold {
        NONE, TOP_SPEED, LANDING, GROUND
    }

    /** A structured HUD line: a translation key plus its arguments. */
    public record Text(String key, Object... args) {
    }

    /** One drawn line - its pieces and how it is drawn. */
    public record Row(List<Text> pieces, Tone tone) {
    }

    /** Where the local player is on a planet: the height, and what it is orbiting. */
    public record Planet(double height, @Nullable Text orbit, Tone orbitTone) {
    }

    /** Out in between the worlds: the readout pieces, and any note. */
    public record Space(List<Text> pieces, @Nullable Text note, Tone noteTone) {
        public Space {
            // The pieces are copied, so later changes to the caller's list do not reach the
            // readout.
            pieces = List.copyOf(pieces);
        }

        /** Pieces with no note. */
        public Space(final List<Text> pieces) {
            // With no note, the tone is never used; QUIET only fills the slot.
            this(pieces, null, Tone.QUIET);
        }
    }

    /** One frame's raw flight state. */
    public record State(
            boolean flyingFast, boolean enabled, int multiplier, boolean changing,
            double metresPerSecond, double gravity, @Nullable Planet planet,
            Hold hold, int landingPercent, @Nullable Space space, Hint hint, Keys keys,
            @Nullable Text hintExtra) {

        /** Without controls context. */
        public State(final boolean flyingFast, final boolean enabled, final int multiplier,
                     final boolean changing, final double metresPerSecond, final double gravity,
                     @Nullable final Planet planet, final Hold hold, final int landingPercent,
                     @Nullable final Space space) {
            // These shorter forms build a state with no hint and the default key names, so the
            // rules can be tested without a client.
            this(flyingFast, enabled, multiplier, changing, metresPerSecond, gravity, planet,
                    hold, landingPercent, space, Hint.NONE, Keys.DEFAULT, null);
        }

        /** Without space context either. */
        public State(final boolean flyingFast, final boolean enabled, final int multiplier,
                     final boolean changing, final double metresPerSecond, final double gravity,
                     @Nullable final Planet planet, final Hold hold, final int landingPercent) {
            this(flyingFast, enabled, multiplier, changing, metresPerSecond, gravity, planet,
                    hold, landingPercent, null);
        }
    }

    /**
     * The key bindings the hints name, as they render in the configured
     * layout.
     */
    public record Keys(Object forward, Object jump, Object sneak, Object speed) {

        /**
         * These fixed key names are used only when no live key bindings are given.
         */
        public static final Keys DEFAULT = new Keys("W", "Space", "Shift", "Left Alt");
    }

    /** Builds the lines to draw; empty means hidden. */
    public static List<Row> rows(final State state) {
        final List<Row> rows = new ArrayList<>(4);
        final Row hint = hint(state);
        if (hint != null) {
            rows.add(hint);
        }
        // The hint row, when present, always comes first, above the readout rows.
        rows.addAll(readout(state));
        return rows;
    }

    /** The controls hint line, if any; only shown while flying fast. */
    @Nullable
    static Row hint(final State s) {
        // No controls hint is shown unless flying fast, whatever hint was asked for.
        if (!s.flyingFast()) {
            return null;
        }
        return switch (s.hint()) {
            case NONE -> null;
            case SPEED_KEY -> s.enabled()
                    ? new Row(List.of(new Text(HINT_SPEED)), Tone.QUIET) : null;
            case LOOK -> {
                final Keys k = s.keys();
                final List<Text> pieces = new ArrayList<>(2);
                pieces.add(new Text(HINT_LOOK, k.forward(), k.jump(), k.sneak(), k.speed()));
                if (s.hintExtra() != null) {
                    pieces.add(s.hintExtra());
                }
                yield new Row(List.copyOf(pieces), Tone.QUIET);
            }
        };
    }

    private static List<Row> readout(final State s) {
        // The multiplier shows while it is being changed, or whenever it is not x1.
        final boolean showMultiplier = s.flyingFast() && (s.changing() || s.multiplier() != 1);
        // Space context replaces the planet lines entirely; height, speed, gravity and holds are
        // not shown there.
        if (s.space() != null) {
            return spaceRows(s, showMultiplier);
        }
        // A NaN height means the height is unknown, so only the orbit row can still come from the
        // planet.
        final boolean showHeight = s.planet() != null && !Double.isNaN(s.planet().height());

        final List<Text> main = new ArrayList<>(5);
        if (showMultiplier) {
            main.add(s.enabled()
                    ? new Text(MULTIPLIER, s.multiplier()) : new Text(OFF, s.multiplier()));
        }
        final long speed = roundSpeed(s.metresPerSecond());
        // && binds tighter than ||. Speed shows when an enabled multiplier is visible, or the
        // height is, and only at 1 m/s or more after rounding.
        if ((showMultiplier && s.enabled() || showHeight) && speed >= 1) {
            main.add(new Text(SPEED, grouped(speed)));
        }
        if (showHeight) {
            main.add(new Text(HEIGHT, grouped(Math.round(s.planet().height()))));
        }
        final String g = gravity(s.gravity());
        // Gravity is never shown alone; it is only added to a main line that already has content.
        if (!main.isEmpty() && g != null) {
            main.add(new Text(GRAVITY, g));
        }
        // A hold only shows while flying fast with the speed enabled.
        final boolean held = s.flyingFast() && s.enabled() && s.hold() != Hold.NONE;
        // The top-speed marker needs the multiplier visible, so it never appears by itself.
        if (showMultiplier && held && s.hold() == Hold.TOP_SPEED) {
            main.add(new Text(TOP_SPEED));
        }

        // Rows are ordered top first: orbit, then landing or ground, then the main line at the
        // bottom.
        final List<Row> rows = new ArrayList<>(3);
        if (s.planet() != null && s.planet().orbit() != null) {
            rows.add(new Row(List.of(s.planet().orbit()), s.planet().orbitTone()));
        }
        if (held && s.hold() == Hold.LANDING) {
            rows.add(new Row(List.of(new Text(LANDING,
                    Math.clamp(s.landingPercent(), 0, 99))), Tone.QUIET));
        }
        if (held && s.hold() == Hold.GROUND) {
            rows.add(new Row(List.of(new Text(GROUND)), Tone.QUIET));
        }
        if (!main.isEmpty()) {
            rows.add(new Row(List.copyOf(main),
                    showMultiplier && held ? Tone.HELD : Tone.PLAIN));
        }
        return rows;
    }

    /**
     * The rows out in between the worlds: the note, if any, above a main
     * line of the multiplier and the space pieces.
     */
    private static List<Row> spaceRows(final State s, final boolean showMultiplier) {
        final List<Text> main = new ArrayList<>(1 + s.space().pieces().size());
        if (showMultiplier) {
            main.add(s.enabled()
                    ? new Text(MULTIPLIER, s.multiplier()) : new Text(OFF, s.multiplier()));
        }
        main.addAll(s.space().pieces());
        final List<Row> rows = new ArrayList<>(2);
        if (s.space().note() != null) {
            rows.add(new Row(List.of(s.space().note()), s.space().noteTone()));
        }
        if (!main.isEmpty()) {
            // With no multiplier and no pieces, only the note row can remain.
            rows.add(new Row(List.copyOf(main), Tone.PLAIN));
        }
        return rows;
    }

    /** Whole numbers below 100 m/s, nearest ten from there up. */
    static long roundSpeed(final double metresPerSecond) {
        // For example, 97.4 gives 97, 104.9 gives 100 and 105 gives 110, because Math.round rounds
        // 10.5 up.
        return metresPerSecond < 100.0
                ? Math.round(metresPerSecond) : Math.round(metresPerSecond / 10.0) * 10L;
    }

    /**
     * The gravity relative to normal, to two places; null when it is not
     * finite or shows as normal.
     */
    @Nullable
    static String gravity(final double g) {
        if (!Double.isFinite(g)) {
            return null;
        }
        // Locale.ROOT keeps a dot decimal point in every locale, so the equality check below
        // holds.
        final String shown = String.format(Locale.ROOT, "%.2f", g);
        // Anything that rounds to 1.00, such as 0.996 or 1.004, counts as normal and is hidden.
        return shown.equals("1.00") ? null : shown;
    }

    /** Formats the number with comma thousands separators. */
    static String grouped(final long value) {
        // For example, 1234567 gives "1,234,567", with commas whatever the locale.
        return String.format(Locale.ROOT, "%,d", value);
    }
}
