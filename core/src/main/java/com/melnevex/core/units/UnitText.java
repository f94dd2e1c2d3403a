/*
 * Rewrites metric quantities found in free text into the units a UnitSet asks for. edits scans
 * with one regex and, for each match, gets a Rule (scale, offset, label, label position, decimal
 * cap) from rule() and its per-quantity helpers. It then formats the number and any range end
 * through number(); a match with no rule is left alone. convert splices the resulting edits into
 * the string. A °C value is first checked against nearby words, so that a difference is scaled
 * without the zero offset.
 */
package com.melnevex.core.units;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

public final class UnitText {

    /**
     * Replaces text[start, end) of the input; edits arrive in the matcher's left-to-right,
     * non-overlapping order.
     */
    public record Edit(int start, int end, String text) {}

    private static final String NUM = "(\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.(\\d+))?(k)?";
    /**
     * Groups: 1 sign, 2–4 first number, 5 range separator, 6 sign and 7–9 second number, 10 the
     * space, 11 the unit. The lookbehind blocks matches inside words or longer numbers, and the
     * lookahead rejects forms like "m²" or "km/s".
     */
    private static final Pattern QUANTITY = Pattern.compile(
            "(?<![\\p{L}\\p{N}.,\\-−])([-−+]?)" + NUM + "(?:(-|–| to | and )([-−]?)" + NUM + ")?([ \\u00a0])"
                    + "(°C|km/h|m/s|L/s|km|cm|mm|m|atm|kPa|MPa|hPa|kg|L)"
                    + "(?![\\p{L}\\p{N}/²³])");
    private static final Pattern DELTA_AFTER = Pattern.compile(
            "^\\s*(of warmth|warmer|colder|cooler|hotter|more|less|a second|a minute|an hour|per\\b)");
    /**
     * Only the 8 characters before a match are searched for these words.
     */
    private static final Pattern DELTA_BEFORE = Pattern.compile("\\b(every|by)\\s+$");

    private static final double PARSEC_M = 3.085677581491367e16;
    private static final double BANANA_M = 0.178;
    private static final double LIGHT_MPS = 299_792_458.0;
    private static final double FURLONG_M = 201.168;
    private static final double FORTNIGHT_S = 1_209_600.0;
    private static final double ELEPHANT_PA = 58_839.899999999994;
    private static final double GOAT_KG = 60.0;
    private static final double HOGSHEAD_L = 238.481;

    private static final String SUPERSCRIPT = "⁰¹²³⁴⁵⁶⁷⁸⁹";

    private UnitText() {
    }

