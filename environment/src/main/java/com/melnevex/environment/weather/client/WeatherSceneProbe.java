/*
 * Adds a debug-screen entry that samples the client weather at the camera each time it is
 * displayed. It prints two lines: the raw sample with its weather type, and the values
 * ClientWeather derives for the eye. It prints nothing when there is no client level or the level
 * has no client weather.
 */
package com.melnevex.environment.weather.client;

import com.melnevex.environment.weather.model.Sample;
import com.melnevex.environment.weather.model.WeatherType;
import com.melnevex.environment.weather.server.LocalWeathers;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterDebugEntriesEvent;

import org.jspecify.annotations.Nullable;

/**
 * An F3 entry probing the weather scene at the camera: the sampled weather, and what the eye
 * gets of it (blizzard, whiteout, mist, flash). Off until switched on in the F3 settings.
 */
final class WeatherSceneProbe implements DebugScreenEntry {
    /**
     * The same key serves for registration and for the group the lines go into.
     */
    static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_environment", "weather_scene");

    /** Adds the entry on this mod's bus. */
    static void register() {
        ModList.get().getModContainerById("melnevex_environment").ifPresent(mod -> {
            // Skipped when the container has no event bus, which leaves the entry unregistered.
            if (mod.getEventBus() != null) {
                mod.getEventBus().addListener((RegisterDebugEntriesEvent event) ->
                        event.register(ID, new WeatherSceneProbe()));
            }
        });
    }

    @Override
    public void display(DebugScreenDisplayer displayer, @Nullable Level level,
                        @Nullable LevelChunk clientChunk, @Nullable LevelChunk serverChunk) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel client = mc.level;
        // The level and chunks passed in are not used; the entry reads the client level from
        // Minecraft itself.
        if (client == null || !(LocalWeathers.view(client) instanceof ClientWeather weather)) return;
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        Sample s = weather.sample(camera.x, camera.z);
        // The type label is always built with Falls.RAIN.
        WeatherType type = WeatherType.of(s, WeatherType.Falls.RAIN);
        // Locale.ROOT keeps the decimal point a dot whatever the language; whiteout and mist are
        // read at a partial tick of 1.0.
        displayer.addToGroup(ID, List.of(
                String.format(Locale.ROOT, "Weather: %s, rain %.2f, thunder %.2f, wind %.2f, cloud %.2f, fog %.2f",
                        type.id(), s.precipitation(), s.thunder(), s.wind(), s.cloud(), s.fog()),
                String.format(Locale.ROOT, "Eye: blizzard %.2f, whiteout %.2f, mist %.2f, flash %.2f",
                        weather.blizzard(), ClientWeather.whiteout(client, 1.0F), ClientWeather.mist(client, 1.0F),
                        ClientWeather.flash(client))));
    }
}
