// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome's climate: whether it has precipitation, and its base temperature. */
public final class Biome {
    /** What falls from the sky here. */
    public enum Precipitation { NONE, RAIN, SNOW }

    /** The climate a biome declares: precipitation, temperature and how wet it is. */
    public record ClimateSettings(boolean hasPrecipitation, float temperature, float downfall) {}

    /**
     * A biome as a data pack writes it: {@code has_precipitation}, {@code temperature}, {@code downfall},
     * {@code features}, a list of placed features for each generation step (each step empty when left out), and
     * {@code spawners}, the mobs of each category.
     */
    public static final com.mojang.serialization.Codec<Biome> DIRECT_CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    com.mojang.serialization.Codec.BOOL.fieldOf("has_precipitation").forGetter(Biome::hasPrecipitation),
                    com.mojang.serialization.Codec.FLOAT.fieldOf("temperature").forGetter(Biome::getBaseTemperature),
                    com.mojang.serialization.Codec.FLOAT.fieldOf("downfall").forGetter(b -> b.downfall),
                    net.minecraft.world.level.levelgen.placement.PlacedFeature.LIST_OF_LISTS_CODEC.optionalFieldOf("features",
                            java.util.Collections.nCopies(net.minecraft.world.level.levelgen.GenerationStep.Decoration.values().length,
                                    net.minecraft.core.HolderSet.empty())).forGetter(b -> b.generationSettings.features()),
                    MobSpawnSettings.CODEC.optionalFieldOf("spawners", MobSpawnSettings.EMPTY).forGetter(Biome::getMobSettings))
                    .apply(i, (precipitation, temperature, downfall, features, spawners) -> new Biome(precipitation, temperature, downfall,
                            new BiomeGenerationSettings(net.minecraft.core.HolderSet.empty(), features), spawners)));

    private final boolean hasPrecipitation;
    private final float baseTemperature;
    private final float downfall;

    public Biome(boolean hasPrecipitation, float baseTemperature, float downfall) {
        this(hasPrecipitation, baseTemperature, downfall, BiomeGenerationSettings.EMPTY);
    }

    public Biome(boolean hasPrecipitation, float baseTemperature, float downfall, BiomeGenerationSettings generationSettings) {
        this.hasPrecipitation = hasPrecipitation;
        this.baseTemperature = baseTemperature;
        this.downfall = downfall;
        this.generationSettings = generationSettings;
    }

    /** A biome that grows {@code generationSettings} and whose mobs spawn by {@code mobSettings}. */
    public Biome(boolean hasPrecipitation, float baseTemperature, float downfall, BiomeGenerationSettings generationSettings,
                 MobSpawnSettings mobSettings) {
        this(hasPrecipitation, baseTemperature, downfall, generationSettings);
        this.mobSettings = mobSettings;
    }

    public ClimateSettings getModifiedClimateSettings() {
        return new ClimateSettings(hasPrecipitation, baseTemperature, downfall);
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    /** The temperature at a height: it falls off above 17 blocks over sea level. */
    public float getHeightAdjustedTemperature(BlockPos pos, int seaLevel) {
        int above = pos.getY() - seaLevel - 17;
        // Only the height term is applied here. For example, at y 100 with sea level 63, above is
        // 20 and the result is base minus 0.025. The game's Biome first applies the biome's
        // temperature modifier and adds seeded noise to the height term, so its values differ.
        return above > 0 ? baseTemperature - above * 0.05F / 40.0F : baseTemperature;
    }

    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return getHeightAdjustedTemperature(pos, seaLevel) < 0.15F;
    }

    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return coldEnoughToSnow(pos, seaLevel) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    /** Whether still water at the position turns to ice: too cold for rain, dim, and open water at an edge. */
    public boolean shouldFreeze(net.minecraft.world.level.LevelReader level, BlockPos pos) {
        // Any reader that is not a Level gives false here. The game's Biome reads the sea level
        // from the LevelReader itself and so works with any reader.
        if (!(level instanceof net.minecraft.world.level.Level at) || !coldEnoughToSnow(pos, at.getSeaLevel())
                || !at.isInsideBuildHeight(pos.getY()) || at.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos) >= 10) return false;
        if (!level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.WATER) || !level.getFluidState(pos).isSource()) return false;
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            if (!level.getBlockState(pos.relative(side)).is(net.minecraft.world.level.block.Blocks.WATER)) return true;
        }
        return false;
    }

    /** Whether snow settles at the position: too cold for rain, dim, and air or snow that snow can stand in. */
    public boolean shouldSnow(net.minecraft.world.level.LevelReader level, BlockPos pos) {
        // As in shouldFreeze, a reader that is not a Level always gives false here, unlike the
        // game's Biome.
        if (!(level instanceof net.minecraft.world.level.Level at) || !coldEnoughToSnow(pos, at.getSeaLevel())
                || !at.isInsideBuildHeight(pos.getY()) || at.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos) >= 10) return false;
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        return (state.isAir() || state.is(net.minecraft.world.level.block.Blocks.SNOW))
                && net.minecraft.world.level.block.Blocks.SNOW.defaultBlockState().canSurvive(level, pos);
    }

    private final BiomeGenerationSettings generationSettings;
    private MobSpawnSettings mobSettings = MobSpawnSettings.EMPTY;

    /** The features and carvers the biome grows. */
    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    /** The mobs the biome spawns. */
    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    /** NeoForge's {@code add_spawns} biome modifier: the biome also spawns these mobs, each in its type's category. */
    public void addSpawns(java.util.List<net.minecraft.util.random.Weighted<MobSpawnSettings.SpawnerData>> spawners) {
        java.util.Map<net.minecraft.world.entity.MobCategory, net.minecraft.util.random.WeightedList<MobSpawnSettings.SpawnerData>> all = new java.util.HashMap<>();
        for (net.minecraft.world.entity.MobCategory category : net.minecraft.world.entity.MobCategory.values()) {
            var mobs = new java.util.ArrayList<>(mobSettings.getMobs(category).unwrap());
            for (var spawner : spawners) if (spawner.value().type().getCategory() == category) mobs.add(spawner);
            if (!mobs.isEmpty()) all.put(category, net.minecraft.util.random.WeightedList.of(mobs));
        }
        mobSettings = new MobSpawnSettings(all);
    }
}
