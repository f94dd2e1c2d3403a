/*
 * Supplies planet biomes by sampling one PlanetModel column per quart column and choosing the
 * family at each quart's height. The holders resolved in the constructor for the settings'
 * generation serve as the possible-biome set and as every resolver's lookup table. Each resolver
 * copies the model reference when it is created, so bind affects only resolvers made afterwards.
 */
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
 * Serves the planet model's per-column biome, filling each biome quart from one column sample.
 */
public final class PlanetBiomeSource extends BiomeSource {
	/**
	 * The biome getter comes from registry-aware ops rather than from the data, so only settings
	 * is encoded.
	 */
	public static final MapCodec<PlanetBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
		RegistryOps.retrieveGetter(Registries.BIOME),
		PlanetSettings.CODEC.fieldOf("settings").forGetter(PlanetBiomeSource::settings)
	).apply(instance, PlanetBiomeSource::new));

	private final PlanetSettings settings;
	private volatile PlanetModel model;
	private final Map<PlanetBiome, Holder<Biome>> holders = new EnumMap<>(PlanetBiome.class);

	public PlanetBiomeSource(HolderGetter<Biome> biomes, PlanetSettings settings) {
		this.settings = settings;
		this.model = new PlanetModel(settings);
		for (PlanetBiome biome : PlanetBiome.forGeneration(settings.generation())) {
			// getOrThrow fails construction if any family id for this generation is absent from
			// the biome registry.
			holders.put(biome, biomes.getOrThrow(ResourceKey.create(Registries.BIOME, biome.id)));
		}
	}

	public PlanetSettings settings() {
		return settings;
	}

	public PlanetModel model() {
		return model;
	}

	/**
	 * Replaces the model that resolvers created from now on read.
	 */
	void bind(PlanetModel bound) {
		this.model = bound;
	}

	/**
	 * An EnumMap gives null for a family absent at this source's generation.
	 */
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

	@Override
	public BiomeResolver createResolver(Climate.Sampler sampler) {
		PlanetModel model = this.model;
		// Read once, so this resolver keeps the same model and the same tall or flat path even if
		// bind runs later.
		boolean tall = model.isTall();
		return new BiomeResolver() {
			// One cached column per quart position modulo 4 on X and Z, keyed by the full quart
			// coordinates.
			private final long[] keys = new long[16];
			private final PlanetModel.Column[] columns = new PlanetModel.Column[16];
			private final TallColumn[] tallColumns = new TallColumn[16];
			{
				// Marks every slot as holding no column yet.
				Arrays.fill(keys, Long.MIN_VALUE);
			}

			@Override
			public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
				// quartX fills the high 32 bits and quartZ, taken unsigned, fills the low 32.
				long key = (long) quartX << 32 ^ (quartZ & 0xFFFFFFFFL);
				// The low two bits of each coordinate choose one of 16 slots; quartX 5, quartZ -1
				// gives (1 << 2) | 3 = 7, with block centre x 22, z -2.
				int slot = (quartX & 3) << 2 | (quartZ & 3);
				int x = QuartPos.toBlock(quartX) + 2;
				int y = QuartPos.toBlock(quartY) + 2;
				int z = QuartPos.toBlock(quartZ) + 2;
				// A hit reuses the column for every quartY in that stack; a miss overwrites the
				// slot.
				if (this.keys[slot] != key) {
					this.keys[slot] = key;
					if (tall) this.tallColumns[slot] = model.tallColumn(x, z);
					else this.columns[slot] = model.column(x, z);
				}
				return holders.get(tall ? TallBiomes.at(this.tallColumns[slot], y) : this.columns[slot].biomeAt(y));
			}
		};
	}

	@Override
	public void addDebugInfo(List<String> result, BlockPos feetPos, Climate.Sampler sampler) {
		PlanetModel.Column column = model.column(feetPos.getX(), feetPos.getZ());
		double lat = model.latitude(feetPos.getZ());
		List<PlanetModel.Continent> continents = model.continents();
		String continent = column.continent() >= 0 && column.continent() < continents.size()
			? ", " + continents.get(column.continent()).name()
			: "";
		// Latitude prints as distance from 0.5 in degrees: lat 0.25 shows 45N, 0.75 shows 45S. The
		// continent name is added only for an index inside the list.
		result.add(String.format(Locale.ROOT, "Hard Hoof planet: latitude %.0f%s, temperature %.2f, humidity %.2f, %s%s",
			Math.abs(lat - .5) * 180, lat < .5 ? "N" : "S",
			column.temperature(), column.humidity(), model.biomeAt(feetPos.getX(), feetPos.getY(), feetPos.getZ()).vanillaPath, continent));
	}
}
