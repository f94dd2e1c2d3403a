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

/** Record fields filled from the registries rather than from the data; the stand-in's registries are global. */
public final class RegistryOps {
    private RegistryOps() {
    }

    /** A field that reads nothing and gives the registry of the key. */
    public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> retrieveGetter(ResourceKey<? extends Registry<? extends E>> key) {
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
