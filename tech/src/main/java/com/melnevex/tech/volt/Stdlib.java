package com.melnevex.tech.volt;

import java.util.HashMap;
import java.util.Map;

/**
 * The built-in functions. Every callable is a pure {@link NativeFn}
 * registered under its name.
 * <p>
 * Item counts and string lengths are charged here at the point of use,
 * so a program cannot hide allocation behind a single cheap-looking call.
 */
public final class Stdlib {

    /**
     * Not instantiable; holds only static registration code.
     */
    private Stdlib() {
    }

    // === Argument helpers ===

    private static Object arg(Object[] args, int i) {
        // Missing arguments read as null, so calling with too few arguments is not an error here.
        return i < args.length ? args[i] : null;
    }

    private static double num(Object[] args, int i, String fn) {
        return Values.num(arg(args, i), fn);
    }

    /** Install the standard library into a host's global table. */
    public static void install(Map<String, Object> into) {
        // === Conversion / inspection ===
        fn(into, "str", (vm, args) -> {
            String s = Values.str(arg(args, 0));
            // Charged by the length of the result, since converting a large value can build long
            // text.
            vm.charge(Cost.text(s.length()));
            return s;
        });
        fn(into, "num", (vm, args) -> {
            Object v = arg(args, 0);
            if (v instanceof Double) {
                return v;
            }
            if (v instanceof Boolean b) {
                return b ? 1.0 : 0.0;
            }
            // Any other type, including null, gives null instead of an error.
            return v instanceof String s ? parseNumber(s) : null;
        });
        fn(into, "int", (vm, args) -> {
            Object v = arg(args, 0) instanceof String s ? parseNumber(s) : arg(args, 0);
            // The double cast to long truncates toward zero: 3.7 becomes 3.0 and -3.7 becomes
            // -3.0. Values beyond the long range saturate and NaN becomes 0.
            return v instanceof Double d ? (double) (long) (double) d : null;
        });
        fn(into, "type", (vm, args) -> Values.typeName(arg(args, 0)));
        fn(into, "len", (vm, args) -> {
            Object v = arg(args, 0);
            // null counts as empty with length 0, not an error.
            return switch (v) {
                case null -> 0.0;
                case String s -> (double) s.length();
                case VList l -> (double) l.size();
                case VMap m -> (double) m.size();
                case VRange r -> (double) r.size();
                default ->
                        throw new VoltException("len() needs text, a list or a map, got " + Values.describe(v), 0);
            };
        });

        // === Ranges and collection building ===
        fn(into, "range", (vm, args) -> {
            if (args.length == 0) {
                throw new VoltException("range needs an end: range(10) or range(1, 10)", 0);
            }
            // With one argument it is the end and the start is 0: range(10) is range(0, 10, 1).
            double start = args.length >= 2 ? num(args, 0, "range") : 0;
            double end = args.length >= 2 ? num(args, 1, "range") : num(args, 0, "range");
            double step = args.length >= 3 ? num(args, 2, "range") : 1;
            // A zero step would never advance, so it is refused; negative steps pass through to
            // VRange.
            if (step == 0) {
                throw new VoltException("range step cannot be 0", 0);
            }
            return new VRange(start, end, step);
        });
        // list() materializes any iterable into a new growable list —
        // the one way to get a copy to mutate, or to spell a range out.
        fn(into, "list", (vm, args) -> {
            Object v = arg(args, 0);
            VList out = new VList();
            switch (v) {
                case null -> {
                }
                case VList l -> out.addAll(l);
                case VRange r -> {
                    // Checked before the copy, so a huge range fails without allocating.
                    if (r.size() > 16384) {
                        throw new VoltException("range is too long to turn into a list", 0);
                    }
                    for (int i = 0; i < r.size(); i++) {
                        out.add(r.get(i));
                    }
                }
                // A map gives its keys, not its values or pairs.
                case VMap m -> out.addAll(m.keySet());
                case String s -> {
                    // Pre-checks the final size once, instead of per character.
                    out.checkGrow(s.length());
                    for (char c : s.toCharArray()) {
                        out.add(String.valueOf(c));
                    }
                }
                // Any other single value is wrapped: list(5) is [5].
                default -> out.add(v);
            }
            // Charged after building, by the number of items copied.
            vm.charge(Cost.items(out.size()));
            return out;
        });
        fn(into, "keys", (vm, args) -> {
            VList out = arg(args, 0) instanceof VMap m ? new VList(m.keySet()) : new VList();
            vm.charge(Cost.items(out.size()));
            return out;
        });
        fn(into, "values", (vm, args) -> {
            VList out = arg(args, 0) instanceof VMap m ? new VList(m.values()) : new VList();
            vm.charge(Cost.items(out.size()));
            return out;
        });
        // The second argument goes through Values.key so lookups match the key form used when
        // storing.
        fn(into, "has", (vm, args) -> arg(args, 0) instanceof VMap m && m.containsKey(Values.key(arg(args, 1))));

        // === Math ===
        fn(into, "abs", (vm, args) -> StrictMath.abs(num(args, 0, "abs")));
        fn(into, "floor", (vm, args) -> StrictMath.floor(num(args, 0, "floor")));
        fn(into, "ceil", (vm, args) -> StrictMath.ceil(num(args, 0, "ceil")));
        fn(into, "round", (vm, args) -> {
            double places = args.length > 1 ? num(args, 1, "round") : 0;
            // Places scale the value: round(3.14159, 2) gives round(314.159) / 100 = 3.14.
            // StrictMath.round rounds halves up.
            double scale = StrictMath.pow(10, places);
            return StrictMath.round(num(args, 0, "round") * scale) / scale;
        });
        fn(into, "min", (vm, args) -> extreme(vm, args, true));
        fn(into, "max", (vm, args) -> extreme(vm, args, false));
        // Argument order is (x, lo, hi): the result is max(lo, min(hi, x)). When lo > hi, lo wins.
        fn(into, "clamp", (vm, args) -> StrictMath.max(
                num(args, 1, "clamp"), StrictMath.min(num(args, 2, "clamp"), num(args, 0, "clamp"))));
        fn(into, "sqrt", (vm, args) -> StrictMath.sqrt(num(args, 0, "sqrt")));
        // Drawn from the VM's random source.
        fn(into, "random", (vm, args) -> {
            if (args.length == 0) {
                return vm.random().nextDouble();
            }
            // With one argument it is random(1, n).
            double lo = args.length >= 2 ? num(args, 0, "random") : 1;
            double hi = args.length >= 2 ? num(args, 1, "random") : num(args, 0, "random");
            if (hi < lo) {
                throw new VoltException("random(a, b) needs a <= b", 0);
            }
            // Whole-number range when the bounds are whole, like math.random(1, 6).
            return StrictMath.floor(lo + vm.random().nextDouble()
                    * (StrictMath.floor(hi) - StrictMath.ceil(lo) + 1));
        });

        // === Text ===
        fn(into, "chr", (vm, args) -> String.valueOf((char) (int) num(args, 0, "chr")));
        fn(into, "ord", (vm, args) -> {
            String s = Values.text(arg(args, 0), "ord");
            // Returns the first UTF-16 unit; an empty string gives null.
            return s.isEmpty() ? null : (double) s.charAt(0);
        });

        // === Control ===
        fn(into, "error", (vm, args) -> {
            // The argument is carried along whole as the thrown value,
            // with its text form as the message.
            Object v = arg(args, 0);
            // The line is 0 here; the original value rides along so a catch can see what was
            // thrown, not just its text.
            throw new VoltException(Values.str(v), 0, null, v);
        });
        fn(into, "assert", (vm, args) -> {
            if (!Values.truthy(arg(args, 0))) {
                throw new VoltException(args.length > 1 ? Values.str(args[1]) : "assertion failed", 0);
            }
            // Returns its argument on success, so assert can wrap an expression inline.
            return arg(args, 0);
        });
        // eval compiles the source and hands the resulting closure back to
        // the VM as a call request, so it runs like any other call.
        fn(into, "eval", (vm, args) -> {
            String source = Values.text(arg(args, 0), "eval");
            // Charged by source length before compiling, so large inputs pay even if they fail to
            // compile.
            vm.charge(Cost.compile(source.length()));
            Closure code = Volt.compileRepl(source, "eval");
            return new Vm.CallRequest(code, new Object[0], null);
        });

        // === math namespace ===
        VMap math = new VMap();
        math.put("pi", Math.PI);
        math.put("e", Math.E);
        math.put("huge", Double.POSITIVE_INFINITY);
        method(math, "sin", (vm, args) -> StrictMath.sin(num(args, 0, "sin")));
        method(math, "cos", (vm, args) -> StrictMath.cos(num(args, 0, "cos")));
        method(math, "tan", (vm, args) -> StrictMath.tan(num(args, 0, "tan")));
        method(math, "atan2", (vm, args) -> StrictMath.atan2(num(args, 0, "atan2"), num(args, 1, "atan2")));
        method(math, "pow", (vm, args) -> StrictMath.pow(num(args, 0, "pow"), num(args, 1, "pow")));
        method(math, "log", (vm, args) -> args.length > 1
                ? StrictMath.log(num(args, 0, "log")) / StrictMath.log(num(args, 1, "log"))
                : StrictMath.log(num(args, 0, "log")));
        method(math, "exp", (vm, args) -> StrictMath.exp(num(args, 0, "exp")));
        // Aliases onto the top-level functions, so both spellings work.
        for (String name : new String[]{"sqrt", "abs", "floor", "ceil", "round", "min", "max", "clamp", "random"}) {
            // Each alias is the same NativeFn object, so the error names in messages stay the
            // top-level ones.
            math.put(name, into.get(name));
        }
        into.put("math", math);
    }

