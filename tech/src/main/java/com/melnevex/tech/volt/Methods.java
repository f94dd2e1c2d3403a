/*
 * Runs the built-in methods that scripts call on strings, lists, maps and ranges. It picks the
 * code first by the receiver's runtime type and then by method name, and any other pairing raises
 * a VoltException naming the type. Each branch charges the Vm budget roughly in proportion to the
 * work it does. Text results are held to 65536 characters through checkLength, and list growth
 * goes through VList.checkGrow before items are added. The find, contains, split and replace
 * methods share Finder for substring search. Most mutating list methods, and map clear, change the
 * receiver in place and return it, so calls can be chained.
 */
package com.melnevex.tech.volt;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * Built-in methods (.len, .push, .slice, ...). Each builtin charges the budget for the work it
 * does, and text-producing builtins check the length cap before building their result.
 */
final class Methods {

    /** Cap on the total characters compared while sorting one list. */
    static final long MAX_SORT_TEXT = 128 * 1024 * 1024L;

    private Methods() {}

    /** `.name(args)` on a receiver; calling a method on null is an error. */
    static Object invoke(Vm vm, Object receiver, String name, Object[] a) {
        // The explicit null case is needed because a pattern switch without one throws
        // NullPointerException on a null receiver.
        return switch (receiver) {
            case null -> throw new VoltException("cannot call ." + name + "() on null (nothing is there)", 0);
            case String s -> string(vm, s, name, a);
            case VList l -> list(vm, l, name, a);
            case VMap m -> map(vm, m, name, a);
            // Ranges support only len and list, so any other name falls to unknown.
            case VRange r -> switch (name) {
                case "len" -> (double) r.size();
                case "list" -> {
                    // The size is checked before the list is built. A list of 16384 items is
                    // charged 16384 / 8 = 2048.
                    if (r.size() > 16384) {
                        throw new VoltException("range is too long to turn into a list", 0);
                    }
                    VList out = new VList();
                    for (int i = 0; i < r.size(); i++) {
                        out.add(r.get(i));
                    }
                    vm.charge(r.size() / 8);
                    yield out;
                }
                default -> throw unknown(receiver, name);
            };
            default -> throw unknown(receiver, name);
        };
    }

    /**
     * This returns the exception rather than throwing it, so callers can write `throw
     * unknown(...)` inside switch-expression branches.
     */
    private static VoltException unknown(Object receiver, String name) {
        return new VoltException(Values.typeName(receiver) + " has no method ." + name + "()", 0);
    }

    /**
     * A missing argument and an explicit null both read as null, and callers treat that as "use
     * the default".
     */
    private static Object arg(Object[] a, int i) {
        return i < a.length ? a[i] : null;
    }

    private static String textArg(Object[] a, int i, String what) {
        return Values.text(arg(a, i), what);
    }

    /**
     * Numbers are floored, so 2.7 becomes 2 and -0.5 becomes -1. Doubles beyond the int range
     * saturate under Java's narrowing cast.
     */
    private static int intArg(Object[] a, int i, int fallback, String what) {
        Object v = arg(a, i);
        return v == null ? fallback : (int) Math.floor(Values.num(v, what));
    }

    /** Fails rather than builds text beyond the length cap. */
    static String repeat(String s, double times) {
        // Fractional counts floor, and negative counts become 0. NaN also ends up as 0, because
        // the (int) cast maps NaN to 0. The long multiplication keeps a huge product from wrapping
        // before the cap check.
        int n = (int) Math.max(0, Math.floor(times));
        checkLength((long) s.length() * n);
        return s.repeat(n);
    }

    static void checkLength(long chars) {
        // The limit is inclusive: exactly 65536 characters passes.
        if (chars > 65536L) {
            throw new VoltException("text is too long (limit 65536 characters)", 0);
        }
    }

    /**
     * This checks after the string is built, for case mappings whose output length can differ from
     * the input.
     */
    private static String capped(String s) {
        checkLength(s.length());
        return s;
    }

