package com.melnevex.environment;

import com.melnevex.environment.gametest.EnvironmentGameTests;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Entrypoint for the environment mod: pressure, depth, altitude, temperature
 * and light, read from the world and shown by handheld instruments.
 */
@Mod(MelneVexEnvironment.MOD_ID)
public final class MelneVexEnvironment {

    public static final String MOD_ID = "melnevex_environment";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Content registration comes first so the game tests installed next can refer to the
     * registered items and attachment.
     */
    public MelneVexEnvironment(ModContainer container, IEventBus modBus) {
        EnvironmentContent.register(modBus);
        EnvironmentGameTests.install(modBus);

        // keep every player's reading fresh.
        NeoForge.EVENT_BUS.addListener(PlayerReadings::tick);

        // The version comes from the mod's metadata, not from a constant in code.
        LOGGER.info("MelneVex_Environment {} initialized", container.getModInfo().getVersion());
    }
}
