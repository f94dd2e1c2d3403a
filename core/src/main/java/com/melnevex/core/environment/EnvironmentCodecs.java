/*
 * Holds the codec for EnvironmentProfile. Every number is checked as finite by FINITE before the
 * record constructor runs its own physical checks. Because the constructor throws
 * IllegalArgumentException on bad input, guarded turns such throws during decode or encode into
 * DataResult errors instead of letting them escape.
 */
package com.melnevex.core.environment;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Shared persistent representation for planetary environment components. */
public final class EnvironmentCodecs {
    private EnvironmentCodecs() {}

    /** Doubles that reject NaN and infinities. */
    private static final Codec<Double> FINITE = Codec.DOUBLE.validate(value ->
            Double.isFinite(value) ? DataResult.success(value)
                    : DataResult.error(() -> "non-finite environment value"));

    /**
     * Fields map to the record in constructor order. A value that passes FINITE can still fail the
     * constructor, for example a negative pressure or mole fractions not summing to one; that
     * failure surfaces through guarded as a codec error.
     */
    public static final Codec<EnvironmentProfile> PROFILE =
            guarded(RecordCodecBuilder.create(i -> i.group(
            FINITE.fieldOf("pressure_pa").forGetter(EnvironmentProfile::pressurePa),
            FINITE.fieldOf("scale_height_m").forGetter(EnvironmentProfile::scaleHeightM),
            FINITE.fieldOf("temperature_k").forGetter(EnvironmentProfile::temperatureK),
            FINITE.fieldOf("lapse_k_per_m").forGetter(EnvironmentProfile::lapseKPerM),
            FINITE.fieldOf("mean_molar_mass_kg").forGetter(EnvironmentProfile::meanMolarMassKg),
            Codec.unboundedMap(Codec.STRING, FINITE)
                    .fieldOf("mole_fractions").forGetter(EnvironmentProfile::moleFractions)
            ).apply(i, EnvironmentProfile::new)));

    /** Turns validation failures thrown while coding into codec errors. */
    private static <A> Codec<A> guarded(Codec<A> codec) {
        // Only IllegalArgumentException is converted; any other exception still propagates to the
        // caller of decode or encode.
        return new Codec<>() {
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                try { return codec.decode(ops, input); }
                catch (IllegalArgumentException e) { return DataResult.error(e::getMessage); }
            }

            @Override public <T> DataResult<T> encode(A value, DynamicOps<T> ops, T prefix) {
                try { return codec.encode(value, ops, prefix); }
                catch (IllegalArgumentException e) { return DataResult.error(e::getMessage); }
            }
        };
    }
}
