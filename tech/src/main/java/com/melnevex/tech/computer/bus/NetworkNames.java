/*
 * Per-level saved map from packed block positions to device names, created and loaded through the
 * level's data storage. Each static accessor fetches that storage on every call. set cleans the
 * name before storing it and marks the data dirty only when something actually changes. matches
 * compares labels loosely, for finding a device by name.
 */
package com.melnevex.tech.computer.bus;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * The names players and programs give devices, kept per level by block position so a machine keeps
 * its name across reloads and can be found by it.
 */
public final class NetworkNames extends SavedData {

    /** The longest name kept. */
    public static final int MAX_LENGTH = 32;

    /**
     * On disk the keys are the decimal text of BlockPos.asLong, because the string map codec needs
     * string keys; loading parses them back.
     */
    private static final Codec<NetworkNames> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(NetworkNames::new, n -> {
                Map<String, String> out = new HashMap<>();
                n.names.forEach((pos, name) -> out.put(Long.toString(pos), name));
                return out;
            });

    public static final SavedDataType<NetworkNames> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "network_names"),
            NetworkNames::new,
            CODEC);

    private final Map<Long, String> names = new HashMap<>();

    public NetworkNames() {
    }

    /**
     * The codec uses this constructor on load to parse each key back into a packed position.
     */
    private NetworkNames(Map<String, String> saved) {
        saved.forEach((pos, name) -> {
            try {
                names.put(Long.parseLong(pos), name);
            } catch (NumberFormatException ignored) {
                // a damaged key is dropped rather than failing the whole level
            }
        });
    }

    private static NetworkNames of(ServerLevel level) {
        // The first request for a level creates empty data and registers it with the level's
        // storage.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** The name at {@code pos}, or null when it has none. */
    public static @Nullable String get(ServerLevel level, BlockPos pos) {
        return of(level).names.get(pos.asLong());
    }

    /** The name at {@code pos}, or {@code fallback}. */
    public static String getOr(ServerLevel level, BlockPos pos, String fallback) {
        String name = get(level, pos);
        return name == null ? fallback : name;
    }

    /**
     * Names the device at {@code pos}: the name is trimmed and cut to {@link #MAX_LENGTH}
     * characters; a blank name clears it. Returns the name now kept, or null when cleared.
     */
    public static @Nullable String set(ServerLevel level, BlockPos pos, @Nullable String name) {
        NetworkNames data = of(level);
        String clean = clean(name);
        if (clean.isEmpty()) {
            // Clearing a position that had no name changes nothing, so the data stays clean.
            if (data.names.remove(pos.asLong()) != null) {
                data.setDirty();
            }
            return null;
        }
        // put returns the previous name, and an equal one means nothing changed, so no save is
        // scheduled. For example, renaming "Pump" to " Pump " cleans to "Pump" and leaves the data
        // clean.
        if (!clean.equals(data.names.put(pos.asLong(), clean))) {
            data.setDirty();
        }
        return clean;
    }

    /** Whether a label answers to {@code ref}: the same text, ignoring case and outer spaces. */
    public static boolean matches(@Nullable String label, @Nullable String ref) {
        if (label == null || ref == null) {
            return false;
        }
        String a = label.strip();
        // A blank label never matches, not even a blank ref. For example, " Main Bank " matches
        // "main bank".
        return !a.isEmpty() && a.toLowerCase(Locale.ROOT).equals(ref.strip().toLowerCase(Locale.ROOT));
    }

    private static String clean(@Nullable String name) {
        if (name == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Outer whitespace is stripped first, then control characters such as tabs and newlines
        // are removed wherever they appear.
        name.strip().codePoints().filter(c -> !Character.isISOControl(c)).forEach(out::appendCodePoint);
        String s = out.toString();
        // Cutting to 32 characters can leave a trailing space, which is stripped again. For
        // example, 31 letters, a space and more text keeps just the 31 letters.
        return s.length() > MAX_LENGTH ? s.substring(0, MAX_LENGTH).strip() : s;
    }
}
