/*
 * Defines one common config toggle, built into a ModConfigSpec that the mod constructor registers
 * through register. hotbarRestock is the read side, and it returns true, the declared default,
 * whenever the spec is not loaded yet, so callers that run before config loading still get an
 * answer.
 */
package com.melnevex.adventure;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Small common config. */
public final class AdventureConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    private static final ModConfigSpec.BooleanValue HOTBAR_RESTOCK = BUILDER
            .comment("When the last of a stack in your selected hotbar slot is used up (placed, eaten, thrown), the same item",
                    "from your pack moves into that slot. Like a broken tool's replacement coming to your hand.")
            .translation("melnevex_adventure.config.hotbar_restock")
            .define("pack.hotbarRestock", true);

    static final ModConfigSpec SPEC = BUILDER.build();

    private AdventureConfig() {}

    static void register(ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, SPEC);
    }

    public static boolean hotbarRestock() {
        // The ! short-circuits, so the value is only read once the spec reports it is loaded.
        return !loaded() || HOTBAR_RESTOCK.getAsBoolean();
    }

    private static boolean loaded() {
        try {
            return SPEC.isLoaded();
        } catch (IllegalStateException notBuilt) {
            return false; // config read before the spec is loaded → use the default
        }
    }
}
