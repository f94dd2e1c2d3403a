// Stand-in for Minecraft's net.minecraft.core.RegistryAccess
package net.minecraft.core;

/** Access to a world's registries; the stand-in's registries are the global ones. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess GLOBAL = new RegistryAccess() { };
}