    /**
     * Substring search: KMP for long needles, String.indexOf for short ones. All needle scans
     * in the builtins go through this finder.
     */
    static final class Finder {

        private final String needle;
        /** Failure table, built only for needles longer than 32 characters. */
        private final int[] fail;

        Finder(String needle) {
            this.needle = needle;
            // Needles of 32 characters or fewer keep fail null, and in() then defers to indexOf.
            this.fail = needle.length() <= 32 ? null : table(needle);
        }

        /** First occurrence at or after `from`, or -1. */
        int in(String s, int from) {
            if (fail == null) {
                return s.indexOf(needle, from); // short needles: the built-in scan is fine
            }
            // k is the length of the needle prefix matched so far. On a mismatch it falls back
            // through fail instead of rescanning, so the scan stays linear in s.
            int m = needle.length();
            int k = 0;
            // A negative from is treated as 0, matching indexOf.
            for (int i = Math.max(0, from); i < s.length(); i++) {
                char c = s.charAt(i);
                while (k > 0 && c != needle.charAt(k)) {
                    k = fail[k - 1];
                }
                if (c == needle.charAt(k)) {
                    k++;
                }
                if (k == m) {
                    // i is the index of the last matched character, so the match starts m - 1
                    // places earlier.
                    return i - m + 1;
                }
            }
            return -1;
        }

        private static int[] table(String p) {
            // f[i] is the length of the longest proper prefix of p[0..i] that is also its suffix.
            // For example, "aabaa" gives [0, 1, 0, 1, 2].
            int[] f = new int[p.length()];
            int k = 0;
            for (int i = 1; i < p.length(); i++) {
                while (k > 0 && p.charAt(i) != p.charAt(k)) {
                    k = f[k - 1];
                }
                if (p.charAt(i) == p.charAt(k)) {
                    k++;
                }
                f[i] = k;
            }
            return f;
        }
    }

    /** Python-style clamp for string and list indices. */
    private static int clampIndex(int i, int size) {
        // Negative indices count from the end and are then clamped to 0..size. With size 5, -2
        // gives 3, -9 gives 0 and 9 gives 5.
        if (i < 0) {
            i += size;
        }
        return Math.max(0, Math.min(size, i));
    }

    // ----- strings -----

