/*
 * Mod constructor that hands the mod event bus to each subsystem's setup in turn and logs the mod
 * version once the wiring is done.
 */
package com.melnevex.environment;

import com.melnevex.environment.body.BodySystem;
import com.melnevex.environment.gametest.EnvironmentGameTests;
import com.melnevex.environment.status.WeatherStatuses;
import com.melnevex.environment.weather.server.WeatherGameTests;
import com.melnevex.environment.weather.server.WeatherService;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/** Mod entry point: wires the content, game tests, weather, player readings, body system and
    weather statuses onto the event buses. */
@Mod(MelneVexEnvironment.MOD_ID)
public final class MelneVexEnvironment {

    public static final String MOD_ID = "melnevex_environment";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Called once by the mod loader with this mod's container and event bus; registration must be
     * queued here, before the registry events fire.
     */
    public MelneVexEnvironment(ModContainer container, IEventBus modBus) {
        EnvironmentContent.register(modBus);
        EnvironmentGameTests.install(modBus);
        WeatherService.init(modBus);
        WeatherGameTests.install(modBus);
        // PlayerReadings.tick goes on the game event bus rather than the mod bus, because per-tick
        // game events are posted there.
        NeoForge.EVENT_BUS.addListener(PlayerReadings::tick);
        BodySystem.init(modBus);
        WeatherStatuses.init(modBus);
        LOGGER.info("MelneVex_Environment {} initialized", container.getModInfo().getVersion());
    }
}
