package com.melnevex.core.client.sight;

import com.melnevex.core.sight.SightSettings;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Magic Sight's own settings, all of them client-side: what the player is watching for, and whether
 * Sight is on. The server gets a copy whenever they change.
 */
public final class SightConfig {

    /** The ores watched until the player chooses others. */
    private static final List<String> DEFAULT_ORES = List.of("copper", "iron", "amethyst");

    static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue ENABLED;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> ORES;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        ENABLED = builder
                .comment("Whether Magic Sight is on. Toggle it on the H wheel or with its key (unbound by default).")
                .translation("melnevex_core.sight.config.enabled")
                .define("sight.enabled", false);

        ORES = builder
                .comment("The ores Magic Sight watches, by id. Right-click Magic Sight on the H wheel to choose. Ores your Sight level does not open yet are ignored.")
                .translation("melnevex_core.sight.config.ores")
                .defineListAllowEmpty("sight.ores", DEFAULT_ORES, () -> "copper", o -> o instanceof String);

        SPEC = builder.build();
    }

    private SightConfig() {
    }

    static void register(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, SPEC, "melnevex_core-sight.toml");
    }

    /**
     * What gets sent up whenever it changes. Before the spec has loaded there is nothing to read; the
     * defaults apply, and since Sight starts disabled they apply harmlessly.
     */
    public static SightSettings current() {
        return new SightSettings(enabled(), ores());
    }

    public static boolean enabled() {
        return loaded() ? ENABLED.getAsBoolean() : false;
    }

    public static List<String> ores() {
        // The list is copied so callers cannot change the config's backing list.
        return loaded() ? List.copyOf(ORES.get()) : DEFAULT_ORES;
    }

    static void setEnabled(boolean enabled) {
        // Before the spec loads, a set is silently lost. save checks loaded as well, so nothing is
        // written either.
        if (loaded()) {
            ENABLED.set(enabled);
        }
        save();
    }

    static void setOres(List<String> ores) {
        if (loaded()) {
            ORES.set(new ArrayList<>(ores));
        }
        save();
    }

    private static boolean loaded() {
        try {
            // isLoaded can throw before the config system is ready, so that case is treated the
            // same as "not loaded".
            return SPEC.isLoaded();
        } catch (IllegalStateException e) {
            // Not loaded yet: nothing to read, and nothing to save.
            return false;
        }
    }

    private static void save() {
        if (loaded()) {
            SPEC.save();
        }
    }
}
