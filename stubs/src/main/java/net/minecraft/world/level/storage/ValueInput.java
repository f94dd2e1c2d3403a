// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

/** Where an object reads its saved fields back; absent or unreadable fields give the fallback. */
public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    Optional<ValueInput> child(String key);

    ValueInput childOrEmpty(String key);

    boolean getBooleanOr(String key, boolean fallback);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    String getStringOr(String key, String fallback);

    Optional<String> getString(String key);

    java.util.Set<String> keySet();

    /** The list under {@code key}, values read with {@code codec}; empty when absent. */
    <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec);

    default <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return list(key, codec).orElseGet(() -> TypedInputList.of(java.util.List.of()));
    }

    /** The nested objects listed under {@code key}; none when absent. */
    ValueInputList childrenListOrEmpty(String key);

    /** Values read from a saved list (those that failed to read are skipped). */
    interface TypedInputList<T> extends Iterable<T> {
        java.util.stream.Stream<T> stream();

        @Override
        default java.util.Iterator<T> iterator() {
            return stream().iterator();
        }

        static <T> TypedInputList<T> of(java.util.List<T> values) {
            java.util.List<T> copy = java.util.List.copyOf(values);
            return copy::stream;
        }
    }

    /** Nested objects read from a saved list. */
    interface ValueInputList extends Iterable<ValueInput> {
        java.util.stream.Stream<ValueInput> stream();

        @Override
        default java.util.Iterator<ValueInput> iterator() {
            return stream().iterator();
        }
    }

    java.util.Optional<int[]> getIntArray(String key);
}
