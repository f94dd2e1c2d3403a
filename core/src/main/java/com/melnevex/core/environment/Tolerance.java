package com.melnevex.core.environment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

/**
 * The conditions a body is built for.
 *
 * <p>A tolerance is data attached to an entity type; {@link #HUMAN} serves as a fallback.
 *
 * @param breathes     which medium the body breathes ({@link Breathes})
 * @param pressureAtm  the pressure span it survives
 * @param comfortAtm   a comfort window inside the survival span, or empty when the two are the same
 * @param temperatureC the temperature span it survives
 */
public record Tolerance(Tolerance.Breathes breathes, Tolerance.Range pressureAtm, Optional<Tolerance.Range> comfortAtm,
        Tolerance.Range temperatureC) {

    /** A human: breathes air, survives 0.45–6.68 atm (at ease in 0.764–4 atm) and −15–42 °C. */
    public static final Tolerance HUMAN =
            new Tolerance(Breathes.AIR, new Range(0.45, 6.68), Optional.of(new Range(0.764, 4.0)), new Range(-15, 42));

    /** What a body breathes. */
    public enum Breathes implements StringRepresentable {
        AIR,
        WATER,
        /** Water and air both. */
        BOTH,
        /** A body that does not need to breathe. */
        NONE;

        public static final Codec<Breathes> CODEC = StringRepresentable.fromEnum(Breathes::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Where surroundings fall against a body's tolerance. */
    public enum Fit {
        /** Inside the comfort window. */
        AT_EASE,
        /** Inside the survival span, but past the comfort window. */
        STRAINED,
        /** Past the survival span. */
        OUTSIDE
    }

    public Range comfort() {
        // An absent window means the comfort range is the full survival span.
        return comfortAtm.orElse(pressureAtm);
    }

    /** Where a pressure and temperature fall against this tolerance. */
    public Fit fit(double pressureAtm, double temperatureC) {
        // Temperature is only checked against the survival span; the comfort window covers
        // pressure alone.
        if (!this.pressureAtm.contains(pressureAtm)) return Fit.OUTSIDE;
        if (!this.temperatureC.contains(temperatureC)) return Fit.OUTSIDE;
        // Without a comfort window, comfort() is the survival span, so any survivable pressure
        // reads AT_EASE.
        return comfort().contains(pressureAtm) ? Fit.AT_EASE : Fit.STRAINED;
    }

    /** A low-to-high span, both ends inclusive. */
    public record Range(double min, double max) {
        /**
         * The two-element list is checked by fromList, so bad data gives a DataResult error
         * instead of an exception.
         */
        public static final Codec<Range> CODEC = Codec.DOUBLE.listOf().comapFlatMap(Range::fromList, r -> List.of(r.min, r.max));

        public Range {
            // The negated form also rejects NaN at either end, since every comparison with NaN is
            // false.
            if (!(min <= max)) throw new IllegalArgumentException("a range's min " + min + " is above its max " + max);
        }

        private static DataResult<Range> fromList(List<Double> list) {
            if (list.size() != 2) return DataResult.error(() -> "a range is [min, max], not " + list);
            // This is checked before construction, so the constructor's exception never escapes
            // while decoding.
            if (!(list.get(0) <= list.get(1))) return DataResult.error(() -> "a range's min is above its max: " + list);
            return DataResult.success(new Range(list.get(0), list.get(1)));
        }

        public boolean contains(double value) {
            return value >= min && value <= max;
        }
    }

    public static final Codec<Tolerance> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Breathes.CODEC.fieldOf("breathes").forGetter(Tolerance::breathes),
                    Range.CODEC.fieldOf("pressure_atm").forGetter(Tolerance::pressureAtm),
                    Range.CODEC.optionalFieldOf("comfort_atm").forGetter(Tolerance::comfortAtm),
                    Range.CODEC.fieldOf("temperature_c").forGetter(Tolerance::temperatureC))
            .apply(i, Tolerance::new));

    /** This entity type's tolerance, or {@code null} when none is attached. */
    public static @Nullable Tolerance of(EntityType<?> type) {
        // The result is null when no tolerance data is attached to the type.
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type).getData(CoreEnvironment.TOLERANCE);
    }

    public static Tolerance of(Entity entity, Tolerance fallback) {
        Tolerance t = of(entity.getType());
        // This uses the fallback whenever the type has no attached tolerance, for example HUMAN.
        return t != null ? t : fallback;
    }
}
