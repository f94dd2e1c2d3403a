package com.melnevex.core.client.ui.window;

import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The persisted placement of one screen type: where its window sits, at what scale, or that it is
 * maximized. Plain data plus its text form, no engine access; {@link ScreenWindowConfig} stores
 * these.
 *
 * <p>A restore layout is normalized by construction: it is never a zone and never carries a
 * restore layout of its own.
 *
 * <p>Text form: {@code PLACE;fx;fy;scale}, optionally {@code |} plus the same four fields for the
 * restore layout. Numbers are fixed three decimals, infinite or NaN values are rejected, and scale
 * is clamped by {@link WindowMath#clampScale} — config is user input and never trusted past the
 * parser.
 */
public record WindowLayout(
        WindowMath.Place place, double fx, double fy, double scale,
        @Nullable WindowLayout normal) {

    public static final WindowLayout DEFAULT = new WindowLayout(
            WindowMath.Place.CENTER, 0.5, 0.5, 1.0, null);

    /** Compact constructor: clamps the numbers and enforces the normalization invariants. */
    public WindowLayout {
        // NaN would pass Math.clamp's range check unclamped, so it is replaced by the centre value
        // explicitly.
        fx = Double.isNaN(fx) ? 0.5 : Math.clamp(fx, 0.0, 1.0);
        fy = Double.isNaN(fy) ? 0.5 : Math.clamp(fy, 0.0, 1.0);
        scale = WindowMath.clampScale(scale);
        // This keeps the documented rule for every construction path, including records built by
        // parse() with an arbitrary second half.
        if (normal != null && (normal.place.zone() || normal.normal != null)) {
            // A zone restore layout is dropped, a nested one stripped.
            normal = normal.place.zone() ? null : normal.withoutNormal();
        }
    }

    /** Default layouts are not stored. */
    public boolean isDefault() {
        // Position is ignored: a centred window at 1x is the default whatever fx and fy hold.
        return place == WindowMath.Place.CENTER && scale == 1.0;
    }

    public boolean maximized() {
        return place == WindowMath.Place.MAXIMIZED;
    }

    private WindowLayout withoutNormal() {
        return normal == null ? this : new WindowLayout(place, fx, fy, scale, null);
    }

    /** From a zone, the stored restore layout (or the default); otherwise this layout. */
    public WindowLayout restored() {
        if (!place.zone()) return this;
        return normal != null ? normal : DEFAULT;
    }

    /** Moves to {@code zone}. A zone target is centered and remembers the layout to restore to
     *  (this one, or the one already remembered when snapping from zone to zone) with its scale;
     *  any other target keeps position and scale and drops the restore layout. */
    public WindowLayout snapped(WindowMath.Place zone) {
        if (!zone.zone()) return new WindowLayout(zone, fx, fy, scale, null);
        // Snapping zone to zone keeps the already remembered restore layout instead of saving the
        // zone itself, which the constructor would drop.
        WindowLayout keep = place.zone() ? normal : withoutNormal();
        // The zone takes the restore layout's scale, or 1x when there is none.
        return new WindowLayout(zone, 0.5, 0.5, keep != null ? keep.scale : 1.0, keep);
    }

    private static String num(double v) {
        return String.format(Locale.ROOT, "%.3f", v);
    }

    private String one() {
        return place.name() + ";" + num(fx) + ";" + num(fy) + ";" + num(scale);
    }

    /** The text form, exactly as stored. */
    public String format() {
        return normal == null ? one() : one() + "|" + normal.one();
    }

    private static @Nullable WindowLayout parseOne(String text) {
        String[] parts = text.trim().split(";");
        if (parts.length != 4) return null;
        try {
            WindowMath.Place place = WindowMath.Place.valueOf(parts[0].trim().toUpperCase(Locale.ROOT));
            double fx = Double.parseDouble(parts[1].trim());
            double fy = Double.parseDouble(parts[2].trim());
            double s = Double.parseDouble(parts[3].trim());
            // Double.parseDouble accepts "NaN" and "Infinity", so non-finite values are rejected
            // here explicitly.
            if (!Double.isFinite(fx) || !Double.isFinite(fy) || !Double.isFinite(s)) return null;
            return new WindowLayout(place, fx, fy, s, null); // normal is parsed and attached by parse()
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Parses a stored value; {@code null} on anything malformed (the caller drops the line). */
    public static @Nullable WindowLayout parse(@Nullable String text) {
        if (text == null || text.isBlank()) return null;
        int bar = text.indexOf('|');
        WindowLayout main = parseOne(bar < 0 ? text : text.substring(0, bar));
        if (main == null || bar < 0) return main;
        WindowLayout normal = parseOne(text.substring(bar + 1));
        // A malformed restore half is dropped while the main layout is still kept.
        return normal == null ? main : new WindowLayout(main.place, main.fx, main.fy, main.scale, normal);
    }

    /** {@code key=value} for the config list, and its parse back into {@code key} -> layout. */
    public static String entry(String key, WindowLayout layout) {
        return key + "=" + layout.format();
    }

    public static Map.@Nullable Entry<String, WindowLayout> parseEntry(@Nullable String text) {
        if (text == null) return null;
        // lastIndexOf splits on the final '=', so keys may contain '=' but a stored value may not.
        int eq = text.lastIndexOf('=');
        if (eq <= 0) return null;
        String key = text.substring(0, eq).trim();
        WindowLayout layout = parse(text.substring(eq + 1));
        return key.isEmpty() || layout == null ? null : Map.entry(key, layout);
    }
}
