// Stand-in for Minecraft's net.minecraft.core.HolderLookup
package net.minecraft.core;

/** Lookup of registered entries while saving and loading. */
public interface HolderLookup<T> extends HolderGetter<T> {
    /** The registries a save may refer to; the stand-in's registries are global. */
    interface Provider {
        /** The format {@code ops}, able to refer to these registries. */
        default <T> net.minecraft.resources.RegistryOps<T> createSerializationContext(com.mojang.serialization.DynamicOps<T> ops) {
            // Ignores this provider and takes the ops from RegistryOps.create alone, whereas
            // Minecraft binds the ops to this provider's registries.
            return net.minecraft.resources.RegistryOps.create(ops);
        }

        /** The registry under a key; the stand-in's registries are the global ones. */
        @SuppressWarnings("unchecked")
        default <T> net.minecraft.core.Registry<T> lookupOrThrow(
                net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) {
            return (net.minecraft.core.Registry<T>) net.minecraft.core.registries.BuiltInRegistries.forKey(
                    (net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<Object>>) (Object) key);
        }

        /** The registered entry under a key, if its registry holds one. */
        @SuppressWarnings("unchecked")
        default <T> java.util.Optional<Holder.Reference<T>> get(net.minecraft.resources.ResourceKey<T> key) {
            net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry =
                    (net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>>) (Object)
                            net.minecraft.resources.ResourceKey.createRegistryKey(key.registry());
            return this.<T>lookupOrThrow(registry).get(key);
        }
    }
}
