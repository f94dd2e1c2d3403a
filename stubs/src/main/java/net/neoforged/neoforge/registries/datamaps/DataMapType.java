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

    /**
     * NeoForge keeps values on the registry, read through getData; here the type holds them.
     */
    public @Nullable T get(ResourceKey<R> key) {
        load();
        return values.get(key);
    }

    /** Every bound value, by entry. */
    public Map<ResourceKey<R>, T> values() {
        load();
        synchronized (values) {
            return Map.copyOf(values);
        }
    }

    private volatile boolean loaded;

    /**
     * Binds, on first use, the values of every {@code data/<namespace>/data_maps/<registry>/<name>.json} on the
     * class path, as a data-pack load does: {@code {"values": {"<id>": value}}}; an id not registered is left out.
     */
    private void load() {
        // NeoForge refills data maps on each data-pack reload; the stub reads the files once and
        // keeps them.
        if (loaded) return;
        synchronized (this) {
            if (loaded) return;
            loaded = true;
            String file = "data/" + id.getNamespace() + "/data_maps/" + registryKey.identifier().getPath() + "/" + id.getPath() + ".json";
            net.minecraft.core.Registry<R> registry = net.minecraft.core.registries.BuiltInRegistries.forKey(registryKey);
            try {
                for (java.net.URL url : java.util.Collections.list(DataMapType.class.getClassLoader().getResources(file))) {
                    try (java.io.Reader in = new java.io.InputStreamReader(url.openStream(), java.nio.charset.StandardCharsets.UTF_8)) {
                        // Only plain ids under values are read; NeoForge also takes tag keys, a
                        // replace flag and a remove list.
                        for (var entry : com.google.gson.JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("values").entrySet()) {
                            Identifier entryId = Identifier.parse(entry.getKey());
                            if (!registry.containsKey(entryId)) continue;
                            values.put(ResourceKey.create(registryKey, entryId), codec.parse(com.mojang.serialization.JsonOps.INSTANCE, entry.getValue())
                                    .getOrThrow(message -> new IllegalStateException("Failed to load " + id + " for " + entryId + ": " + message)));
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Failed to read " + file, e);
            }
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
            // networkCodec and mandatory are ignored; NeoForge keeps them for client sync.
            return this;
        }

        public DataMapType<R, T> build() {
            return new DataMapType<>(id, registry, codec);
        }
    }
}
