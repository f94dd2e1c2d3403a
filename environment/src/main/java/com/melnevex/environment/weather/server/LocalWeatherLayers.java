package com.melnevex.environment.weather.server;

import com.melnevex.core.time.LocalTimeLayers;
import com.melnevex.core.time.PhysicalDaylightDetector;
import com.melnevex.environment.weather.model.ColumnCache;

import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.SpatialAttributeInterpolator;
import net.minecraft.world.attribute.WeatherAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Column-local weather visual layers.
 *
 * <p>The built-in weather layers read the level's weather fields. On the server, sky light is additionally
 * blended by the rain and thunder of the column under the queried position.
 */
public final class LocalWeatherLayers {
    private LocalWeatherLayers() {}

    /** Registers the weather layers and the daylight transmission with {@link LocalTimeLayers}. */
    public static void install() {
        LocalTimeLayers.installWeather(LocalWeatherLayers::add, LocalWeatherLayers::transmission);
    }

    /**
     * Daylight transmission at a position: the level's weather fields, further muted on the server by the
     * precipitation of the column under the position.
     */
    public static double transmission(Level level, Vec3 pos) {
        LevelWeatherAccess fields = new LevelWeatherAccess(level);
        double transmission = PhysicalDaylightDetector.transmission(
                fields.rainLevel(), fields.thunderLevel());
        // The client sees only the level's weather fields, since column weather exists only on the
        // server.
        if (level.isClientSide()) return transmission;

        PlanetWeather planet = LocalWeathers.server(level);
        if (planet == null) return transmission;
        ColumnCache columns = planet.columns();
        int x = Mth.floor(pos.x), z = Mth.floor(pos.z);
        float precipitation = columns.precipitation(x, z);
        // A dry column keeps the level-wide transmission unchanged.
        if (precipitation <= 0.0f) return transmission;
        // The column factor multiplies the level factor, so local precipitation can only dim
        // daylight further. Thunder is scaled by precipitation as in LevelWeatherAccess.
        return transmission * PhysicalDaylightDetector.transmission(
                precipitation, columns.thunder(x, z) * precipitation);
    }

    static void add(EnvironmentAttributeSystem.Builder builder, Level level) {
        WeatherAttributes.addBuiltinLayers(builder, new LevelWeatherAccess(level));
        // Only sky light gets the column blend, and only on the server, where column weather
        // exists.
        if (!level.isClientSide()) builder.addPositionalLayer(EnvironmentAttributes.SKY_LIGHT_LEVEL,
                new Here<>(level, EnvironmentAttributes.SKY_LIGHT_LEVEL));
    }

    /**
     * Positional layer that blends one attribute by the precipitation of the column under the position.
     * The rain and thunder entries are looked up once per attribute rather than once per query.
     */
    static final class Here<V> implements EnvironmentAttributeLayer.Positional<V> {
        private final Level level;
        private final EnvironmentAttribute<V> attribute;
        private final EnvironmentAttributeMap.@Nullable Entry<V, ?> rain;
        private final EnvironmentAttributeMap.@Nullable Entry<V, ?> thunder;

        Here(Level level, EnvironmentAttribute<V> attribute) {
            this.level = level;
            this.attribute = attribute;
            // Either entry may be null when that weather has no modifier for the attribute; blend
            // then skips that step.
            this.rain = WeatherAttributes.RAIN.get(attribute);
            this.thunder = WeatherAttributes.THUNDER.get(attribute);
        }

        @Override
        public V applyPositional(V base, Vec3 pos, @Nullable SpatialAttributeInterpolator biomeInterpolator) {
            PlanetWeather planet = LocalWeathers.server(level);
            // With no server weather for the level, the attribute passes through unchanged.
            if (planet == null) return base;
            ColumnCache columns = planet.columns();
            int x = Mth.floor(pos.x), z = Mth.floor(pos.z);
            float precipitation = columns.precipitation(x, z);
            if (precipitation <= 0.0f) return base;
            return blend(attribute, rain, thunder, base, precipitation,
                    columns.thunder(x, z) * precipitation);
        }
    }

    /**
     * Lerps toward the rain modifier by the rain-only share, then toward the thunder modifier by the thunder
     * level.
     */
    @SuppressWarnings("unchecked")
    static <V> V blend(EnvironmentAttribute<V> attribute,
            EnvironmentAttributeMap.@Nullable Entry<V, ?> rain,
            EnvironmentAttributeMap.@Nullable Entry<V, ?> thunder,
            V base, float rainLevel, float thunderLevel) {
        V result = base;
        // Because thunder is already scaled by precipitation, rainOnly is the part of
        // precipitation without thunder: rain 0.8, thunder 0.3 gives 0.5. It is never negative
        // while thunder stays within 0 to 1.
        float rainOnly = rainLevel - thunderLevel;
        if (rain != null && rainOnly > 0.0f) {
            // The modifier is applied to the running result, so the rain step feeds the thunder
            // step below; reversing the order changes the outcome.
            result = (V) attribute.type().stateChangeLerp().apply(rainOnly, result, rain.applyModifier(result));
        }
        if (thunder != null && thunderLevel > 0.0f) {
            result = (V) attribute.type().stateChangeLerp().apply(thunderLevel, result, thunder.applyModifier(result));
        }
        return result;
    }
}
