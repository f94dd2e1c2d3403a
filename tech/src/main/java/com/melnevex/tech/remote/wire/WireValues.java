package com.melnevex.tech.remote.wire;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversion between Gson JSON and the plain values that programs and
 * devices speak. Bounded: lists, maps, text and nesting have size caps.
 *
 * Shapes read from JSON: null -> null, booleans, numbers -> double, strings,
 * JSON arrays -> List, JSON objects -> Map.
 */
public final class WireValues {

    /** Longest text, in characters, a wire value may carry. */
    public static final int MAX_TEXT = 65536;
    /** Longest list, and biggest map. */
    public static final int MAX_ITEMS = 4096;
    /** Deepest nesting. */
    public static final int MAX_DEPTH = 8;

    private WireValues() {}

    public static Object fromJson(JsonElement e) {
        return from(e, 0);
    }

    /**
     * Depth starts at 0 for the top value and grows by one per list or map level, so a scalar may
     * sit at depth 8 but anything at depth 9 throws before being read.
     */
    private static Object from(JsonElement e, int depth) {
        if (depth > MAX_DEPTH) {
            throw new WireException("bad_request", "value nested deeper than " + MAX_DEPTH);
        }
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) {
                double d = p.getAsDouble();
                // Gson can hold NaN or infinities in a lenient parse; rejecting them keeps every
                // number that comes out finite.
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    throw new WireException("bad_request", "numbers must be finite");
                }
                return d;
            }
            String s = p.getAsString();
            if (s.length() > MAX_TEXT) {
                throw new WireException("bad_request", "text longer than " + MAX_TEXT + " characters");
            }
            return s;
        }
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            // The size is checked before any element is converted, so an oversized list fails
            // without recursing into it.
            if (a.size() > MAX_ITEMS) {
                throw new WireException("bad_request", "list longer than " + MAX_ITEMS);
            }
            List<Object> out = new ArrayList<>(a.size());
            for (JsonElement item : a) out.add(from(item, depth + 1));
            return out;
        }
        JsonObject o = e.getAsJsonObject();
        if (o.size() > MAX_ITEMS) {
            throw new WireException("bad_request", "map larger than " + MAX_ITEMS);
        }
        // A LinkedHashMap keeps the keys in the JSON object's order.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
            out.put(entry.getKey(), from(entry.getValue(), depth + 1));
        }
        return out;
    }

    /** Converts a plain value to JSON. Unknown types travel as their text form. */
    public static JsonElement toJson(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Number n) {
            double d = n.doubleValue();
            // Whole numbers travel as whole numbers: ids and counts
            // should read back as 42, not 42.0.
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return new JsonPrimitive((long) d);
            return new JsonPrimitive(d);
        }
        if (v instanceof CharSequence s) return new JsonPrimitive(s.toString());
        if (v instanceof Map<?, ?> m) {
            JsonObject o = new JsonObject();
            for (Map.Entry<?, ?> entry : m.entrySet()) {
                // Keys that are not strings are turned into text with String.valueOf, so a null
                // key becomes "null", and two keys with the same text form keep only the last
                // value.
                o.add(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return o;
        }
        if (v instanceof Iterable<?> it) {
            JsonArray a = new JsonArray();
            for (Object item : it) a.add(toJson(item));
            return a;
        }
        if (v instanceof Object[] arr) {
            JsonArray a = new JsonArray();
            for (Object item : arr) a.add(toJson(item));
            return a;
        }
        // The fallback covers any type not matched above, such as enums or records.
        return new JsonPrimitive(v.toString());
    }
}
