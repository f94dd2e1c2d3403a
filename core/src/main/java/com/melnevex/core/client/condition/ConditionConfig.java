/*
 * Holds four client-side boolean display preferences for the condition HUD in one ModConfigSpec,
 * registered as a CLIENT config. The public getters read the live value but return a fixed default
 * until the spec has loaded. The package-private setters write and save only when the spec is
 * loaded, and otherwise do nothing. Values are persisted only after register has been called with
 * the mod container.
 */
package com.melnevex.core.client.condition;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Client display preferences. */
public final class ConditionConfig {
    /**
     * Static initializers run top to bottom, so every define below must come before SPEC is built;
     * moving SPEC above them would build a spec without these values.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * A dotted key such as conditions.hudStrip places the value under a conditions section of the
     * file.
     */
    private static final ModConfigSpec.BooleanValue STRIP = BUILDER
            .comment("Show Hard Hoof's condition strip (icons with timers) at the top right instead of vanilla's effect icons.")
            .translation("melnevex_core.condition.config.strip")
            .define("conditions.hudStrip", true);
    private static final ModConfigSpec.BooleanValue TIMERS = BUILDER
            .comment("Print the time left under each icon on the strip.")
            .translation("melnevex_core.condition.config.timers")
            .define("conditions.hudTimers", true);
    private static final ModConfigSpec.BooleanValue LARGE = BUILDER
            .comment("Draw the strip's timers half as large again.")
            .translation("melnevex_core.condition.config.large")
            .define("conditions.largeTimers", false);
    private static final ModConfigSpec.BooleanValue CALM = BUILDER
            .comment("Reduced motion: no sliding in, and ending-soon marks step once a second instead of draining smoothly.")
            .translation("melnevex_core.condition.config.calm")
            .define("accessibility.reducedMotion", false);

    static final ModConfigSpec SPEC = BUILDER.build();

    private ConditionConfig() {}

    static void register(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, SPEC);
    }

    // Reads return the fallback while the spec is not loaded, rather than throwing.
    public static boolean strip() { return read(STRIP, true); }
    /**
     * Each fallback passed to read matches the default given to define, so unloaded reads agree
     * with a fresh config.
     */
    public static boolean timers() { return read(TIMERS, true); }
    public static boolean largeTimers() { return read(LARGE, false); }
    public static boolean reducedMotion() { return read(CALM, false); }

    static void setStrip(boolean on) { write(STRIP, on); }
    static void setTimers(boolean on) { write(TIMERS, on); }
    static void setLargeTimers(boolean on) { write(LARGE, on); }
    static void setReducedMotion(boolean on) { write(CALM, on); }

    private static boolean read(ModConfigSpec.BooleanValue value, boolean fallback) {
        try {
            // The catch covers a get that throws IllegalStateException even though isLoaded
            // reported true.
            return SPEC.isLoaded() ? value.getAsBoolean() : fallback;
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }

    private static void write(ModConfigSpec.BooleanValue value, boolean on) {
        // Writes made before loading are dropped, not queued for later.
        if (!SPEC.isLoaded()) {
            return;
        }
        value.set(on);
        // Saves after every single set, so each toggle is written to the file immediately.
        value.save();
    }
}
