package com.melnevex.portals.dim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * A handle for one real dimension known to this mod.
 *
 * <p>It names the dimension, so it can be found again, and carries the recipe its generator is rebuilt from.
 */
public record DimensionDefinition(
    Identifier id,
    ResourceKey<DimensionType> type,
    GeneratorSpec generator,
    /**
     * A serial number for this dimension; never negative.
     */
    int ordinal,
    /**
     * Whether this mod created the level ({@code RUNTIME}) or adopted one that outside code supplies
     * ({@code EXTERNAL}).
     */
    Ownership ownership
) {
    public enum Ownership {
        RUNTIME,
        EXTERNAL;

        public static final Codec<Ownership> CODEC = Codec.STRING.comapFlatMap(name -> {
            for (Ownership value : values()) {
                if (value.name().equalsIgnoreCase(name)) return DataResult.success(value);
            }
            return DataResult.error(() -> "unknown dimension ownership: " + name);
        }, value -> value.name().toLowerCase(Locale.ROOT));

        private Ownership() {}
    }

    /**
     * The ordinal defaults to 0 and must lie in 0 to Integer.MAX_VALUE. A record with no ownership
     * field is resolved by legacyOwnership, while encoding always writes the field.
     */
    public static final Codec<DimensionDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Identifier.CODEC.fieldOf("id").forGetter(DimensionDefinition::id),
        ResourceKey.codec(Registries.DIMENSION_TYPE).fieldOf("type").forGetter(DimensionDefinition::type),
        GeneratorSpec.CODEC.fieldOf("generator").forGetter(DimensionDefinition::generator),
        Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("ordinal", 0).forGetter(DimensionDefinition::ordinal),
        Ownership.CODEC.optionalFieldOf("ownership")
            .forGetter(definition -> Optional.of(definition.ownership))
    ).apply(instance, (id, type, generator, ordinal, ownership) -> new DimensionDefinition(
        id,
        type,
        generator,
        ordinal,
        ownership.orElseGet(() -> legacyOwnership(generator))
    )));

    /**
     * This check runs for every construction path, decoding included, so no definition carries a
     * null field or a negative ordinal.
     */
    public DimensionDefinition {
        if (id == null || type == null || generator == null || ownership == null) {
            throw new IllegalArgumentException("dimension definition fields must not be null");
        }
        if (ordinal < 0) throw new IllegalArgumentException("ordinal must not be negative");
    }

    /**
     * Definitions built without an ownership count as runtime-owned.
     */
    public DimensionDefinition(
        Identifier id,
        ResourceKey<DimensionType> type,
        GeneratorSpec generator,
        int ordinal
    ) {
        this(id, type, generator, ordinal, Ownership.RUNTIME);
    }

    /** The live level key for this definition. */
    public ResourceKey<Level> levelKey() {
        return ResourceKey.create(Registries.DIMENSION, id);
    }

    public static DimensionDefinition adoptExisting(
        Identifier id, ResourceKey<DimensionType> type, int ordinal
    ) {
        // Adopted dimensions always pair an external generator with EXTERNAL ownership.
        return new DimensionDefinition(id, type, GeneratorSpec.external(), ordinal, Ownership.EXTERNAL);
    }

    public Optional<Identifier> generatorPreset() {
        return generator.preset();
    }

    public boolean isRuntimeOwned() {
        return ownership == Ownership.RUNTIME;
    }

    // Records saved without an ownership field: a bare flat spec with seed 0 and no preset counts as adopted.
    private static Ownership legacyOwnership(GeneratorSpec generator) {
        // Example: FLAT with seed 0 and no preset decodes as EXTERNAL, while FLAT with seed 5
        // decodes as RUNTIME.
        return generator.kind() == GeneratorSpec.Kind.FLAT
            && generator.seed() == 0
            && generator.preset().isEmpty()
            ? Ownership.EXTERNAL : Ownership.RUNTIME;
    }
}
