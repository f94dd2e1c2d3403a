// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** The loaded packs' resources, by id. */
public interface ResourceManager {
    /** The top resource under {@code id}, if any pack has one. */
    Optional<Resource> getResource(Identifier id);
}
