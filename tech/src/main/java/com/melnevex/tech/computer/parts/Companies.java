/*
 * Keeps a server-wide map from player UUID to company name as saved data on the overworld, stored
 * as a string-to-string map. Every read and write goes through of(), which loads the data or
 * creates it. set() cleans the name first and marks the data dirty only when the kept value
 * changes, and the level-based helpers tolerate a missing server. nameOf() falls back to the
 * player's profile name when no company is kept.
 */
package com.melnevex.tech.computer.parts;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * The company each player trades as, kept for the whole server. Parts a player makes are stamped
 * with it; a player without one stamps their own name.
 */
public final class Companies extends SavedData {

    /**
     * UUIDs are saved as string keys; on load, keys that do not parse as a UUID are dropped by the
     * private constructor.
     */
    private static final Codec<Companies> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(Companies::new, c -> {
                Map<String, String> out = new HashMap<>();
                c.names.forEach((id, name) -> out.put(id.toString(), name));
                return out;
            });

    public static final SavedDataType<Companies> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "companies"), Companies::new, CODEC);

    private final Map<UUID, String> names = new HashMap<>();

    public Companies() {
    }

    private Companies(Map<String, String> saved) {
        saved.forEach((id, name) -> {
            try {
                names.put(UUID.fromString(id), name);
            } catch (IllegalArgumentException ignored) {
                // a damaged entry is dropped
            }
        });
    }

    private static Companies of(MinecraftServer server) {
        // Always the overworld's storage, so every dimension reads and writes the same map.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** A company name as it is kept: trimmed, without control characters, at most 32 characters. */
    public static String clean(@Nullable String name) {
        if (name == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        name.strip().codePoints().filter(c -> !Character.isISOControl(c)).forEach(out::appendCodePoint);
        String s = out.toString().strip();
        // Cut to Maker.MAX_LENGTH and stripped once more, so a cut ending on a space leaves no
        // trailing space.
        return s.length() > Maker.MAX_LENGTH ? s.substring(0, Maker.MAX_LENGTH).strip() : s;
    }

    /** The player's company, or "" for none. */
    public static String get(MinecraftServer server, UUID player) {
        return of(server).names.getOrDefault(player, "");
    }

    /** Sets the player's company; a blank name clears it. Returns what is kept now. */
    public static String set(MinecraftServer server, UUID player, String name) {
        Companies data = of(server);
        String kept = clean(name);
        // An empty cleaned name removes the entry; both branches return the previous value, null
        // when there was none.
        String before = kept.isEmpty() ? data.names.remove(player) : data.names.put(player, kept);
        // Dirty only on a real change: setting the same name again, or clearing an absent one,
        // writes nothing.
        if (!kept.equals(before == null ? "" : before)) {
            data.setDirty();
        }
        return kept;
    }

    /** {@link #set} through any level of the server; null when there is no server to keep it. */
    public static @Nullable String setFrom(@Nullable Level level, UUID player, String name) {
        MinecraftServer server = level == null ? null : level.getServer();
        return server == null ? null : set(server, player, name);
    }

    /** {@link #get} through any level of the server; "" when there is none. */
    public static String getFrom(@Nullable Level level, UUID player) {
        MinecraftServer server = level == null ? null : level.getServer();
        return server == null ? "" : get(server, player);
    }

    /** What a player's work is stamped with: their company, else their own name. */
    public static String nameOf(ServerPlayer player) {
        String company = get(player.level().getServer(), player.getUUID());
        return company.isEmpty() ? player.getGameProfile().name() : company;
    }
}
