/*
 * Validates world-creation JSON and uses it to rebuild the planet overworld. It first checks that
 * the preset identifier names a planet preset and that the request is not empty. The request's
 * keys are then checked against the allowed names. The preset generator's settings are encoded to
 * JSON, the request is merged over them, and the result is decoded back into settings. Those
 * settings choose the dimension type, and a new generator and biome source replace the Overworld
 * stem.
 */
package com.melnevex.portals.dim.planet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

/**
 * Planet parameters entered in world creation. The requested document is merged over the preset's
 * settings and parsed with the settings codec; unknown or null keys are rejected.
 */
public final class PlanetCreation {
    /**
     * Top-level keys accepted in a request; any other key is rejected before merging.
     */
    private static final Set<String> FIELDS = Set.of("seed", "size_x", "size_z",
            "terrain", "climate", "ocean", "caves", "structures", "generation", "continents",
            "rivers", "biome_size", "tectonics", "hydrology", "orbit", "traversable_centre", "layout");

    /**
     * Only these two fields have their sub-keys checked; objects under other fields reach the
     * codec unchecked here.
     */
    private static final Map<String, Set<String>> NESTED_FIELDS = Map.of(
            "orbit", Set.of("seasons", "tilt", "year_days"),
            "tectonics", Set.of("total", "continental", "oceanic"));

    private PlanetCreation() {
    }

    /** Whether the configured preset is one of the planet presets. */
    public static boolean accepts(String configuredPreset) {
        // A malformed preset string parses to null and yields false rather than throwing.
        Identifier id = Identifier.tryParse(configuredPreset);
        return id != null && (id.equals(PlanetWorlds.WORLD_TYPE.identifier())
                || id.equals(PlanetWorlds.TALL_WORLD_TYPE.identifier())
                || id.equals(PlanetWorlds.COMPACT_WORLD_TYPE.identifier())
                || id.equals(PlanetWorlds.DEEP_WORLD_TYPE.identifier()));
    }

    /**
     * Applies a document from the create-world screen. A field that cannot be parsed fails with an
     * exception rather than being ignored. An empty document leaves the dimensions unchanged.
     */
    public static WorldDimensions configure(HolderLookup.Provider registries, String configuredPreset,
            JsonObject requested, WorldDimensions dimensions) {
        if (!accepts(configuredPreset) || requested.isEmpty()) {
            return dimensions;
        }

        // The preset generator's settings supply every default, so a planet generator is required
        // here.
        LevelStem selected = dimensions.get(LevelStem.OVERWORLD)
                .orElseThrow(() -> new IllegalStateException("Hard Hoof planet preset has no Overworld"));
        if (!(selected.generator() instanceof PlanetChunkGenerator planet)) {
            throw new IllegalStateException("Hard Hoof planet preset has no planet generator: " + configuredPreset);
        }

        PlanetSettings settings = settings(planet.settings(), requested);
        // The dimension type follows the settings: tall planets get their own type, others the
        // overworld type.
        Holder.Reference<DimensionType> type = registries.lookupOrThrow(Registries.DIMENSION_TYPE)
                .getOrThrow(settings.isTall() ? PlanetWorlds.typeFor(settings) : BuiltinDimensionTypes.OVERWORLD);
        PlanetChunkGenerator generator = new PlanetChunkGenerator(
                new PlanetBiomeSource(registries.lookupOrThrow(Registries.BIOME), settings),
                settings,
                true);
        return new WorldDimensions(WorldDimensions.withOverworld(dimensions.dimensions(), type, generator));
    }

    public static PlanetSettings settings(PlanetSettings defaults, JsonObject requested) {
        try {
            // Key checks run before the merge, so a misspelt key fails instead of being carried
            // silently into the merged document.
            requireKnown(requested, FIELDS, "");
            for (Map.Entry<String, Set<String>> nested : NESTED_FIELDS.entrySet()) {
                JsonElement supplied = requested.get(nested.getKey());
                // A non-object value for orbit or tectonics skips the sub-key check and is left
                // for the codec to accept or refuse.
                if (supplied != null && supplied.isJsonObject()) {
                    requireKnown(supplied.getAsJsonObject(), nested.getValue(), nested.getKey() + ".");
                }
            }

            // Encoding the defaults gives a complete object, so the request only has to name what
            // changes. For example, {"orbit":{"tilt":10}} replaces tilt while the default seasons
            // and year_days stay.
            JsonObject merged = PlanetSettings.CODEC.encodeStart(JsonOps.INSTANCE, defaults)
                    .getOrThrow().getAsJsonObject();
            merge(merged, requested);
            return PlanetSettings.CODEC.parse(JsonOps.INSTANCE, merged).getOrThrow();
        } catch (RuntimeException failure) {
            // Report what to fix in the message; the cause is kept.
            throw new IllegalArgumentException("Invalid generator-settings for a Hard Hoof planet: " + failure.getMessage(), failure);
        }
    }

    private static void requireKnown(JsonObject supplied, Set<String> allowed, String prefix) {
        for (String field : supplied.keySet()) {
            if (!allowed.contains(field)) {
                throw new IllegalArgumentException("unknown setting '" + prefix + field + "'");
            }
            // Rejecting JSON null stops it from replacing a default during the merge.
            if (supplied.get(field).isJsonNull()) {
                throw new IllegalArgumentException("null setting '" + prefix + field + "'");
            }
        }
    }

    private static void merge(JsonObject defaults, JsonObject requested) {
        for (Map.Entry<String, JsonElement> field : requested.entrySet()) {
            JsonElement previous = defaults.get(field.getKey());
            JsonElement replacement = field.getValue();
            // Recursion happens only when both sides are objects; any other value, such as an
            // array, replaces the default whole.
            if (previous != null && previous.isJsonObject() && replacement.isJsonObject()) {
                merge(previous.getAsJsonObject(), replacement.getAsJsonObject());
            } else {
                // The deep copy keeps the merged tree from sharing elements with the caller's
                // request.
                defaults.add(field.getKey(), replacement.deepCopy());
            }
        }
    }
}
