// Stand-in for NeoForge's net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes
package net.neoforged.neoforgespi.locating;

import org.jspecify.annotations.Nullable;

/** How a mod file was found: inside which other file, if any. */
public record ModFileDiscoveryAttributes(@Nullable IModFile parent) {
}
