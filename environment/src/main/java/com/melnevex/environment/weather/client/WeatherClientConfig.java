/*
 * Builds a NeoForge client config spec once, in the static initializer, and registers it with this
 * mod's container when asked. It exposes four getters that the weather client code reads. Each
 * getter checks that the spec is loaded and, until it is, returns the same value as that entry's
 * default.
 */
package com.melnevex.environment.weather.client;

import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The client's weather settings: calmer motion, how many rain and snow streaks are drawn, how
 * hard a whiteout closes in, and how bright lightning flashes the sky. Defaults apply until the
 * spec is loaded.
 */
final class WeatherClientConfig {
    /**
     * Holds the four entries defined below; values are only loaded into it after register has run.
     */
    private static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue CALM;
    private static final ModConfigSpec.DoubleValue DENSITY;
    private static final ModConfigSpec.DoubleValue WHITEOUT;
    private static final ModConfigSpec.DoubleValue FLASH;

    static {
        // defineInRange limits density, whiteout and flash to the range 0 to 1.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        CALM = b.comment("Slow the falling snow and straighten the slant of rain and snow, for reduced motion.")
                .translation("melnevex_environment.weather.config.calm")
                .define("calmMotion", false);
        DENSITY = b.comment("Share of rain and snow streaks drawn, 0 to 1.")
                .translation("melnevex_environment.weather.config.density")
                .defineInRange("precipitationDensity", 1.0, 0.0, 1.0);
        WHITEOUT = b.comment("How strongly a blizzard's whiteout closes in the view, 0 to 1.")
                .translation("melnevex_environment.weather.config.whiteout")
                .defineInRange("whiteoutStrength", 1.0, 0.0, 1.0);
        FLASH = b.comment("Brightness of lightning flashes on the sky, 0 to 1.")
                .translation("melnevex_environment.weather.config.flash")
                .defineInRange("flashBrightness", 1.0, 0.0, 1.0);
        SPEC = b.build();
    }

    private WeatherClientConfig() {}

    /** Registers the client spec with this mod's container. */
    static void register() {
        // Does nothing when the container is not found, which leaves every getter on its default.
        ModList.get().getModContainerById("melnevex_environment")
                .ifPresent(mod -> mod.registerConfig(ModConfig.Type.CLIENT, SPEC, "melnevex_environment-weather.toml"));
    }

    static boolean calm() {
        // The fallbacks match the define defaults, so an untouched file gives the same behaviour
        // before and after it loads.
        return SPEC.isLoaded() ? CALM.getAsBoolean() : false;
    }

    static float density() {
        return SPEC.isLoaded() ? DENSITY.get().floatValue() : 1.0F;
    }

    static float whiteoutStrength() {
        return SPEC.isLoaded() ? WHITEOUT.get().floatValue() : 1.0F;
    }

    static float flashBrightness() {
        return SPEC.isLoaded() ? FLASH.get().floatValue() : 1.0F;
    }
}
