package com.melnevex.core.menu.multi;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Server settings for opening containers together. */
public final class MultiContainerConfig {

	private MultiContainerConfig() {

	}

	private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

	/** Off, opening anything opens nothing but what was clicked, exactly as vanilla does. */
	private static final ModConfigSpec.BooleanValue ENABLED = BUILDER
			.comment("Open storage containers together: opening a chest, barrel, shulker box, hopper, dispenser, dropper or ender chest",
					"also opens the ones the player opened in the last few minutes that are still within reach, each in its own window.",
					"False opens one container at a time, as vanilla does.")
			.translation("melnevex_core.containers.config.enabled")
			.define("containers.together", true);

	/** How many windows share one screen. */
	private static final ModConfigSpec.IntValue MAX = BUILDER
			.comment("Most containers one screen shows, the one just opened included.")
			.translation("melnevex_core.containers.config.max")
			.defineInRange("containers.max", 6, 2, 6);

	/** How long a container stays remembered after it was last open. */
	private static final ModConfigSpec.IntValue MINUTES = BUILDER
			.comment("Minutes a container stays remembered after it was last open.")
			.translation("melnevex_core.containers.config.minutes")
			.defineInRange("containers.rememberMinutes", 10, 1, 120);

	/**
	 * Built after all three values are defined; a value defined after build would not belong to
	 * the spec.
	 */
	static final ModConfigSpec SPEC = BUILDER.build();

	static void register(ModContainer container) {
		container.registerConfig(ModConfig.Type.SERVER, SPEC, "melnevex_core-containers-server.toml");
	}

	/**
	 * Read before the server config loads throws IllegalStateException, so each getter returns its
	 * own default instead.
	 */
	public static boolean enabled() {
		try {
			return ENABLED.getAsBoolean();
		} catch (IllegalStateException notLoadedYet) {
			// The config is not loaded yet: fall back to the default.
			return true;
		}
	}

	public static int max() {
		try {
			return MAX.getAsInt();
		} catch (IllegalStateException notLoadedYet) {
			// Same as the default of MAX.
			return 6;
		}
	}

	public static long rememberTicks() {
		try {
			// 1200 ticks to a minute at 20 ticks a second: the default 10 minutes gives 12000
			// ticks, the 120 maximum 144000. The L keeps the product in long.
			return MINUTES.getAsInt() * 1_200L;
		} catch (IllegalStateException notLoadedYet) {
			return 10 * 1_200L;
		}
	}
}