    // === Registration and helpers ===

    private static void fn(Map<String, Object> into, String name, NativeFn.Impl impl) {
        into.put(name, new NativeFn(name, NativeFn.Kind.PURE, impl));
    }

    private static void method(VMap math, String name, NativeFn.Impl impl) {
        math.put(name, new NativeFn("math." + name, NativeFn.Kind.PURE, impl));
    }

    // min/max take varargs or a single list.
    private static Object extreme(Vm vm, Object[] args, boolean min) {
        Object[] items = args;
        // A single list argument is unpacked; one non-list argument is compared with nothing and
        // returned.
        if (args.length == 1 && args[0] instanceof VList l) {
            items = l.toArray();
            vm.charge(Cost.items(items.length));
        }
        if (items.length == 0) {
            return null;
        }
        Object best = items[0];
        long chars = 0;
        for (int i = 1; i < items.length; i++) {
            // Compared against the current best with Values.compare, which gets the function name
            // for its error text. On ties the earlier item stays.
            int c = Values.compare(items[i], best, min ? "min" : "max");
            if (items[i] instanceof String s) {
                // Strings are charged by total length because comparing them costs up to that
                // much.
                chars += s.length();
            }
            if (min ? c < 0 : c > 0) {
                best = items[i];
            }
        }
        vm.charge(Cost.text(chars));
        return best;
    }

