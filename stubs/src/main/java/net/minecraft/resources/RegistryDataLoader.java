// Stand-in for Minecraft's net.minecraft.resources.RegistryDataLoader
package net.minecraft.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * Loads the data-pack registries a server starts with from the {@code data/<namespace>/<registry>/<name>.json}
 * files on the class path (the game's own data and every mod's): dimension types, biomes, flat presets, noise
 * settings, multi-noise parameter lists, dimensions and world types.
 */
public final class RegistryDataLoader {
    private RegistryDataLoader() {
    }

    /**
     * Registers each entry not registered yet; a file that does not decode is an error, as for the game. A
     * dimension whose generator's codec is not registered (no mod registration ran) is left out.
     */
    public static void load(ClassLoader loader) {
        load(loader, Registries.DIMENSION_TYPE, "dimension_type", DimensionType.DIRECT_CODEC, true);
        load(loader, Registries.BIOME, "worldgen/biome", Biome.DIRECT_CODEC, true);
        load(loader, Registries.FLAT_LEVEL_GENERATOR_PRESET, "worldgen/flat_level_generator_preset",
                net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPreset.DIRECT_CODEC, true);
        load(loader, Registries.NOISE_SETTINGS, "worldgen/noise_settings",
                net.minecraft.world.level.levelgen.NoiseGeneratorSettings.DIRECT_CODEC, true);
        load(loader, Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, "worldgen/multi_noise_biome_source_parameter_list",
                net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList.DIRECT_CODEC, true);
        load(loader, Registries.LEVEL_STEM, "dimension", LevelStem.CODEC, false);
        load(loader, Registries.WORLD_PRESET, "worldgen/world_preset",
                net.minecraft.world.level.levelgen.presets.WorldPreset.DIRECT_CODEC, false);
    }

