// Stand-in for Minecraft's net.minecraft.core.Registry
package net.minecraft.core;

import net.neoforged.neoforge.registries.datamaps.DataMapType;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Entries of one kind by id, in registration order. */
public interface Registry<T> extends Iterable<T>, HolderGetter<T> {
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    T getValue(Identifier id);

    Optional<T> getOptional(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    /** The entries of a tag, when it is bound. */
    Optional<java.util.List<Holder<T>>> get(net.minecraft.tags.TagKey<T> tag);

    /** The entries of a tag; none when it is not bound. */
    default Iterable<Holder<T>> getTagOrEmpty(net.minecraft.tags.TagKey<T> tag) {
        return get(tag).orElse(java.util.List.of());
    }

    boolean containsKey(Identifier id);

    /** Whether an entry is registered under the key's id. */
    default boolean containsKey(net.minecraft.resources.ResourceKey<T> key) {
        return containsKey(key.identifier());
    }

    int getId(T value);

    T byId(int id);

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Holder<T> wrapAsHolder(T value);

    /** An entry of this registry, written as its id. */
    default com.mojang.serialization.Codec<T> byNameCodec() {
        // An unknown id decodes to null, or to the default entry where one is set, unlike
        // Minecraft, whose codec fails with an error.
        return Identifier.CODEC.xmap(this::getValue, this::getKey);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return ((MappedRegistry<T>) registry).add(id, value);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((MappedRegistry<V>) registry).add(id, value);
        return value;
    }

    /** Every value {@code type} binds in this registry, by entry. */
    default <A> Map<ResourceKey<T>, A> getDataMap(DataMapType<T, A> type) {
        return type.values();
    }

    /** The value under {@code key}, or null. */
    default T getValue(ResourceKey<T> key) {
        return getValue(key.identifier());
    }
}
