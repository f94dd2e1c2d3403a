// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPresets
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The keys of the game's own world types. */
public final class WorldPresets {
    public static final ResourceKey<WorldPreset> NORMAL =
            ResourceKey.create(Registries.WORLD_PRESET, Identifier.withDefaultNamespace("normal"));

    private WorldPresets() {
    }
}
