package com.melnevex.environment.weather.server;

import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.core.planet.PlanetState;
import com.melnevex.environment.MelneVexEnvironment;
import com.melnevex.environment.weather.model.AirSeason;
import com.melnevex.environment.weather.model.Sample;
import com.melnevex.environment.weather.model.Seeded;
import com.melnevex.environment.weather.model.WeatherField;
import com.melnevex.environment.weather.model.WeatherHolder;
import com.melnevex.environment.weather.model.WeatherView;
import com.melnevex.environment.weather.net.WeatherPayloads;
import com.melnevex.environment.weather.net.WeatherSync;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

/** The gates between a {@link PlanetWeather} and the rest of the game. */
public final class WeatherService {

    /** How often a level without weather is looked at again, to see whether weather has been allowed back. */
    private static final int CHECK_TICKS = 100;

    private WeatherService() {
    }

    /** Wire everything this layer owns. */
    public static void init(IEventBus modBus) {
        WeatherRules.register(modBus);
        modBus.addListener(WeatherPayloads::register);

        LocalWeather.install(WeatherService::conditions);
        WeatherInstruments.install(new WeatherRadar());

        PlanetState.install(PlanetAir.INSTANCE);
        LocalWeatherLayers.install();

        NeoForge.EVENT_BUS.addListener((LevelEvent.Load e) -> {
            if (e.getLevel() instanceof ServerLevel level) {
                attach(level);
            }
        });
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload e) -> {
            if (e.getLevel() instanceof ServerLevel level) {
                detach(level, false);
            }
        });

        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel level) {
                tick(level);
            }
        });

        /* Tell the player's client about the weather on login, respawn and dimension change. */
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                WeatherSync.hello(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                WeatherSync.hello(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                WeatherSync.hello(player);
            }
        });

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> WeatherCommands.register(e.getDispatcher()));

        NeoForge.EVENT_BUS.addListener(WeatherLightning::onStruck);
    }

    /**
     * The conditions other mods read through {@link LocalWeather}: vacuum where weather is not allowed, the local sample where
     * the weather owns the columns, and null otherwise.
     */
    static LocalWeather.@Nullable Conditions conditions(Level level, double x, double z) {
        if (!PlanetFacts.weatherAllowed(level)) {
            return LocalWeather.Conditions.VACUUM;
        }
        WeatherView view = LocalWeathers.view(level);
        if (view == null || !view.columns().onOwner()) {
            return null;
        }
        Sample s = view.sample(x, z);
        return new LocalWeather.Conditions(
                s.precipitation(), s.thunder(), s.wind(), s.windX(), s.windZ(), s.cloud(),
                s.pressure(), view.tendency(x, z));
    }

    /** The weather's seed, from the world seed and the dimension's name. */
    public static long seed(ServerLevel level) {
        return Seeded.hash(level.getSeed(), level.dimension().identifier().toString().hashCode());
    }

    /**
     * Bring the weather up on this level, resuming from its save rather than starting over. Does nothing if it is already up.
     */
    public static void attach(ServerLevel level) {
        // Where weather is not allowed, any attached weather is removed and vanilla rain cleared,
        // with no message to players at load.
        if (!PlanetFacts.weatherAllowed(level)) {
            suppressWeather(level, false);
            return;
        }
        // Attach runs on every level load and, through tick, every CHECK_TICKS ticks; this guard
        // keeps a second field from replacing the running one.
        if (LocalWeathers.view(level) != null) {
            return;
        }
        /* A level that cannot have weather, or has local weather switched off, is left alone; tick() looks again later. */
        if (!level.canHaveWeather() || !WeatherRules.local(level)) {
            return;
        }
        PlanetFacts.Planet planet = PlanetFacts.planetOf(level);
        if (planet == null) {
            return;
        }
        long start = System.nanoTime();
        // computeIfAbsent returns an empty WeatherSavedData for a new world, so loaded() is null
        // and a new field is created below.
        WeatherSavedData data = level.getDataStorage().computeIfAbsent(WeatherSavedData.TYPE);
        long seed = seed(level);
        PlanetClimate climate = new PlanetClimate(level, planet);

        double speed = WeatherRules.speed(level);
        double frequency = WeatherRules.frequency(level);
        boolean advancing = WeatherRules.advancing(level);
        long now = level.getGameTime();

        WeatherField.Snapshot saved = data.loaded();
        WeatherField field;
        long gap = 0;
        if (saved != null) {
            field = WeatherField.restore(seed, climate, saved, WeatherHours.of(level, saved.clock()));
            WeatherHours.season(field.season(), level);
            /* Catch up on the ticks that passed since the save, unless the weather is not advancing. */
            gap = advancing ? Math.max(0, now - data.gameTime()) : 0;
            if (gap > 0) {
                // The clock passed in is the field's clock plus the gap, so the hours match the
                // moment the catch-up ends.
                field.catchUp(gap, speed, frequency, WeatherHours.of(level, field.state().clock + gap));
            }
        } else {
            AirSeason season = new AirSeason();
            WeatherHours.season(season, level);
            field = WeatherField.create(seed, climate, WeatherHours.of(level, 300), frequency, season::orbit, season::dayOfYear);
        }
        field.rules(speed, frequency);
        field.freeze(!advancing);

        // This stamps the current game time and drops the loaded snapshot; the next attach's gap
        // is measured from this moment.
        data.attach(field, now);

        PlanetWeather weather = new PlanetWeather(level, field, data);
        weather.changed();
        ((WeatherHolder) level).melnevex$setWeather(weather);
        // Vanilla rain and thunder are zeroed so they do not show on top of the local weather.
        calm(level);

        WeatherSync.helloAll(level);

        MelneVexEnvironment.LOGGER.info(
                "Hard Hoof: local weather on {} ({} x {} blocks, {} cells, {} systems, {} ticks caught up, {} ms)",
                level.dimension().identifier(),
                planet.width(), planet.depth(),
                field.state().cells().size(), field.state().systems().size(),
                gap, (System.nanoTime() - start) / 1_000_000);
    }

    /** Take the weather down again, optionally telling the level's players. */
    public static void detach(ServerLevel level, boolean tell) {
        // Only a PlanetWeather is removed here; another holder value is left in place.
        if (!(((WeatherHolder) level).melnevex$weather() instanceof PlanetWeather)) {
            return;
        }
        ((WeatherHolder) level).melnevex$setWeather(null);
        if (tell) {
            WeatherSync.helloAll(level);
        }
    }

    static void tick(ServerLevel level) {
        if (!PlanetFacts.weatherAllowed(level)) {
            suppressWeather(level, true);
            return;
        }
        PlanetWeather planet = LocalWeathers.server(level);
        if (planet == null) {
            // Polling only every CHECK_TICKS ticks keeps a level without weather from running the
            // attach checks on every tick.
            if (level.getGameTime() % CHECK_TICKS == 0 && WeatherRules.local(level)) {
                attach(level);
            }
            return;
        }

        if (!WeatherRules.local(level)) {
            detach(level, true);
            return;
        }

        /* Nothing moves while the tick rate manager is not running normally. */
        if (!level.tickRateManager().runsNormally()) {
            return;
        }

        double speed = WeatherRules.speed(level);
        double frequency = WeatherRules.frequency(level);
        WeatherField field = planet.field;
        /*
         * When the weather is not advancing the field stays frozen and only the saved game time is re-stamped; otherwise the
         * field steps every 20 ticks.
         */
        if (!WeatherRules.advancing(level)) {
            field.freeze(true);
            field.rules(speed, frequency);
            // Even when frozen, the game time is re-stamped every 20 ticks so a later restart does
            // not treat the frozen stretch as a gap to catch up.
            if (++planet.sinceStep >= 20) {
                planet.sinceStep = 0;
                planet.data.stepped(level.getGameTime());
            }
        } else if (++planet.sinceStep >= 20) {
            planet.sinceStep = 0;
            // The field advances 20 ticks of clock per step, matching the 20-tick counter.
            field.step(speed, frequency, WeatherHours.of(level, field.state().clock + 20L));
            planet.changed();
            planet.data.stepped(level.getGameTime());
        }

        // Lightning and sync run on every normal tick, not just on step ticks.
        WeatherLightning.tick(level, planet);
        WeatherSync.tick(planet);
    }

    /** Silence vanilla's rain and thunder levels. */
    private static void calm(ServerLevel level) {
        level.rainLevel = 0;
        level.oRainLevel = 0;
        level.thunderLevel = 0;
        level.oThunderLevel = 0;
    }

    /**
     * Keep the sky clear wherever the weather is not allowed, dropping any attached weather.
     */
    private static void suppressWeather(ServerLevel level, boolean tell) {
        // The holder value is cleared whatever its type, unlike detach, which only removes a
        // PlanetWeather.
        boolean attached = ((WeatherHolder) level).melnevex$weather() != null;
        if (attached) {
            ((WeatherHolder) level).melnevex$setWeather(null);
        }
        calm(level);
        if (attached && tell) {
            WeatherSync.helloAll(level);
        }
    }
}
