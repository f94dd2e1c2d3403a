// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPreset
package net.minecraft.world.level.levelgen.presets;

/** A world type offered when a world is created. */
public class WorldPreset {
    /** A world type as a data pack writes it: its dimensions by name. */
    public static final com.mojang.serialization.Codec<WorldPreset> DIRECT_CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    com.mojang.serialization.Codec.unboundedMap(
                            net.minecraft.resources.ResourceKey.codec(net.minecraft.core.registries.Registries.LEVEL_STEM),
                            net.minecraft.world.level.dimension.LevelStem.CODEC)
                            .fieldOf("dimensions").forGetter((WorldPreset preset) -> preset.dimensions))
                    .apply(i, WorldPreset::new));

    private final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.dimension.LevelStem>,
            net.minecraft.world.level.dimension.LevelStem> dimensions;

    /**
     * The map is kept as given and no overworld is required, though the game's codec rejects a
     * preset without one; WorldDimensions.overworld then throws.
     */
    public WorldPreset(java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.dimension.LevelStem>,
            net.minecraft.world.level.dimension.LevelStem> dimensions) {
        this.dimensions = dimensions;
    }

    /** The dimensions a world of this type is made with. */
    public net.minecraft.world.level.levelgen.WorldDimensions createWorldDimensions() {
        return new net.minecraft.world.level.levelgen.WorldDimensions(new java.util.LinkedHashMap<>(dimensions));
    }
}
