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
    /** The world type ({@code level-type}) and generator settings ({@code generator-settings}) of a new world. */
    public final WorldDimensionData worldDimensionData;

    public DedicatedServerProperties(java.util.Properties properties) {
        this.worldDimensionData = new WorldDimensionData(
                com.google.gson.JsonParser.parseString(properties.getProperty("generator-settings", "{}")).getAsJsonObject(),
                properties.getProperty("level-type", "minecraft:normal"));
    }

    /** The settings in the file; where it is missing, the defaults. */
    public static DedicatedServerProperties fromFile(java.nio.file.Path path) {
        java.util.Properties properties = new java.util.Properties();
        if (java.nio.file.Files.exists(path)) {
            try (java.io.Reader in = java.nio.file.Files.newBufferedReader(path)) {
                properties.load(in);
            } catch (java.io.IOException e) {
                // A read failure throws here; Minecraft logs it and goes on with the defaults.
                throw new java.io.UncheckedIOException(e);
            }
        }
        return new DedicatedServerProperties(properties);
    }

    /** The world type and generator settings the properties name for a new world. */
    public record WorldDimensionData(JsonObject generatorSettings, String levelType) {
        /** The dimensions of the world type named by {@code levelType}. */
        public WorldDimensions create(HolderLookup.Provider registries) {
            ResourceKey<WorldPreset> key = ResourceKey.create(Registries.WORLD_PRESET, Identifier.parse(levelType));
            // An unknown world type throws here, unlike Minecraft, which falls back to the normal
            // preset; generatorSettings is never read, so settings such as a flat world's layers
            // have no effect.
            WorldPreset preset = registries.get(key)
                    .orElseThrow(() -> new IllegalStateException("Unknown world type: " + levelType)).value();
            return preset.createWorldDimensions();
        }
    }
}