    /**
     * The at cursor only moves forward, so this depends on edits being sorted and non-overlapping.
     */
    public static String convert(String text, UnitSet units) {
        List<Edit> edits = edits(text, units);
        if (edits.isEmpty()) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length() + 8);
        int at = 0;
        for (Edit e : edits) {
            out.append(text, at, e.start()).append(e.text());
            at = e.end();
        }
        return out.append(text, at, text.length()).toString();
    }

    public static List<Edit> edits(String text, UnitSet units) {
        // QUANTITY's \d matches only ASCII 0–9, so text without such a digit cannot match and is
        // returned untouched.
        if (units.metric() || !hasDigit(text)) {
            return List.of();
        }
        List<Edit> edits = new ArrayList<>(2);
        Matcher m = QUANTITY.matcher(text);
        while (m.find()) {
            String unit = m.group(11);
            boolean delta = unit.equals("°C") && (DELTA_AFTER.matcher(text.substring(m.end())).find()
                    || DELTA_BEFORE.matcher(text.substring(Math.max(0, m.start() - 8), m.start())).find());
            Rule rule = rule(unit, units, delta);
            // A null rule means the chosen unit keeps this one as written (kg under KILOGRAMS, for
            // example), so no edit is added.
            if (rule == null) {
                continue;
            }
            StringBuilder s = new StringBuilder();
            // A prefix label goes before the number and reuses the original space, e.g. "180 °C"
            // becomes "Gas Mark 4".
            if (rule.prefix) {
                s.append(rule.unit).append(m.group(10));
            }
            s.append(number(m.group(1), m.group(2), m.group(3), m.group(4) != null, rule));
            // Both ends of a range use the same rule and keep the separator: "20–25 °C" in
            // FAHRENHEIT gives "68–77 °F".
            if (m.group(5) != null) {
                s.append(m.group(5))
                        .append(number(m.group(6), m.group(7), m.group(8), m.group(9) != null, rule));
            }
            if (!rule.prefix) {
                s.append(m.group(10)).append(rule.unit);
            }
            edits.add(new Edit(m.start(), m.end(), s.toString()));
        }
        return edits;
    }

    /**
     * The result is value × factor + offset; maxDecimals caps decimals only in number's
     * fixed-point path.
     */
    private record Rule(double factor, double offset, String unit, boolean prefix, int maxDecimals) {
        Rule(double factor, double offset, String unit) {
            this(factor, offset, unit, false, 3);
        }
    }

    private static @Nullable Rule rule(String unit, UnitSet u, boolean delta) {
        return switch (unit) {
            case "°C" -> temperature(u.temperature(), delta);
            case "m", "km", "cm", "mm" -> length(unit, u.length());
            // The factor passed on is the source unit in m/s, i.e. 1 or 1000/3600.
            case "m/s", "km/h" -> speed(unit.equals("m/s") ? 1.0 : 1_000.0 / 3_600.0, unit, u.speed());
            case "atm", "kPa", "MPa", "hPa" -> pressure(unit, u.pressure());
            case "kg" -> switch (u.mass()) {
                case KILOGRAMS -> null;
                case POUNDS -> new Rule(2.204622622, 0, "lb");
                case GOATS -> new Rule(1 / GOAT_KG, 0, "goats");
            };
            case "L", "L/s" -> {
                // "L/s" keeps its per-second tail, so the label becomes "gal/s" or "hogsheads/s".
                String per = unit.equals("L/s") ? "/s" : "";
                yield switch (u.volume()) {
                    case LITRES -> null;
                    case US_GALLONS -> new Rule(0.264172052_4, 0, "gal" + per);
                    case HOGSHEADS -> new Rule(1 / HOGSHEAD_L, 0, "hogsheads" + per);
                };
            }
            default -> null;
        };
    }

    /**
     * A difference drops the offset: "5 °C warmer" becomes 9 °F, not 41.
     */
    private static @Nullable Rule temperature(UnitSet.Temperature to, boolean delta) {
        return switch (to) {
            case CELSIUS -> null;
            case FAHRENHEIT -> new Rule(9.0 / 5.0, delta ? 0 : 32, "°F");
            case KELVIN -> new Rule(1, delta ? 0 : 273.15, "K");
            // Gas Mark is (°C − 121) / 14 with no decimals: 180 °C gives 59/14 ≈ 4.2, shown as
            // "4".
            case GAS_MARK -> delta ? new Rule(1.0 / 14.0, 0, "Gas Mark", true, 0)
                    : new Rule(1.0 / 14.0, -121.0 / 14.0, "Gas Mark", true, 0);
        };
    }

    private static @Nullable Rule length(String unit, UnitSet.Length to) {
        // Metres per source unit, used by the inch, banana and parsec factors; the mile and foot
        // factors are per km and per m.
        double metres = switch (unit) {
            case "km" -> 1_000;
            case "cm" -> 0.01;
            case "mm" -> 0.001;
            default -> 1;
        };
        return switch (to) {
            case METRES -> null;
            case FEET -> switch (unit) {
                case "km" -> new Rule(0.621371192, 0, "mi");
                case "cm", "mm" -> new Rule(metres / 0.0254, 0, "in");
                default -> new Rule(3.280839895, 0, "ft");
            };
            case BANANAS -> new Rule(metres / BANANA_M, 0, "bananas");
            case PARSECS -> new Rule(metres / PARSEC_M, 0, "pc");
        };
    }

    private static @Nullable Rule speed(double mps, String unit, UnitSet.Speed to) {
        return switch (to) {
            case AS_WRITTEN -> null;
            case KILOMETRES_PER_HOUR -> unit.equals("km/h") ? null : new Rule(mps * 3.6, 0, "km/h");
            // 100 km/h is 27.78 m/s × 2.2369 ≈ 62.14, shown "62.1 mph" because "100" gives three
            // significant digits.
            case MILES_PER_HOUR -> new Rule(mps * 2.236936292, 0, "mph");
            case PERCENT_OF_LIGHT -> new Rule(mps / LIGHT_MPS * 100, 0, "% of c");
            case FURLONGS_PER_FORTNIGHT -> new Rule(mps * FORTNIGHT_S / FURLONG_M, 0, "fur/ftn");
        };
    }

    private static @Nullable Rule pressure(String unit, UnitSet.Pressure to) {
        double pa = switch (unit) {
            case "atm" -> 101_325;
            case "kPa" -> 1_000;
            case "MPa" -> 1_000_000;
            default -> 100;
        };
        return switch (to) {
            case AS_WRITTEN -> null;
            // Under PSI, hPa becomes inches of mercury: 1013 hPa × 0.02953 ≈ 29.91 inHg.
            case PSI -> unit.equals("hPa")
                    ? new Rule(0.0295299831, 0, "inHg") : new Rule(pa / 6_894.757293, 0, "psi");
            case BAR -> unit.equals("hPa") ? null : new Rule(pa / 100_000, 0, "bar");
            case ELEPHANTS -> new Rule(pa / ELEPHANT_PA, 0, "elephants/m²");
        };
    }

    /**
     * Keeps about as many significant digits as the source: at least two, at least three when a
     * fraction was written, and exactly two for "k" values.
     */
    private static String number(String sign, String whole, String frac, boolean kilo, Rule rule) {
        String digits = whole.replace(",", "");
        double v = Double.parseDouble(frac == null ? digits : digits + "." + frac) * (kilo ? 1_000 : 1);
        boolean negative = sign.equals("-") || sign.equals("−");
        if (negative) {
            v = -v;
        }
        v = v * rule.factor + rule.offset;
        // The minus keeps the source style, U+2212 or ASCII hyphen; an offset can flip the sign,
        // so "-5 °C" becomes "23" with no sign.
        String minus = sign.equals("−") ? "−" : "-";
        // Leading zeros don't count: "0.05" gives "5", length 1, raised to 3 because a fraction
        // was present.
        String significant = (digits + (frac == null ? "" : frac)).replaceFirst("^0+", "");
        int sig = kilo ? 2 : Math.max(significant.length(), frac != null ? 3 : 2);
        double size = Math.abs(v);
        String body;
        if (v != 0 && (size < 1e-3 || size >= 1e9)) {
            body = scientific(size, Math.min(sig, 3));
        } else if (kilo) {
            // "5k km" in FEET is 3106.9 mi, shown "3.1k"; results under 1000 are rounded to a
            // whole number.
            body = size >= 1_000 ? trimmed(size / 1_000) + "k" : Long.toString(Math.round(size));
        } else {
            // Digits before the point are floor(log10) + 1, so sig 3 and 62.14 leave 3 − 2 = 1
            // decimal.
            int decimals = v == 0 ? 0
                    : Math.max(0, Math.min(rule.maxDecimals, sig - 1 - (int) Math.floor(Math.log10(size))));
            body = grouped(size, decimals);
        }
        // A value that shows as zero gets no sign.
        boolean zero = body.matches("[0.,]*");
        if (v < 0 && !zero) {
            return minus + body;
        }
        if (sign.equals("+") && v > 0 && !zero) {
            return "+" + body;
        }
        return body;
    }

    /**
     * 3.24e-14 with sig 2 formats as "3.2e-14" and becomes "3.2 × 10⁻¹⁴".
     */
    private static String scientific(double v, int sig) {
        String[] parts = String.format(Locale.ROOT, "%." + Math.max(0, sig - 1) + "e", v).split("e");
        int exponent = Integer.parseInt(parts[1]);
        StringBuilder s = new StringBuilder(parts[0]).append(" × 10");
        if (exponent < 0) {
            s.append('⁻');
        }
        for (char c : Integer.toString(Math.abs(exponent)).toCharArray()) {
            s.append(SUPERSCRIPT.charAt(c - '0'));
        }
        return s.toString();
    }

    private static String trimmed(double v) {
        // Drops a trailing ".0", so 3.0 gives "3" and 3.1069 gives "3.1".
        String s = String.format(Locale.ROOT, "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    private static String grouped(double v, int decimals) {
        // Locale.ROOT fixes "." as decimal point and "," as grouping separator.
        return String.format(Locale.ROOT, "%,." + decimals + "f", v);
    }

    private static boolean hasDigit(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                return true;
            }
        }
        return false;
    }
}
