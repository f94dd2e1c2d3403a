/*
 * Makes, saves and loads the string id a device keeps under one key in its block entity data. load
 * falls back to the id the caller supplies when nothing usable is stored.
 */
package com.melnevex.tech.computer.bus;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Stable device ids: made once when a device's block entity is created and saved with it, so a
 * program keeps addressing the same machine across reloads.
 */
public final class DeviceIds {

    private static final String KEY = "device_id";

    /** A new id: twelve hex digits of a random UUID. */
    public static String fresh() {
        // The mask keeps the low 48 bits of the UUID's high half, so the id has at most twelve hex
        // digits.
        return Long.toHexString(UUID.randomUUID().getMostSignificantBits() & 0xFFFFFFFFFFFFL)
                .toLowerCase(Locale.ROOT);
    }

    public static void save(ValueOutput out, String id) {
        out.putString(KEY, id);
    }

    /** The saved id, or {@code fallback} (the fresh one) when none was saved. */
    public static String load(ValueInput in, String fallback) {
        String id = in.getStringOr(KEY, fallback);
        // A saved but blank id counts as missing, so the fallback is returned then as well.
        return id == null || id.isBlank() ? fallback : id;
    }

    private DeviceIds() {
    }
}
