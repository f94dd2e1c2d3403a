// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries
package net.minecraft.core.registries;

import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.effect.MobEffect;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Every registry of the game, by key; a registry asked for by a key not seen before is made then. */
public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, MappedRegistry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = defaulted(Registries.BLOCK);
    public static final Registry<Item> ITEM = defaulted(Registries.ITEM);
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = forKey(Registries.MENU);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = forKey(Registries.CREATIVE_MODE_TAB);
    public static final Registry<Attribute> ATTRIBUTE = forKey(Registries.ATTRIBUTE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = forKey(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<Potion> POTION = forKey(Registries.POTION);
    public static final Registry<MobEffect> MOB_EFFECT = forKey(Registries.MOB_EFFECT);
    public static final Registry<EntityType<?>> ENTITY_TYPE = forKey(Registries.ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = forKey(Registries.SOUND_EVENT);
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = forKey(Registries.FLUID);
    /** The chunk generation statuses, by name. */
    public static final Registry<net.minecraft.world.level.chunk.status.ChunkStatus> CHUNK_STATUS = chunkStatuses();

    private static Registry<net.minecraft.world.level.chunk.status.ChunkStatus> chunkStatuses() {
        Registry<net.minecraft.world.level.chunk.status.ChunkStatus> registry = forKey(Registries.CHUNK_STATUS);
        // Only five statuses are registered here. Minecraft's registry also holds structure
        // references, biomes, surface, carvers, light, spawn and the other statuses between them.
        for (net.minecraft.world.level.chunk.status.ChunkStatus status : java.util.List.of(
                net.minecraft.world.level.chunk.status.ChunkStatus.EMPTY,
                net.minecraft.world.level.chunk.status.ChunkStatus.STRUCTURE_STARTS,
                net.minecraft.world.level.chunk.status.ChunkStatus.NOISE,
                net.minecraft.world.level.chunk.status.ChunkStatus.FEATURES,
                net.minecraft.world.level.chunk.status.ChunkStatus.FULL)) {
            Registry.register(registry, net.minecraft.resources.Identifier.withDefaultNamespace(status.getName()), status);
        }
        return registry;
    }

    static {
        // The game's own feature and placement types that the stand-in's biomes are written with.
        Registry.register(forKey(Registries.FEATURE_TYPE), net.minecraft.resources.Identifier.withDefaultNamespace("tree"),
                net.minecraft.world.level.levelgen.feature.TreeFeature.CODEC);
        Registry.register(forKey(Registries.PLACEMENT_MODIFIER_TYPE), net.minecraft.resources.Identifier.withDefaultNamespace("count"),
                net.minecraft.world.level.levelgen.placement.CountPlacement.CODEC);
        Registry.register(forKey(Registries.PLACEMENT_MODIFIER_TYPE), net.minecraft.resources.Identifier.withDefaultNamespace("in_square"),
                net.minecraft.world.level.levelgen.placement.InSquarePlacement.CODEC);
        Registry.register(forKey(Registries.PLACEMENT_MODIFIER_TYPE), net.minecraft.resources.Identifier.withDefaultNamespace("heightmap"),
                net.minecraft.world.level.levelgen.placement.HeightmapPlacement.CODEC);
        // The game's own game rules, which /gamerule lists with the mods' ones.
        net.minecraft.world.level.gamerules.GameRules.bootstrap(forKey(Registries.GAME_RULE));
    }

    private BuiltInRegistries() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> MappedRegistry<T> forKey(ResourceKey<? extends Registry<T>> key) {
        // Any key gets a new empty registry the first time it is asked for. Minecraft has no such
        // lookup; its built-in registries are all made at bootstrap.
        return (MappedRegistry<T>) ALL.computeIfAbsent(key, k -> new MappedRegistry<>(key));
    }

    /** A registry that answers its air entry for an id it lacks. */
    private static <T> MappedRegistry<T> defaulted(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, net.minecraft.resources.Identifier.withDefaultNamespace("air"));
        ALL.put(key, registry);
        return registry;
    }

    /** The registries in the order they were made (blocks before items). */
    public static synchronized List<MappedRegistry<?>> all() {
        return new ArrayList<>(ALL.values());
    }
}
