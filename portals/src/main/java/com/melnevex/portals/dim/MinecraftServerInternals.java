/*
 * Reaches MinecraftServer's private storageSource field by reflection. The Field is cached after
 * the first lookup, and any failure is turned into an IllegalStateException.
 */
package com.melnevex.portals.dim;

import java.lang.reflect.Field;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

/** Reads the parts of the running server that it keeps to itself. */
public final class MinecraftServerInternals {
    private static volatile Field storageSource;

    private MinecraftServerInternals() {
    }

    /** The save directory access of the running world, which a new level is written through. */
    public static LevelStorageSource.LevelStorageAccess storageSource(MinecraftServer server) {
        try {
            Field field = storageSource;
            // Two threads may both find the cache empty and each look the field up; they store
            // equivalent Fields, so either one serves later reads.
            if (field == null) {
                field = MinecraftServer.class.getDeclaredField("storageSource");
                field.setAccessible(true);
                storageSource = field;
            }
            return (LevelStorageSource.LevelStorageAccess) field.get(server);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // RuntimeException is caught too, so a missing field, a refused setAccessible and a
            // wrong type all surface as this one exception, with the cause attached.
            throw new IllegalStateException("MelneVex portals: cannot reach the server's world storage", failure);
        }
    }
}
