/*
 * Keeps the weather hooks in two volatile static slots and builds a level's environment-attribute
 * layers with them. Once installWeather has run, addWeather and transmission use its callbacks.
 * Until then they fall back to adding no layers and letting through full daylight.
 */
package com.melnevex.core.time;

import java.util.function.BiConsumer;
import java.util.function.ToDoubleBiFunction;

import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The environment-attribute layers local time adds to a level: the weather's own layers (installed by the
 * weather mod), the nap bed, and the physical daylight.
 */
public final class LocalTimeLayers {
    /**
     * Volatile, so a value installed on one thread is seen by level builds on other threads; the
     * two slots are written together but read separately.
     */
    private static volatile @Nullable BiConsumer<EnvironmentAttributeSystem.Builder, Level> weatherLayers;
    private static volatile @Nullable ToDoubleBiFunction<Level, Vec3> weatherTransmission;

    private LocalTimeLayers() {
    }

    /** Installs the weather's layers and the share of daylight its weather lets through at a position. */
    public static void installWeather(BiConsumer<EnvironmentAttributeSystem.Builder, Level> layers,
                                      ToDoubleBiFunction<Level, Vec3> transmission) {
        weatherLayers = layers;
        weatherTransmission = transmission;
    }

    /** The share of daylight the weather lets through at a position; all of it without weather installed. */
    public static double transmission(Level level, Vec3 pos) {
        // Read into a local once, so a concurrent install cannot change the hook between the null
        // check and the call.
        ToDoubleBiFunction<Level, Vec3> transmission = weatherTransmission;
        return transmission == null ? 1.0 : transmission.applyAsDouble(level, pos);
    }

    /**
     * Adds the weather's own layers in place of the built-in weather layers; false, adding nothing,
     * while no weather is installed.
     */
    public static boolean addWeather(EnvironmentAttributeSystem.Builder builder, Level level) {
        // The same single read of the volatile field as in transmission.
        BiConsumer<EnvironmentAttributeSystem.Builder, Level> weather = weatherLayers;
        if (weather == null) return false;
        weather.accept(builder, level);
        return true;
    }

    /** Adds the nap bed and the physical daylight to a level's attribute system as it is built. */
    public static void add(EnvironmentAttributeSystem.Builder builder, Level level) {
        // add never touches the weather; addWeather is a separate call, so the caller decides
        // whether the weather layers replace the built-in ones.
        SleepRules.addNapBedLayer(builder, level);
        // Both daylight layers use the one PhysicalDaylight.Layer type, and the boolean picks the
        // sky level (false) or the sky factor (true).
        builder.addPositionalLayer(EnvironmentAttributes.SKY_LIGHT_LEVEL, new PhysicalDaylight.Layer(level, false));
        builder.addPositionalLayer(EnvironmentAttributes.SKY_LIGHT_FACTOR, new PhysicalDaylight.Layer(level, true));
    }
}
