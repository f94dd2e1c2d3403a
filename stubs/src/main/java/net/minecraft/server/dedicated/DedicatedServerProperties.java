// Stand-in for Minecraft's net.minecraft.server.dedicated.DedicatedServerProperties
package net.minecraft.server.dedicated;

import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/** The settings of a dedicated server, as read from its properties file. */
public class DedicatedServerProperties {
    /** The world type and generator settings the properties name for a new world. */
    public record WorldDimensionData(JsonObject generatorSettings, String levelType) {
        /** The dimensions of the world type named by {@code levelType}. */
        public WorldDimensions create(HolderLookup.Provider registries) {
            ResourceKey<WorldPreset> key = ResourceKey.create(Registries.WORLD_PRESET, Identifier.parse(levelType));
            WorldPreset preset = registries.get(key)
                    .orElseThrow(() -> new IllegalStateException("Unknown world type: " + levelType)).value();
            return preset.createWorldDimensions();
        }
    }
}
