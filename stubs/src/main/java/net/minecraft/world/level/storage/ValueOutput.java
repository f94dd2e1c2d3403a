// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import org.jspecify.annotations.Nullable;

/** Where an object writes its saved fields. */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    default <T> void storeNullable(String key, Codec<T> codec, @Nullable T value) {
        if (value != null) store(key, codec, value);
    }

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    /** A nested object under {@code key}. */
    ValueOutput child(String key);

    void discard(String key);

    /** A list of values under {@code key}, each written with {@code codec}. */
    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    /** A list of nested objects under {@code key}. */
    ValueOutputList childrenList(String key);

    /** A list being written value by value. */
    interface TypedOutputList<T> {
        void add(T value);
    }

    /** A list of nested objects being written one by one. */
    interface ValueOutputList {
        /** A fresh nested object at the end of the list. */
        ValueOutput addChild();

        /** Drops the last nested object again. */
        void discardLast();
    }

    void putIntArray(String key, int[] value);
}
