/*
 * Adds two lines to the F3 debug overlay, built from the reading cached on the local player, which
 * the server syncs only to that player. display does nothing when there is no player or no reading
 * is attached yet. lines builds both strings, and medium picks the name shown first.
 */
package com.melnevex.environment.client;

import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Units;
import com.melnevex.environment.EnvironmentContent;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/**
 * F3: the player's cached reading, in two lines.
 */
final class EnvironmentDebugEntry implements DebugScreenEntry {

    @Override
    public void display(DebugScreenDisplayer displayer, @Nullable Level level,
                        @Nullable LevelChunk clientChunk, @Nullable LevelChunk serverChunk) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a local player there is no attachment to read, so the entry stays empty.
        if (player == null) {
            return;
        }

        player.getExistingData(EnvironmentContent.READING).ifPresent(
                r -> displayer.addToGroup(EnvironmentClient.DEBUG_ENTRY, lines(r)));
    }

    /**
     * Static and free of client state, so it formats any Reading passed to it.
     */
    static List<String> lines(Reading r) {
        // Locale.ROOT keeps the output the same on every system.
        String first = String.format(Locale.ROOT,
                "Environment: %s, %s (%s), %s, O2 %s",
                medium(r), Units.pressure(r.pressureKpa()), Units.atmospheres(r.pressureAtm()),
                Units.celsius(r.temperatureC()), Units.pressure(r.oxygenKpa()));

        // Underwater readings show depth, light zone and distance to the floor, with altitude
        // last. Other readings show altitude, cover overhead and the barometer trend.
        String second = r.underwater()
                ? String.format(Locale.ROOT, "Depth %s (%s), floor %s below; altitude %s",
                Units.metres(r.depthM()), r.zone().name().toLowerCase(Locale.ROOT),
                Units.metres(r.floorM()), Units.altitude(r.altitudeM()))
                : String.format(Locale.ROOT, "Altitude %s, %s overhead; barometer %s",
                Units.altitude(r.altitudeM()), Units.metres(r.coverM()),
                r.trend().name().toLowerCase(Locale.ROOT));

        return List.of(first, second);
    }

    /**
     * The water names follow underwater and salt rather than the medium. SOLID shows as rock, and
     * any other medium is its lowercase constant name.
     */
    private static String medium(Reading r) {
        return r.underwater() ? (r.salt() ? "sea water" : "fresh water")
                : (r.medium() == Reading.Medium.SOLID ? "rock"
                : r.medium().name().toLowerCase(Locale.ROOT));
    }
}
