package com.melnevex.tech.volt;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Volt value semantics: the small set of operations over the value kinds
 * that the evaluator and the builtins share.
 *
 * <p>The value space is closed: {@code null}, the boxed {@link Double} /
 * {@link String} / {@link Boolean}, Volt's own {@link VList} / {@link VMap} /
 * {@link VRange}, and callables ({@link Closure} / {@link NativeFn}). A number
 * is always a {@link Double}.</p>
 *
 * <p>Formatting is cycle-proof: {@link #append} walks a value with an
 * identity set of the containers currently being rendered plus a depth and
 * length cap, so a self-containing value prints as {@code [...]} (or
 * {@code {...}} for a map) instead of recursing forever.</p>
 */
public final class Values {

    /**
     * Character budget for {@link #repr} / {@link #str}: once the output
     * grows past this many characters, further content is skipped so the
     * output stays bounded.
     */
    private static final int SHOWN = 8192;

    /**
     * Maximum nesting depth {@link #append} renders before emitting {@code
     * [...]} / {@code {...}} in place of a container's contents -- even a
     * <em>non</em>-cyclic value can nest deeply, so the identity-set cycle
     * check alone does not bound the recursion stack.
     */
    private static final int DEEPEST = 64;

    private Values() {}

    /** Truthiness: {@code null}, {@code false}, {@code 0} and the empty string are false. */
    public static boolean truthy(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Double d) {
            // NaN counts as true, because NaN != 0 holds.
            return d != 0d;
        }
        if (v instanceof String s) {
            return !s.isEmpty();
        }
        return true;
    }

    /** The type name {@code type} reports and error messages quote. */
    public static String typeName(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Boolean) {
            return "bool";
        }
        if (v instanceof Double) {
            return "number";
        }
        if (v instanceof String) {
            return "string";
        }
        // A range reports as a list, so type and error messages do not tell the two apart.
        if (v instanceof VList || v instanceof VRange) {
            return "list";
        }
        if (v instanceof VMap) {
            return "map";
        }
        if (v instanceof Closure || v instanceof NativeFn) {
            return "function";
        }
        return "object";
    }

    /**
     * Equality. Numbers compare by value, strings, booleans and ranges by
     * {@code equals}; any other values are equal only if they are the same
     * object.
     */
    public static boolean equal(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Double x && b instanceof Double y) {
            // Comparing the primitive values means 0.0 equals -0.0, and two different NaN objects
            // are never equal.
            return x.doubleValue() == y.doubleValue();
        }
        // Only a's kind is tested. These classes' equals returns false when b is of another kind,
        // so mixed pairs such as "1" and 1 are unequal.
        if (a instanceof String || a instanceof Boolean || a instanceof VRange) {
            return a.equals(b);
        }
        return false;
    }

    /**
     * Normalizes and validates a map key. A key that isn't null, text, a
     * number, or true/false is rejected with a {@link VoltException}.
     */
    static Object key(Object k) {
        // -0.0 and 0.0 are distinct Double keys; normalize so both name the
        // same entry.
        if (k instanceof Double d && d == 0d) {
            return 0d;
        }
        if (k == null || k instanceof String || k instanceof Double || k instanceof Boolean) {
            return k;
        }
        throw new VoltException("a map key must be text, a number or true/false, not a " + typeName(k), 0);
    }

    /**
     * Friendly text for interpolation and output: strings pass through
     * unquoted, nested strings are quoted, containers recurse.
     *
     * <p>Rendering is bounded to about {@link #SHOWN} characters, and a
     * cyclic value renders {@code [...]} / {@code {...}} instead of
     * recursing forever.</p>
     */
    public static String str(Object v) {
        // A top-level string returns as is, so it is not held to the SHOWN budget.
        if (v instanceof String s) {
            return s;
        }
        StringBuilder out = new StringBuilder();
        append(out, v, false, new IdentityHashMap<>(), SHOWN, 0);
        return out.toString();
    }

    /** Inspector form: like {@link #str} but quoting strings, including
     * a top-level one. Size-bounded like {@link #str}. */
    public static String repr(Object v) {
        StringBuilder out = new StringBuilder();
        append(out, v, true, new IdentityHashMap<>(), SHOWN, 0);
        return out.toString();
    }

    /**
     * Appends {@code v}'s text to {@code out}, stopping once the builder
     * exceeds {@code limit} characters. Nesting is tracked with an identity
     * {@code seen} map (the containers on the current root-to-node path): a
     * container that is already being rendered -- a self-cyclic list -- is
     * written as {@code [...]} / {@code {...}} in place instead of recursing
     * forever. Flat lists of many repeats are <em>not</em> cycles and print
     * in full; only actual self-reference is collapsed.
     *
     * <p>Nesting deeper than {@link #DEEPEST} is collapsed the same way.</p>
     */
    private static void append(StringBuilder out, Object v, boolean quote,
                               Map<Object, Boolean> seen, int limit, int depth) {
        // Once past the budget, nothing more is appended, although the closing brackets of
        // enclosing containers are still written.
        if (out.length() > limit) {
            return;
        }
        if (v == null) {
            out.append("null");
        } else if (v instanceof Double d) {
            out.append(number(d));
        } else if (v instanceof String s) {
            // Under a smaller cap (as in describe), a string longer than the
            // cap is cut before escaping/quoting, so it is never copied in full.
            if (limit < SHOWN && s.length() > limit) {
                // Keeping limit + 1 characters pushes the builder past the cap, so the callers'
                // length checks stop further output. For example, under a cap of 32 a
                // 100-character string keeps 33 characters.
                s = s.substring(0, limit + 1);
            }
            if (quote) {
                out.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n"))
                        .append('"');
            } else {
                out.append(s);
            }
        } else if (v instanceof VList list) {
            // The depth test runs before the put, so a container past the cap is never added to
            // seen. A non-null return from put means this list is already on the current path,
            // which is a real cycle.
            if (depth >= DEEPEST || seen.put(list, Boolean.TRUE) != null) {
                out.append("[...]");
                return;
            }
            out.append('[');
            // The loop also stops once the output passes the limit, so a long list prints only as
            // a bounded prefix.
            for (int i = 0; i < list.size() && out.length() <= limit; i++) {
                if (i > 0) {
                    out.append(", ");
                }
                append(out, list.get(i), true, seen, limit, depth + 1);
            }
            out.append(']');
            // Removing on the way out keeps seen to the current root-to-node path only. A sublist
            // shared by two siblings therefore prints in full both times.
            seen.remove(list);
        } else if (v instanceof VMap map) {
            if (depth >= DEEPEST || seen.put(map, Boolean.TRUE) != null) {
                out.append("{...}");
                return;
            }
            out.append('{');
            // Entries stop once the output is past the limit, so a huge map
            // prints as a bounded preview.
            boolean first = true;
            for (var e : map.entrySet()) {
                if (out.length() > limit) {
                    break;
                }
                if (!first) {
                    out.append(", ");
                }
                first = false;
                // Keys that read as identifiers print bare, as in {a: 1}. Any other key goes
                // through append and gets quoted or rendered as a number.
                if (e.getKey() instanceof String k && isName(k)) {
                    out.append(k);
                } else {
                    append(out, e.getKey(), true, seen, limit, depth + 1);
                }
                out.append(": ");
                append(out, e.getValue(), true, seen, limit, depth + 1);
            }
            out.append('}');
            // Same path-only bookkeeping as for lists, so a map reachable twice without a cycle
            // prints twice.
            seen.remove(map);
        } else {
            // Callables and any other objects print with their own toString.
            out.append(v);
        }
    }

    private static boolean isName(String s) {
        if (s.isEmpty() || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_')) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_')) {
                return false;
            }
        }
        return true;
    }

    /** A number as text: whole values drop the {@code .0}; specials read {@code nan}/{@code inf}/{@code -inf}. */
    public static String number(double d) {
        if (Double.isNaN(d)) {
            return "nan";
        }
        if (Double.isInfinite(d)) {
            return d > 0 ? "inf" : "-inf";
        }
        // Below 1e15 every whole double fits a long exactly, so the cast loses nothing. For
        // example, 3.0 gives "3" and 2.5 falls through to "2.5". A -0.0 also prints "0", because
        // the cast drops the sign.
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        String s = Double.toString(d);
        return s.contains("E") ? s : s;
    }

    /** The number operand of {@code what}, or a {@link VoltException} naming it. */
    public static double num(Object v, String what) {
        if (v instanceof Double d) {
            return d;
        }
        throw new VoltException(what + " needs a number, got " + describe(v), 0);
    }

    /** The text operand of {@code what}, or a {@link VoltException} naming it. */
    public static String text(Object v, String what) {
        if (v instanceof String s) {
            return s;
        }
        throw new VoltException(what + " needs text, got " + describe(v), 0);
    }

    /**
     * A short {@code type shown-value} description for error messages: the
     * value is rendered with a small cap and cut to at most 24 characters.
     */
    public static String describe(Object v) {
        StringBuilder brief = new StringBuilder();
        // This small cap keeps a huge value from being rendered in full just to be cut to 24
        // characters below.
        append(brief, v, true, new IdentityHashMap<>(), 32, 0);
        String shown = brief.toString();
        if (shown.length() > 24) {
            // The 21 kept characters plus "..." make exactly 24.
            shown = shown.substring(0, 21) + "...";
        }
        // A null value is described as just "null", not "null null".
        return v == null ? "null" : typeName(v) + " " + shown;
    }

    /**
     * Orders two numbers or two strings, or throws {@link VoltException}
     * naming the comparison {@code op}.
     */
    static int compare(Object a, Object b, String op) {
        if (a instanceof Double x && b instanceof Double y) {
            // Double.compare gives a total order: NaN sorts above every number, and -0.0 sorts
            // below 0.0. The == used by equal treats those two zeros as the same.
            return Double.compare(x, y);
        }
        if (a instanceof String xs && b instanceof String ys) {
            return xs.compareTo(ys);
        }
        throw new VoltException("cannot compare " + describe(a) + " " + op + " " + describe(b), 0);
    }
}
