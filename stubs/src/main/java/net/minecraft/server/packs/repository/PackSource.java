// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource
package net.minecraft.server.packs.repository;

/** Where a pack came from. */
public enum PackSource {
    /**
     * Minecraft's PackSource is an interface whose constants also decorate pack names and say
     * whether a pack is added automatically; these enum constants carry nothing.
     */
    DEFAULT, BUILT_IN, FEATURE, WORLD, SERVER
}
