package com.melnevex.portals.client.water;

import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.portals.client.TallView;

import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The water's two client switches: whether water tops are drawn as one smooth surface rather than
 * vanilla's flat top faces, and whether that surface carries a swell. Each is also gated by a
 * {@link TallView} flag, and both read as on until the spec is loaded.
 *
 * <p>{@code reducedMotion} scales the swell down to 0.4 rather than switching it off.
 */
public final class WaterSwellConfig {
    /**
     * The spec holds both options; read() consults it first, so a value is taken from an option
     * only once the spec reports itself loaded.
     */
    private static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue SURFACE;
    private static final ModConfigSpec.BooleanValue SWELL;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        SURFACE = b.comment("Draw water tops as Hard Hoof's one smooth surface. Off draws vanilla's "
                + "flat top faces (and no swell).")
            .translation("melnevex_portals.swell.surface")
            .define("waterSurface", true);
        SWELL = b.comment("Draw the swell on the water surface: waves that follow the local wind. Off "
                + "keeps the drawn surface flat.", "Boats still ride the swell, which the server works out "
                + "the same way whatever this says.")
            .translation("melnevex_portals.swell.enabled")
            .define("waterSwell", true);
        SPEC = b.build();
    }

    /**
     * Both flags are read once when the class initialises, so changing a TallView flag later has
     * no effect until restart.
     */
    private static final boolean SURFACE_FLAG = TallView.flag("melnevex.water.surface");
    private static final boolean SWELL_FLAG = TallView.flag("melnevex.water.swell");

    private WaterSwellConfig() {}

    /**
     * Registers the client spec and its configuration screen with this mod's container.
     */
    static void register() {
        ModList.get().getModContainerById("melnevex_portals").ifPresent(mod -> {
            mod.registerConfig(ModConfig.Type.CLIENT, SPEC);
            mod.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        });
    }

    /**
     * Whether water tops are drawn as one smooth surface.
     */
    public static boolean surface() {
        // Both the TallView flag and the option must be on; before the spec loads, the option
        // reads as on.
        return SURFACE_FLAG && read(SURFACE, true);
    }

    /**
     * The swell's scale — {@code 0} draws none, {@code 1} the normal height, {@code 0.4} under
     * reduced motion.
     */
    public static float swellScale() {
        // With the flag and option both on, the result is 1.0, or 0.4 under reduced motion;
        // otherwise it is 0.0, so reduced motion never turns the swell off.
        return SWELL_FLAG && read(SWELL, true) ? (ConditionConfig.reducedMotion() ? 0.4f : 1.0f) : 0.0f;
    }

    private static boolean read(ModConfigSpec.BooleanValue option, boolean fallback) {
        try {
            // isLoaded() covers reads after registration but before the config file is loaded; the
            // catch covers reads that come earlier still.
            return SPEC.isLoaded() ? option.getAsBoolean() : fallback;
        } catch (IllegalStateException notLoadedYet) {
            return fallback; // read before the config is registered
        }
    }
}
