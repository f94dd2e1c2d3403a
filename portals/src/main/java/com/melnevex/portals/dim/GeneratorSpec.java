package com.melnevex.portals.dim;

import com.melnevex.portals.dim.planet.PlanetSettings;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.jspecify.annotations.Nullable;

/**
 * The stored recipe for building a dimension's chunk generator.
 */
public record GeneratorSpec(Kind kind, long seed, Optional<Identifier> preset, Optional<PlanetSettings> planet) {
    /** The noise settings used when a spec names no preset. */
    public static final Identifier DEFAULT_NOISE_SETTINGS = Identifier.withDefaultNamespace("overworld");
    public static final Identifier DEFAULT_FLAT_PRESET = Identifier.withDefaultNamespace("classic_flat");

    private record Fields(
        Kind kind,
        long seed,
        Optional<Identifier> preset,
        Optional<PlanetSettings> planet
    ) {
        /**
         * Fields decodes without validation, so a kind/planet mismatch becomes a DataResult error
         * in CODEC instead of an exception thrown while decoding.
         */
        static final Codec<Fields> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Kind.CODEC.fieldOf("kind").forGetter(Fields::kind),
            Codec.LONG.optionalFieldOf("seed", 0L).forGetter(Fields::seed),
            Identifier.CODEC.optionalFieldOf("preset").forGetter(Fields::preset),
            PlanetSettings.CODEC.optionalFieldOf("planet").forGetter(Fields::planet)
        ).apply(instance, Fields::new));
    }

    public enum Kind {
        /** A flat world. */
        FLAT,
        /** A vanilla noise world, rebuilt from the spec's preset. */
        NOISE,
        /** Nothing but air. */
        VOID,
        /** Minecraft's debug world. */
        DEBUG,
        /** A planet world, built from the spec's planet settings. */
        PLANET,
        /// A level supplied by outside code; its generator is not rebuilt here.
        EXTERNAL;

        public static final Codec<Kind> CODEC = Codec.STRING.comapFlatMap(name -> {
            // Names are matched case-insensitively on read and written in lower case, so "FLAT"
            // and "flat" both decode to FLAT.
            for (Kind kind : values()) if (kind.name().equalsIgnoreCase(name)) return DataResult.success(kind);
            return DataResult.error(() -> "unknown generator kind: " + name);
        }, kind -> kind.name().toLowerCase(Locale.ROOT));

        /// Whether this kind is cheap to build.
        public boolean isCheap() {
            // NOISE, PLANET and EXTERNAL are never counted as cheap.
            return this == FLAT || this == VOID || this == DEBUG;
        }
    }

    // Decodes through Fields and turns a combination problem() refuses into a data error.
    public static final Codec<GeneratorSpec> CODEC = Fields.CODEC.flatXmap(
        fields -> checked(fields.kind(), fields.seed(), fields.preset(), fields.planet()),
        spec -> DataResult.success(new Fields(spec.kind(), spec.seed(), spec.preset(), spec.planet()))
    );

    /**
     * Throws IllegalArgumentException on a null field, or when planet settings are present for a
     * non-planet kind or absent for a planet kind.
     */
    public GeneratorSpec {
        String problem = problem(kind, preset, planet);
        if (problem != null) {
            throw new IllegalArgumentException(problem);
        }
    }

    public GeneratorSpec(Kind kind, long seed, Optional<Identifier> preset) {
        // Without planet settings, so calling this with Kind.PLANET always throws.
        this(kind, seed, preset, Optional.empty());
    }

    /** Builds a spec, or a data error naming why the combination is invalid. */
    public static DataResult<GeneratorSpec> checked(
        Kind kind, long seed, Optional<Identifier> preset, Optional<PlanetSettings> planet
    ) {
        String problem = problem(kind, preset, planet);
        return problem == null
            ? DataResult.success(new GeneratorSpec(kind, seed, preset, planet))
            : DataResult.error(() -> problem);
    }

    /**
     * Why this combination cannot be a recipe, or {@code null} when it can.
     *
     * <p>One rule, enforced twice: {@link #CODEC} checks at parse time so a bad record is a data error, and the
     * canonical constructor checks on construction so a bad spec throws. They cannot diverge, because both ask
     * here.
     */
    private static @Nullable String problem(
        Kind kind, Optional<Identifier> preset, Optional<PlanetSettings> planet
    ) {
        if (kind == null || preset == null || planet == null) return "generator spec fields must not be null";
        // Planet settings come with a planet generator and with nothing else.
        if ((kind == Kind.PLANET) != planet.isPresent()) {
            return "planet settings are required for, and only for, a planet generator";
        }
        return null;
    }

    public static GeneratorSpec flat(long seed) {
        return new GeneratorSpec(Kind.FLAT, seed, Optional.empty());
    }

    public static GeneratorSpec voidWorld(long seed) {
        return new GeneratorSpec(Kind.VOID, seed, Optional.empty());
    }

    public static GeneratorSpec noise(long seed, Optional<Identifier> noiseSettings) {
        return new GeneratorSpec(Kind.NOISE, seed, noiseSettings);
    }

    /** A planet world; the spec's seed is taken from {@code settings.seed()}. */
    public static GeneratorSpec planet(PlanetSettings settings) {
        // The seed is copied from the settings, so the two cannot disagree.
        return new GeneratorSpec(Kind.PLANET, settings.seed(), Optional.empty(), Optional.of(settings));
    }

    public static GeneratorSpec external() {
        return new GeneratorSpec(Kind.EXTERNAL, 0L, Optional.empty());
    }

    /** The {@code noise_settings} key: the preset, or {@link #DEFAULT_NOISE_SETTINGS} when there is none. */
    public Optional<ResourceKey<NoiseGeneratorSettings>> noiseSettingsKey() {
        // Never empty. A spec of any kind with no preset gives minecraft:overworld.
        return Optional.of(ResourceKey.create(Registries.NOISE_SETTINGS, preset.orElse(DEFAULT_NOISE_SETTINGS)));
    }
}
