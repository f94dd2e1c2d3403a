// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldCreationContext
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/** What a world being created will be made with: its options, dimensions and registries. */
public record WorldCreationContext(WorldOptions options, WorldDimensions selectedDimensions, RegistryAccess registries) {
    public WorldCreationContext withOptions(WorldOptions options) {
        return new WorldCreationContext(options, selectedDimensions, registries);
    }

    public WorldCreationContext withDimensions(WorldDimensions dimensions) {
        return new WorldCreationContext(options, dimensions, registries);
    }
}
