// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ICapabilityProvider
package net.neoforged.neoforge.capabilities;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C extends @Nullable Object, T> {
    @Nullable T getCapability(O object, C context);
}
