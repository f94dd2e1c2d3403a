// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegistryBuilder
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Makes a mod's own registry. */
public class RegistryBuilder<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private boolean sync;

    public RegistryBuilder(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Whether clients get its contents; the stand-in keeps one copy for both sides. */
    public RegistryBuilder<T> sync(boolean sync) {
        this.sync = sync;
        return this;
    }

    /** The registry, kept with the game's so its registration event fires like theirs. */
    public Registry<T> create() {
        // NeoForge builds a new registry here; the stub returns the one forKey finds.
        return BuiltInRegistries.forKey(key);
    }
}
