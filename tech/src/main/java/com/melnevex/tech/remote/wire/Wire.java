package com.melnevex.tech.remote.wire;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/**
 * The remote protocol's constants and JSON helpers.
 *
 * <p>Messages are {@code {"t": type, ...}} JSON objects, sealed by {@link SecureChannel} after the
 * {@link Handshake}.
 */
public final class Wire {
    private Wire() {}

    public static final String PROTOCOL = "hhida";
    public static final int VERSION = 1;

    /** WebSocket subprotocol offer: {@code "hhida.1"}. */
    public static final String SUBPROTOCOL = PROTOCOL + "." + VERSION;

    /** WebSocket upgrade path on the listener port. */
    public static final String PATH = "/ida";

    /** Anything larger than a megabyte is not this protocol. */
    public static final int MAX_MESSAGE = 1 << 20;

    /** One session's inbound budget. */
    public static final int MAX_MESSAGES_PER_SECOND = 200;

    /**
     * HTML escaping is off so characters like < and & travel as written.
     */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static byte[] encode(JsonObject message) {
        return GSON.toJson(message).getBytes(StandardCharsets.UTF_8);
    }

    public static JsonObject decode(byte[] bytes) {
        try {
            JsonElement e = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) {
                throw new WireException("bad_request", "a message must be a JSON object");
            }
            return e.getAsJsonObject();
        } catch (RuntimeException e) {
            // Our own refusal passes through; any other failure is a bad request.
            if (e instanceof WireException w) {
                throw w;
            }
            throw new WireException("bad_request", "a message is not JSON: " + e.getMessage());
        }
    }

    /** The message builder: {@code msg("edit", "path", path, "value", json)}. */
    public static JsonObject msg(String type, Object... keyValues) {
        var o = new JsonObject();
        o.addProperty("t", type);
        // Pairs are read two at a time; a trailing key without a value is dropped.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            o.add(String.valueOf(keyValues[i]), WireValues.toJson(keyValues[i + 1]));
        }
        return o;
    }

    /** {@code t}, or empty when it is missing or not a primitive. */
    public static String type(JsonObject message) {
        JsonElement t = message.get("t");
        // An object or array under t counts as missing and gives the empty type.
        return t != null && t.isJsonPrimitive() ? t.getAsString() : "";
    }

    /** An error reply to the request {@code re}. */
    public static JsonObject error(String re, String code, String message) {
        return msg("error", "re", re, "code", code, "message", message);
    }
}
