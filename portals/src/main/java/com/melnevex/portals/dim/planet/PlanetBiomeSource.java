package com.melnevex.portals.dim.planet;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * The planet biome provider: maps {@link PlanetBiome}s to registry holders and answers biome
 * queries from the bound {@link PlanetModel}. The resolver caches one column per quart X/Z cell
 * ({@link PlanetModel#column} or {@link PlanetModel#tallColumn}) and reads every quart Y of that
 * cell from it.
 */
public final class PlanetBiomeSource extends BiomeSource {

    public static final MapCodec<PlanetBiomeSource> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    RegistryOps.retrieveGetter(Registries.BIOME),
                    PlanetSettings.CODEC.fieldOf("settings").forGetter(PlanetBiomeSource::settings))
                    .apply(instance, PlanetBiomeSource::new));

    private final PlanetSettings settings;
    /**
     * The bound noise model. Volatile because it can be replaced through {@link #bind} after
     * construction.
     */
    private volatile PlanetModel model;
    private final Map<PlanetBiome, Holder<Biome>> holders = new EnumMap<>(PlanetBiome.class);

    public PlanetBiomeSource(HolderGetter<Biome> biomes, PlanetSettings settings) {
        this.settings = settings;
        // Initial model built from the settings alone; the set of possible biomes depends only on
        // the settings.
        this.model = new PlanetModel(settings);
        // Only biomes of this generation and profile get holders; holder() returns null for any
        // other, and getOrThrow fails if a listed biome is not registered.
        for (PlanetBiome biome : PlanetBiome.forProfile(settings.generation(), settings.profile())) {
            holders.put(biome, biomes.getOrThrow(ResourceKey.create(Registries.BIOME, biome.id)));
        }
    }

    public PlanetSettings settings() {
        return settings;
    }

    /** The model currently answering biome queries. */
    public PlanetModel model() {
        return model;
    }

    /** Replaces the model that answers biome queries. */
    void bind(PlanetModel bound) {
        this.model = bound;
    }

    public Holder<Biome> holder(PlanetBiome biome) {
        return holders.get(biome);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return holders.values().stream();
    }

    /**
     * The airless branch returns a single biome everywhere and never reads the model, so a later
     * bind has no effect on these resolvers.
     */
    @Override
    public BiomeResolver createResolver(Climate.Sampler sampler) {
        if (settings.profile().airless()) {
            Holder<Biome> barren = holders.get(PlanetBiome.AIRLESS_REGOLITH);
            return (quartX, quartY, quartZ) -> barren;
        }
        // The resolver keeps using the model that is bound when it is created.
        PlanetModel model = this.model;
        // Captured once so every query of this resolver reads the same column kind.
        boolean tall = model.isTall();
        return new BiomeResolver() {
            // Sixteen-slot column cache, indexed by the low two bits of the quart X and Z.
            private final long[] keys = new long[16];
            private final PlanetModel.Column[] columns = new PlanetModel.Column[16];
            private final TallColumn[] tallColumns = new TallColumn[16];
            {
                // Long.MIN_VALUE marks an empty slot; it equals the key of quart X -2^31 with
                // quart Z 0, which would then be read from a null column.
                Arrays.fill(keys, Long.MIN_VALUE);
            }

            @Override
            public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
                // Packs both quart coordinates into one long; masking Z to 32 bits keeps a
                // negative Z from sign-extending over the X half, e.g. quartX 1, quartZ -1 gives
                // 0x00000001_FFFFFFFF.
                long key = ((long) quartX << 32) ^ (quartZ & 0xffffffffL);
                // Low two bits of X pick the row and of Z the column, so any 4x4 block of quart
                // cells maps to 16 distinct slots; neighbours never evict each other.
                int slot = (quartX & 3) << 2 | (quartZ & 3);
                // Sample at the centre of the 4x4x4 quart cell.
                int x = QuartPos.toBlock(quartX) + 2;
                int y = QuartPos.toBlock(quartY) + 2;
                int z = QuartPos.toBlock(quartZ) + 2;
                // Only one of the two column arrays is filled, chosen by tall, so the read below
                // must use the same flag.
                if (keys[slot] != key) {
                    keys[slot] = key;
                    if (tall) {
                        tallColumns[slot] = model.tallColumn(x, z);
                    } else {
                        columns[slot] = model.column(x, z);
                    }
                }
                // A biome outside the profile's set has no holder and yields null.
                return holders.get(tall ? TallBiomes.at(tallColumns[slot], y) : columns[slot].biomeAt(y));
            }
        };
    }

    @Override
    public void addDebugInfo(List<String> result, BlockPos feetPos, Climate.Sampler sampler) {
        PlanetModel.Column column = model.column(feetPos.getX(), feetPos.getZ());
        double lat = model.latitude(feetPos.getZ());
        java.util.List<PlanetModel.Continent> continents = model.continents();
        // Guards against a negative or stale continent index; no continent name is shown then.
        String continent = column.continent() >= 0 && column.continent() < continents.size()
                ? ", " + continents.get(column.continent()).name() : "";
        result.add(String.format(java.util.Locale.ROOT,
                "Hard Hoof planet: latitude %.0f%s, temperature %.2f, humidity %.2f, %s%s",
                Math.abs(lat - 0.5) * 180.0, lat < 0.5 ? "N" : "S",
                column.temperature(), column.humidity(),
                model.biomeAt(feetPos.getX(), feetPos.getY(), feetPos.getZ()).vanillaPath,
                continent));
    }
}