    /**
     * Strict number parsing for {@code num}/{@code int}: a whole token
     * must be numeric, with optional sign on decimal, an
     * exponent, or a 0x hex literal, e.g. "  12.5" -> 12.5,
     * "0x10" -> 16, "abc" -> null. Avoids Double.parseDouble's
     * accepted extras ("NaN", hex floats, "1d") leaking into Volt.
     */
    static Object parseNumber(String s) {
        String t = s.strip();
        if (t.isEmpty()) {
            return null;
        }
        try {
            // Hex takes no sign or fraction: "-0x10" goes to decimal() and returns null. Values
            // beyond the long range throw and give null.
            if (t.startsWith("0x") || t.startsWith("0X")) {
                return (double) Long.parseLong(t.substring(2), 16);
            }
            return decimal(t) ? Double.parseDouble(t) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Decimal grammar: [+-] digits [. digits] [e [+-] digits], with at
    // least one digit in the mantissa, all-or-nothing.
    private static boolean decimal(String t) {
        int i = 0, n = t.length();
        if (i < n && (t.charAt(i) == '-' || t.charAt(i) == '+')) {
            i++;
        }
        int whole = digits(t, i);
        i += whole;
        int frac = 0;
        if (i < n && t.charAt(i) == '.') {
            i++;
            frac = digits(t, i);
            i += frac;
        }
        // Needs at least one mantissa digit: "5.", ".5" and "5" pass, "." and "+" do not.
        if (whole == 0 && frac == 0) {
            return false;
        }
        if (i < n && (t.charAt(i) == 'e' || t.charAt(i) == 'E')) {
            i++;
            if (i < n && (t.charAt(i) == '-' || t.charAt(i) == '+')) {
                i++;
            }
            int exp = digits(t, i);
            if (exp == 0) {
                return false;
            }
            i += exp;
        }
        // Anything after the number, like "12abc" or "1d", makes the whole string invalid.
        return i == n;
    }

    private static int digits(String t, int from) {
        int i = from;
        while (i < t.length() && t.charAt(i) >= '0' && t.charAt(i) <= '9') {
            i++;
        }
        return i - from;
    }

    /** A fresh globals table with the standard library installed. */
    public static Map<String, Object> core() {
        // Every call builds a new table, so hosts never share the same globals map.
        Map<String, Object> out = new HashMap<>();
        install(out);
        return out;
    }
}
