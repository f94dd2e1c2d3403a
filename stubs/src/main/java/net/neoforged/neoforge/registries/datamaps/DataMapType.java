// Stand-in for NeoForge's net.neoforged.neoforge.registries.datamaps.DataMapType
package net.neoforged.neoforge.registries.datamaps;

import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

/**
 * A kind of data attached to the entries of one registry, loaded from data files; the values
 * bound so far are kept here.
 */
public final class DataMapType<R, T> {
    private final Identifier id;
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final Codec<T> codec;
    private final Map<ResourceKey<R>, T> values = Collections.synchronizedMap(new LinkedHashMap<>());

    private DataMapType(Identifier id, ResourceKey<? extends Registry<R>> registryKey, Codec<T> codec) {
        this.id = id;
        this.registryKey = registryKey;
        this.codec = codec;
    }

    public static <R, T> Builder<R, T> builder(Identifier id, ResourceKey<? extends Registry<R>> registry, Codec<T> codec) {
        return new Builder<>(id, registry, codec);
    }

    public Identifier id() { return id; }

    public ResourceKey<? extends Registry<R>> registryKey() { return registryKey; }

    public Codec<T> codec() { return codec; }

    /** Binds {@code value} to the entry {@code key}, as loading the data files does. */
    public void bind(ResourceKey<R> key, T value) { values.put(key, value); }

    public @Nullable T get(ResourceKey<R> key) { return values.get(key); }

    /** Every bound value, by entry. */
    public Map<ResourceKey<R>, T> values() {
        synchronized (values) {
            return Map.copyOf(values);
        }
    }

    public static final class Builder<R, T> {
        private final Identifier id;
        private final ResourceKey<? extends Registry<R>> registry;
        private final Codec<T> codec;

        private Builder(Identifier id, ResourceKey<? extends Registry<R>> registry, Codec<T> codec) {
            this.id = id;
            this.registry = registry;
            this.codec = codec;
        }

        /** Also sent to clients; the stand-in keeps one copy for both sides. */
        public Builder<R, T> synced(Codec<T> networkCodec, boolean mandatory) {
            return this;
        }

        public DataMapType<R, T> build() {
            return new DataMapType<>(id, registry, codec);
        }
    }
}