    private static Object string(Vm vm, String s, String name, Object[] a) {
        // Every string method pays for scanning the receiver.
        vm.charge(s.length() / 32);
        return switch (name) {
            case "len" -> (double) s.length();
            // Locale.ROOT keeps the result independent of the host's default locale. Since case
            // mapping can lengthen text, the result is checked afterward.
            case "upper" -> capped(s.toUpperCase(Locale.ROOT));
            case "lower" -> capped(s.toLowerCase(Locale.ROOT));
            // strip removes Unicode whitespace and never lengthens the text, so no cap check is
            // needed.
            case "trim" -> s.strip();
            case "split" -> {
                VList out = new VList();
                Object sep = arg(a, 0);
                // With no separator the text splits on whitespace runs. Stripping first and
                // skipping empty parts makes "  a  b " give ["a", "b"] and "" give an empty list.
                if (sep == null) {
                    for (String part : s.strip().split("\\s+")) {
                        if (!part.isEmpty()) {
                            out.checkGrow(1);
                            out.add(part);
                        }
                    }
                } else {
                    String d = Values.text(sep, "split");
                    // An empty separator splits into single UTF-16 chars, and growth is checked
                    // once for all of them.
                    if (d.isEmpty()) {
                        out.checkGrow(s.length());
                        for (int i = 0; i < s.length(); i++) {
                            out.add(String.valueOf(s.charAt(i)));
                        }
                    } else {
                        // Separators are located with the finder and the pieces cut directly.
                        Finder finder = new Finder(d);
                        // Pieces between adjacent separators, and after a trailing one, are kept
                        // as empty strings. For example, "a,,b," with "," gives ["a", "", "b",
                        // ""].
                        int from = 0;
                        while (true) {
                            int at = finder.in(s, from);
                            out.checkGrow(1);
                            if (at < 0) {
                                out.add(s.substring(from));
                                break;
                            }
                            out.add(s.substring(from, at));
                            // Skipping the whole separator means matches never overlap.
                            from = at + d.length();
                        }
                    }
                }
                vm.charge(out.size());
                yield out;
            }
            case "lines" -> {
                VList out = new VList();
                // \R matches any line break, including \r\n. The -1 limit keeps trailing empty
                // lines, so "a\n" gives ["a", ""].
                for (String line : s.split("\\R", -1)) {
                    out.checkGrow(1);
                    out.add(line);
                }
                vm.charge(out.size());
                yield out;
            }
            case "chars" -> {
                VList out = new VList();
                // Chars are UTF-16 code units, so a surrogate pair yields two items.
                out.checkGrow(s.length());
                for (int i = 0; i < s.length(); i++) {
                    out.add(String.valueOf(s.charAt(i)));
                }
                vm.charge(out.size());
                yield out;
            }
            // The start position is clamped like an index, and the result is -1 when the needle is
            // absent.
            case "find" -> (double) new Finder(textArg(a, 0, "find"))
                    .in(s, clampIndex(intArg(a, 1, 0, "find"), s.length()));
            case "sub" -> {
                int start = clampIndex(intArg(a, 0, 0, "sub"), s.length());
                int end = clampIndex(intArg(a, 1, s.length(), "sub"), s.length());
                // Both bounds clamp, and a reversed range yields "". For example, "hello".sub(1,
                // -1) gives start 1 and end 4, which is "ell".
                yield end <= start ? "" : s.substring(start, end);
            }
            case "replace" -> {
                String from = textArg(a, 0, "replace");
                String to = Values.str(arg(a, 1));
                if (from.isEmpty()) {
                    yield s; // replacing "nothing" with anything is nothing new
                }
                // Count occurrences with the finder first, check the resulting length, and
                // only then build the output, charging it like `+` does.
                Finder finder = new Finder(from);
                long found = 0;
                // The count is non-overlapping: replacing "aa" in "aaaa" finds 2.
                for (int at = finder.in(s, 0); at >= 0; at = finder.in(s, at + from.length())) {
                    found++;
                }
                if (found == 0) {
                    yield s;
                }
                // The result length is worked out in long before anything is built. For s of 10
                // chars with 3 hits of a 2-char pattern replaced by 5 chars, it is 10 + 3 * 3 =
                // 19. After the check it fits an int.
                checkLength(s.length() + found * ((long) to.length() - from.length()));
                StringBuilder out = new StringBuilder((int)
                        (s.length() + found * ((long) to.length() - from.length())));
                int last = 0;
                // The second pass repeats the same scan, so it visits exactly the positions
                // counted above.
                for (int at = finder.in(s, 0); at >= 0; at = finder.in(s, at + from.length())) {
                    out.append(s, last, at).append(to);
                    last = at + from.length();
                }
                out.append(s, last, s.length());
                vm.charge(Cost.text(out.length()));
                yield out.toString();
            }
            // starts and ends use the plain String methods, and only the base scan charge applies
            // to them.
            case "starts" -> s.startsWith(textArg(a, 0, "starts"));
            case "ends" -> s.endsWith(textArg(a, 0, "ends"));
            case "contains" -> new Finder(textArg(a, 0, "contains")).in(s, 0) >= 0;
            case "repeat" -> {
                String out = repeat(s, Values.num(arg(a, 0), "repeat"));
                vm.charge(Cost.text(out.length()));
                yield out;
            }
            case "pad" -> {
                // A positive width pads on the right and a negative one on the left. For example,
                // "ab".pad(5, "xy") gives "abxyx" and pad(-5, "xy") gives "xyxab".
                int width = intArg(a, 0, 0, "pad");
                String fill = arg(a, 1) == null ? " " : textArg(a, 1, "pad");
                // Reject huge widths before any padding is built.
                long wide = Math.abs((long) width);
                if (wide > 65536L) {
                    throw new VoltException("pad width is too large (limit 65536)", 0);
                }
                // An empty fill would never make the padding grow, so the text is returned
                // unchanged.
                if (fill.isEmpty() || s.length() >= wide) {
                    yield s;
                }
                int missing = (int) wide - s.length();
                StringBuilder padding = new StringBuilder(missing);
                while (padding.length() < missing) {
                    // The last copy of fill is cut short to land exactly on missing.
                    padding.append(fill, 0, Math.min(fill.length(), missing - padding.length()));
                }
                // The charge covers the full width, not just the added part.
                vm.charge(Cost.text(wide));
                yield width >= 0 ? s + padding : padding + s;
            }
            case "code" -> {
                int i = clampIndex(intArg(a, 0, 0, "code"), s.length());
                // After clamping, only i == length is out of range, and it yields null. Otherwise
                // the result is the UTF-16 unit's numeric value.
                yield i >= s.length() ? null : (double) s.charAt(i);
            }
            case "num" -> Stdlib.parseNumber(s);
            case "str" -> s;
            default -> throw unknown(s, name);
        };
    }

