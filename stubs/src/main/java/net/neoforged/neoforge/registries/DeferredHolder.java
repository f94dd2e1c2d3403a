// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry entry known by key before registration; resolves once the registry holds it. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    @SuppressWarnings("unchecked")
    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registry, Identifier id) {
        return new DeferredHolder<>(ResourceKey.create((ResourceKey<Registry<R>>) registry, id));
    }

    @SuppressWarnings("unchecked")
    private ResourceKey<Registry<R>> registryKey() {
        return (ResourceKey<Registry<R>>) (ResourceKey<?>) ResourceKey.createRegistryKey(key.registry());
    }


    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        // Looks the entry up again on each call and throws IllegalStateException when it is
        // absent, unlike NeoForge's holder, which binds once and throws NullPointerException for
        // an unbound value.
        return (T) BuiltInRegistries.forKey(registryKey()).getOptional(key.identifier())
                .orElseThrow(() -> new IllegalStateException("Registry entry not present: " + key.identifier()));
    }

    @Override
    public R value() { return get(); }

    public Identifier getId() { return key.identifier(); }
    public ResourceKey<R> getKey() { return key; }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override
    public boolean equals(Object o) { return o instanceof DeferredHolder<?, ?> other && other.key == key; }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return "DeferredHolder{" + key + "}"; }
}