    private static <T> void load(ClassLoader loader, ResourceKey<? extends Registry<T>> key, String folder, Codec<T> codec,
            boolean strict) {
        MappedRegistry<T> registry = BuiltInRegistries.forKey(key);
        for (String file : files(loader)) {
            // data/<namespace>/<folder>/<name>.json
            String rest = file.substring("data/".length());
            int slash = rest.indexOf('/');
            if (slash < 0 || !rest.endsWith(".json") || !rest.startsWith(folder + "/", slash + 1)) continue;
            String name = rest.substring(slash + 1 + folder.length() + 1, rest.length() - ".json".length());
            // Files in subfolders are skipped, while Minecraft loads them with the subfolder kept
            // in the id's path.
            if (name.contains("/")) continue;
            Identifier id = Identifier.fromNamespaceAndPath(rest.substring(0, slash), name);
            if (registry.containsKey(id)) continue;
            // getResource opens the first copy on the class path, so when several packs hold one
            // file the first found wins; Minecraft takes the top-most pack's copy.
            try (InputStream in = loader.getResource(file).openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // Plain JsonOps is used; Minecraft decodes with RegistryOps, through which a file
                // can name entries of other registries by id.
                var result = codec.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader));
                if (!strict && result.result().isEmpty()) continue;
                // Fails at the first bad file, while Minecraft gathers all registries' load errors
                // into one report.
                T value = result.getOrThrow(message -> new IllegalStateException("Failed to load " + id + " of " + key + ": " + message));
                // Entries go into the shared built-in registry and outlive the server; Minecraft
                // builds these registries afresh for each server.
                Registry.register(registry, id, value);
            } catch (IOException e) {
                throw new IllegalStateException("Failed to read " + file, e);
            }
        }
    }

    /**
     * Binds the tags of {@code data/<namespace>/tags/<registry>/<name>.json} into their registries, as a server's
     * data-pack load does: plain ids, ids in {@code {"id": ...}} objects and {@code #tag} references. An id not
     * registered is left out.
     */
    public static void loadTags(ClassLoader loader) {
        java.util.Map<net.minecraft.tags.TagKey<?>, List<String>> read = new java.util.LinkedHashMap<>();
        // One tag may stand in several packs (the game's and mods'): every copy adds its values.
        for (String file : new java.util.LinkedHashSet<>(files(loader))) {
            String rest = file.substring("data/".length());
            int slash = rest.indexOf('/');
            if (slash < 0 || !rest.endsWith(".json") || !rest.startsWith("tags/", slash + 1)) continue;
            String path = rest.substring(slash + 1 + "tags/".length(), rest.length() - ".json".length());
            MappedRegistry<?> registry = null;
            for (MappedRegistry<?> each : BuiltInRegistries.all()) {
                // Only the registry's path is matched; Minecraft keeps the tags of a registry
                // outside the minecraft namespace under tags/<its namespace>/<its path>.
                String folder = each.key().identifier().getPath() + "/";
                if (path.startsWith(folder) && (registry == null || folder.length() > registry.key().identifier().getPath().length() + 1)) {
                    registry = each;
                }
            }
            if (registry == null) continue;
            Identifier id = Identifier.fromNamespaceAndPath(rest.substring(0, slash),
                    path.substring(registry.key().identifier().getPath().length() + 1));
            List<String> values = new ArrayList<>();
            try {
                // Every copy's values are merged; the replace flag, with which Minecraft drops
                // lower packs' values for a tag, is not read.
                for (URL copy : Collections.list(loader.getResources(file))) {
                    try (InputStream in = copy.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        for (var value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                            // An object entry's required flag is not read; Minecraft fails the
                            // whole tag when a required id is missing.
                            values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Failed to read " + file, e);
            }
            read.computeIfAbsent(net.minecraft.tags.TagKey.create(cast(registry.key()), id), k -> new ArrayList<>()).addAll(values);
        }
        for (var tag : read.keySet()) bind(tag, read);
    }

    /** The biome modifiers applied: the biomes stay registered from one server to the next, so each applies once. */
    private static final java.util.Set<String> MODIFIERS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Applies NeoForge's biome modifiers of {@code data/<namespace>/neoforge/biome_modifier/<name>.json} once the tags
     * are bound: a {@code neoforge:add_spawns} adds its list of {@code spawners} (each as a biome's) to each biome of its
     * {@code biomes} (an id or a {@code #tag}); other types are left out.
     */
    public static void loadBiomeModifiers(ClassLoader loader) {
        MappedRegistry<Biome> biomes = BuiltInRegistries.forKey(Registries.BIOME);
        for (String file : files(loader)) {
            String rest = file.substring("data/".length());
            if (!rest.endsWith(".json") || !rest.startsWith("neoforge/biome_modifier/", rest.indexOf('/') + 1)) continue;
            try (InputStream in = loader.getResource(file).openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                var json = JsonParser.parseReader(reader).getAsJsonObject();
                if (!json.get("type").getAsString().equals("neoforge:add_spawns") || !MODIFIERS.add(file)) continue;
                var added = json.getAsJsonArray("spawners").asList().stream().map(spawner -> net.minecraft.world.level.biome.MobSpawnSettings.ENTRY.parse(JsonOps.INSTANCE, spawner)
                        .getOrThrow(message -> new IllegalStateException("Failed to load " + file + ": " + message))).toList();
                // Only a single id or #tag is read here; NeoForge also takes a list of biome ids.
                String id = json.get("biomes").getAsString();
                if (!id.startsWith("#")) biomes.getOptional(Identifier.parse(id)).ifPresent(biome -> biome.addSpawns(added));
                else biomes.getTagOrEmpty(net.minecraft.tags.TagKey.create(Registries.BIOME, Identifier.parse(id.substring(1))))
                        .forEach(biome -> biome.value().addSpawns(added));
            } catch (IOException e) {
                throw new IllegalStateException("Failed to read " + file, e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<? extends Registry<T>> cast(ResourceKey<? extends Registry<?>> key) {
        return (ResourceKey<? extends Registry<T>>) key;
    }

    private static <T> java.util.Set<T> bind(net.minecraft.tags.TagKey<T> tag, java.util.Map<net.minecraft.tags.TagKey<?>, List<String>> read) {
        MappedRegistry<T> registry = BuiltInRegistries.forKey(tag.registry());
        java.util.Set<T> members = new java.util.LinkedHashSet<>();
        for (String value : read.getOrDefault(tag, List.of())) {
            if (value.startsWith("#")) {
                var inner = net.minecraft.tags.TagKey.create(tag.registry(), Identifier.parse(value.substring(1)));
                if (!inner.equals(tag)) members.addAll(bind(inner, read));
            } else {
                T entry = registry.getValue(Identifier.parse(value));
                if (entry != null) members.add(entry);
            }
        }
        registry.bindTag(tag, members);
        return members;
    }

    /**
     * Loads the recipes of {@code data/<namespace>/recipe/<name>.json} into the manager, each read by the codec of the
     * serializer its {@code type} names; a file whose serializer is not registered, or that does not decode, is left
     * out, as the game logs and skips it.
     */
    public static void loadRecipes(ClassLoader loader, net.minecraft.world.item.crafting.RecipeManager recipes) {
        MappedRegistry<net.minecraft.world.item.crafting.RecipeSerializer<?>> serializers =
                BuiltInRegistries.forKey(Registries.RECIPE_SERIALIZER);
        // The game's own serializers are registered before any data pack is read.
        java.util.Objects.requireNonNull(net.minecraft.world.item.crafting.RecipeSerializer.SMELTING_RECIPE);
        for (String file : files(loader)) {
            String rest = file.substring("data/".length());
            int slash = rest.indexOf('/');
            if (slash < 0 || !rest.endsWith(".json") || !rest.startsWith("recipe/", slash + 1)) continue;
            Identifier id = Identifier.fromNamespaceAndPath(rest.substring(0, slash),
                    rest.substring(slash + 1 + "recipe/".length(), rest.length() - ".json".length()));
            try (InputStream in = loader.getResource(file).openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                var json = JsonParser.parseReader(reader).getAsJsonObject();
                var serializer = json.has("type") ? serializers.getValue(Identifier.parse(json.get("type").getAsString())) : null;
                if (serializer == null) continue;
                // A file that fails to decode is dropped without the log entry the game writes.
                serializer.codec().codec().parse(JsonOps.INSTANCE, json).result().ifPresent(recipe -> recipes.add(
                        new net.minecraft.world.item.crafting.RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe)));
            } catch (IOException e) {
                throw new IllegalStateException("Failed to read " + file, e);
            }
        }
    }

    /** The class path's files under data/, as resource names. */
    private static List<String> files(ClassLoader loader) {
        List<String> out = new ArrayList<>();
        try {
            // Minecraft lists data through its packs and resource manager, but here only the class
            // path is searched.
            for (URL root : Collections.list(loader.getResources("data"))) {
                if (root.getProtocol().equals("file")) {
                    Path data = Paths.get(root.toURI());
                    Path base = data.getParent();
                    try (Stream<Path> walk = Files.walk(data)) {
                        walk.filter(Files::isRegularFile)
                                .forEach(p -> out.add(base.relativize(p).toString().replace(java.io.File.separatorChar, '/')));
                    }
                } else if (root.getProtocol().equals("jar")) {
                    URL jarUrl = ((JarURLConnection) root.openConnection()).getJarFileURL();
                    try (JarFile jar = new JarFile(Paths.get(jarUrl.toURI()).toFile())) {
                        jar.stream().map(e -> e.getName()).filter(n -> n.startsWith("data/") && !n.endsWith("/")).forEach(out::add);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Failed to list the data packs", e);
        }
        return out;
    }
}
