// Stand-in for Minecraft's net.minecraft.core.Holder
package net.minecraft.core;

import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.BuiltInRegistries;
import org.jspecify.annotations.Nullable;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A reference to a value, registered under a key or held directly. */
public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    /** The id it is registered under, or "[unregistered]". */
    default String getRegisteredName() {
        return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]");
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(k -> k == key).orElse(false);
    }

    /** The tags the entry is bound into, looked up in its registry; none for an unregistered value. */
    default java.util.stream.Stream<net.minecraft.tags.TagKey<T>> tags() {
        return unwrapKey().map(key -> net.minecraft.core.registries.BuiltInRegistries
                .forKey(ResourceKey.<T>createRegistryKey(key.registry())).tagsOf(value()))
                .orElse(java.util.stream.Stream.empty());
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    /** A holder for a registered entry. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
    }

    /** The value {@code type} binds to this entry; null for none or for an unregistered holder. */
    default <A> @Nullable A getData(DataMapType<T, A> type) {
        return unwrapKey().map(type::get).orElse(null);
    }

    /** Whether the value is in {@code tag}, as its registry's tags bind it. */
    default boolean is(TagKey<T> tag) {
        // Looks the value up in its registry's tags, so a direct holder whose value is registered
        // and tagged answers true, unlike Minecraft, where a direct holder is in no tag.
        return BuiltInRegistries.forKey(tag.registry()).isInTag(tag, value());
    }
}
