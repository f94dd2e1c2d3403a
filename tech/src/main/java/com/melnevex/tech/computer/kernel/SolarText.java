/*
 * Loads the five player-visible solar labels from the bundled English language JSON the first time
 * labels() is called, then keeps them. A missing resource, an unreadable file, or any label that
 * is absent, not a string, or blank throws IllegalStateException, so a broken language file fails
 * at first use rather than showing empty text.
 */
package com.melnevex.tech.computer.kernel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Player-visible solar labels, read from the English language file.
 */
public final class SolarText {
    /**
     * The labels the solar state describes itself with.
     */
    public record Labels(String horizontal, String normal, String eclipse, String pending, String belowHorizon) {
    }
    private SolarText() {
    }

    /**
     * The labels, loaded once on first use.
     */
    public static Labels labels() {
        return Loaded.LABELS;
    }

    /**
     * The holder's static field is set when the JVM first initializes this class, which happens on
     * the first labels() call, so load runs once without explicit locking.
     */
    private static final class Loaded {
        static final Labels LABELS = load();
    }

    private static Labels load() {
        try (InputStream input = SolarText.class.getResourceAsStream("/assets/melnevex_tech/lang/en_us.json")) {
            if (input == null) {
                throw new IllegalStateException("missing Hard Hoof solar language resource");
            }
            // Malformed JSON surfaces as Gson's runtime parse exception, not through the
            // IOException branch below.
            JsonObject language = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            return new Labels(text(language, "horizontal"),
                    text(language, "normal"),
                    text(language, "eclipse"),
                    text(language, "pending"),
                    text(language, "below_horizon"));
        } catch (IOException exception) {
            throw new IllegalStateException("cannot read Hard Hoof solar language resource", exception);
        }
    }

    private static String text(JsonObject language, String name) {
        // Each label lives under "melnevex_tech.sky." plus its name, e.g.
        // "melnevex_tech.sky.below_horizon".
        String key = "melnevex_tech.sky." + name;
        JsonElement value = language.get(key);
        // Rejects, in order: an absent key, an object or array, a number or boolean, and a blank
        // string such as "  ".
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString() || value.getAsString().isBlank()) {
            throw new IllegalStateException("missing solar label " + key);
        }
        return value.getAsString();
    }
}