    // ----- lists -----

    private static Object list(Vm vm, VList l, String name, Object[] a) {
        return switch (name) {
            case "len" -> (double) l.size();
            case "push" -> {
                // The growth check covers all the arguments before any of them is added.
                l.checkGrow(a.length);
                for (Object v : a) {
                    l.add(v);
                }
                yield l;
            }
            // On an empty list, pop, first and last return null instead of failing.
            case "pop" -> l.isEmpty() ? null : l.removeLast();
            case "first" -> l.isEmpty() ? null : l.getFirst();
            case "last" -> l.isEmpty() ? null : l.getLast();
            case "insert" -> {
                l.checkGrow(1);
                // Out-of-range positions clamp to the ends. On a 3-item list, insert(-1, x) puts x
                // at index 2, and the 1 item shifted is charged.
                int at = clampIndex(intArg(a, 0, 0, "insert"), l.size());
                vm.charge(Cost.items(l.size() - at)); // the shift
                l.add(at, arg(a, 1));
                yield l;
            }
            case "remove" -> {
                // The default -1 removes the last item. Unlike insert, an index out of range gives
                // null and leaves the list alone.
                int i = intArg(a, 0, -1, "remove");
                if (i < 0) {
                    i += l.size();
                }
                if (i < 0 || i >= l.size()) {
                    yield null;
                }
                vm.charge(Cost.items(l.size() - i)); // the shift
                yield l.remove(i);
            }
            case "contains" -> index(vm, l, arg(a, 0)) >= 0;
            case "index" -> (double) index(vm, l, arg(a, 0));
            case "join" -> {
                // The separator defaults to empty, and each item is rendered by Values.str.
                String sep = arg(a, 0) == null ? "" : textArg(a, 0, "join");
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < l.size(); i++) {
                    if (i > 0) {
                        out.append(sep);
                    }
                    out.append(Values.str(l.get(i)));
                    // Checked while building, so a few long pieces stop as early as many short ones.
                    if (out.length() > 65536) {
                        throw new VoltException("joined text is too long", 0);
                    }
                }
                vm.charge(l.size() / 4 + Cost.text(out.length())); // rendering + traversal
                yield out.toString();
            }
            case "slice" -> {
                int start = clampIndex(intArg(a, 0, 0, "slice"), l.size());
                int end = clampIndex(intArg(a, 1, l.size(), "slice"), l.size());
                vm.charge(Cost.items(Math.max(0, end - start)));
                // The slice is a new list, so later changes to it do not touch l.
                yield end <= start ? new VList() : new VList(l.subList(start, end));
            }
            case "sort" -> {
                vm.charge(l.size()); // at least one pass over the items, before any comparisons
                // Sort a copy as an array; the comparator counts the characters compared
                // between strings, stops past MAX_SORT_TEXT, and the total is charged afterwards.
                long[] chars = {0};
                // Sorting a copy means a comparator exception leaves l untouched. Writing back
                // through set keeps the same list object.
                Object[] sorted = l.toArray();
                Arrays.sort(sorted, (x, y) -> {
                    int c = Values.compare(x, y, "sort");
                    if (x instanceof String sx && y instanceof String sy) {
                        // The shorter length bounds the characters a string comparison can
                        // examine.
                        chars[0] += Math.min(sx.length(), sy.length());
                        if (chars[0] > MAX_SORT_TEXT) {
                            throw new VoltException("sort: too much text to compare (the items are too long)", 0);
                        }
                    }
                    return c;
                });
                // This charge lands only once the sort has finished.
                vm.charge(Cost.text(chars[0]));
                for (int i = 0; i < sorted.length; i++) {
                    l.set(i, sorted[i]);
                }
                yield l;
            }
            case "reverse" -> {
                vm.charge(Cost.items(l.size()));
                Collections.reverse(l);
                yield l;
            }
            case "copy" -> {
                vm.charge(Cost.items(l.size()));
                // The copy is shallow: nested lists and maps are shared.
                yield new VList(l);
            }
            case "clear" -> {
                // clear is not charged.
                l.clear();
                yield l;
            }
            case "extend" -> {
                // Any argument other than a list is rejected.
                if (arg(a, 0) instanceof VList other) {
                    l.checkGrow(other.size());
                    vm.charge(Cost.items(other.size()));
                    l.addAll(other);
                    yield l;
                }
                throw new VoltException("extend needs a list", 0);
            }
            default -> throw unknown(l, name);
        };
    }

    /**
     * This returns the first index whose item is Values.equal to v, or -1. A hit at i = 3 with a
     * 10-char string charges items(3) + text(30). A miss charges the whole list.
     */
    private static int index(Vm vm, VList l, Object v) {
        // Equality against a string walks up to 64 KB per item, so that product is charged; the
        // common numeric search stays linear in the number of items.
        long perItem = v instanceof String s ? s.length() : 0;
        for (int i = 0; i < l.size(); i++) {
            if (Values.equal(l.get(i), v)) {
                vm.charge(Cost.items(i) + Cost.text(perItem * i));
                return i;
            }
        }
        vm.charge(Cost.items(l.size()) + Cost.text(perItem * l.size()));
        return -1;
    }

    // ----- maps -----

    private static Object map(Vm vm, VMap m, String name, Object[] a) {
        return switch (name) {
            case "len" -> (double) m.size();
            case "keys" -> {
                vm.charge(Cost.items(m.size()));
                yield new VList(m.keySet());
            }
            case "values" -> {
                vm.charge(Cost.items(m.size()));
                yield new VList(m.values());
            }
            // has, get and remove all pass their key through Values.key before the lookup.
            case "has" -> m.containsKey(Values.key(arg(a, 0)));
            case "get" -> {
                Object key = Values.key(arg(a, 0));
                // The containsKey test means a key mapped to null returns null, not the default in
                // the second argument.
                yield m.containsKey(key) ? m.get(key) : arg(a, 1);
            }
            // The result is the removed value, or null when the key is absent.
            case "remove" -> m.remove(Values.key(arg(a, 0)));
            case "copy" -> {
                vm.charge(Cost.items(m.size()));
                VMap out = new VMap();
                // Like list copy, this is shallow: the values themselves are shared.
                out.putAll(m);
                yield out;
            }
            case "clear" -> {
                m.clear();
                yield m;
            }
            default -> throw unknown(m, name);
        };
    }
}
