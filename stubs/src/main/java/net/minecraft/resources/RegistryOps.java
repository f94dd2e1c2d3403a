// Stand-in for Minecraft's net.minecraft.resources.RegistryOps
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * A data format that may refer to registries, and record fields filled from the registries rather
 * than from the data; the stand-in's registries are global, so the format is the wrapped one.
 */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    /** The format {@code delegate}, reading and writing registry references. */
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate) {
        return delegate instanceof RegistryOps<T> ops ? ops : new RegistryOps<>(delegate);
    }

    @Override public T empty() { return delegate.empty(); }

    @Override public T createNumeric(Number value) { return delegate.createNumeric(value); }

    @Override public T createString(String value) { return delegate.createString(value); }

    @Override public T createBoolean(boolean value) { return delegate.createBoolean(value); }

    @Override public T createList(java.util.stream.Stream<T> values) { return delegate.createList(values); }

    @Override public T createMap(Map<T, T> values) { return delegate.createMap(values); }

    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }

    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }

    @Override public DataResult<java.util.stream.Stream<T>> getStream(T input) { return delegate.getStream(input); }

    @Override
    public DataResult<java.util.stream.Stream<com.mojang.datafixers.util.Pair<T, T>>> getMapValues(T input) {
        return delegate.getMapValues(input);
    }

    /** A field that reads nothing and gives the registry of the key. */
    public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> retrieveGetter(ResourceKey<? extends Registry<? extends E>> key) {
        // The registry is taken from the global registries once, when the field is built, so
        // decoding works with any format; in the game the getter comes from the decoding
        // RegistryOps' own registry lookup, and decoding fails when the ops are not RegistryOps.
        @SuppressWarnings("unchecked")
        HolderGetter<E> registry = (HolderGetter<E>) (Object) BuiltInRegistries.forKey(
                (ResourceKey<? extends Registry<Object>>) (Object) key);
        return new RecordCodecBuilder<>(fixed(registry), o -> registry);
    }

    /** A field that reads nothing and gives one registered entry. */
    public static <E, O> RecordCodecBuilder<O, Holder.Reference<E>> retrieveElement(ResourceKey<E> key) {
        @SuppressWarnings("unchecked")
        Registry<E> registry = (Registry<E>) (Object) BuiltInRegistries.forKey(
                ResourceKey.createRegistryKey(key.registry()));
        return new RecordCodecBuilder<>(new MapCodec<>() {
            @Override
            public <T> DataResult<Holder.Reference<E>> decode(DynamicOps<T> ops, Map<String, T> fields) {
                return registry.get(key).map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Missing registry element " + key));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Holder.Reference<E> input, DynamicOps<T> ops, Map<String, T> fields) {
                return DataResult.success(fields);
            }
        }, o -> registry.getOrThrow(key));
    }

    private static <A> MapCodec<A> fixed(A value) {
        return MapCodec.unit(value);
    }
}
