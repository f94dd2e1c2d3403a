/*
 * Holds one client config switch and reads it without throwing before the config has loaded.
 */
package com.melnevex.core.client.light;

import net.neoforged.neoforge.common.ModConfigSpec;

/** The client switch for held and entity lights, in {@code melnevex_core-dynamic_lights.toml}. */
final class DynamicLightConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * BUILDER is declared above and SPEC built below this definition because static fields
     * initialise in order, and the value must be defined before build is called.
     */
    private static final ModConfigSpec.BooleanValue ENABLED = BUILDER
            .comment("Light up the world around glowing held items, burning mobs and other lit entities.")
            .translation("melnevex_core.dynamic_lights.config.enabled")
            .define("dynamicLights.enabled", true);

    static final ModConfigSpec SPEC = BUILDER.build();

    private DynamicLightConfig() {}

    /** The switch; off until the config has loaded. */
    static boolean enabled() {
        try {
            return ENABLED.get();
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }
}
