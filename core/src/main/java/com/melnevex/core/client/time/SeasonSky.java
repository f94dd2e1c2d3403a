/*
 * Computes per-frame sun, moon and star angles and a latitude tilt for overworld skies from the
 * planet clock and camera position. extract stores a Tilt on the extracted SkyRenderState through
 * the State interface, begin copies it into a static slot that drawing exposes to the sky drawing
 * code, and end clears it, so calls run extract, then begin, then drawing, then end. Outside
 * overworld skies or on non-solar planets the stored tilt stays null.
 */
package com.melnevex.core.client.time;

import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.core.time.Seasons;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class SeasonSky {
    /**
     * Observer latitude and solar declination in radians, plus the yaw of the sun's glow in degrees.
     */
    public record Tilt(float latitude, float declination, float glowYaw) {}

    /** Carrier of {@link Tilt} on the extractable state. */
    public interface State {
        @Nullable Tilt melnevex$tilt();
        void melnevex$setTilt(@Nullable Tilt tilt);
    }


    private SeasonSky() {}

    public static void extract(
        ClientLevel level, float partialTicks, Camera camera, SkyRenderState extracted
    ) {
        ((State) extracted).melnevex$setTilt(null);
        // The tilt is reset before any early return so a state reused from an earlier frame never
        // carries a stale tilt.
        if (extracted.skybox != DimensionType.Skybox.OVERWORLD) return;

        Planet planet = LocalTime.planet(level);
        if (planet == null || !planet.solar()) return;

        Vec3 origin = camera.position();
        double clock = clockTicks(level, partialTicks);
        // The planet offset shifts local time by camera x before wrapping; clock 10000 with offset
        // -12000 gives -2000, which wraps to 22000.
        double ticks = clock + planet.offsetTicks(origin.x);
        // Wrap into a single day.
        ticks -= 24000.0 * Math.floor(ticks / 24000.0);

        double latitude = planet.latitude(origin.z);
        // Declination uses the unwrapped clock truncated to whole ticks, so it advances across
        // days, while the hour angle uses the wrapped in-day time.
        double declination = planet.orbit().declination(latitude, (long) clock);
        double hour = Math.toRadians(Seasons.hourAngle(Seasons.localHour(ticks)));
        extracted.sunAngle = (float) hour;
        // The moon stays opposite the sun by π radians, and the stars turn with the sun.
        extracted.moonAngle = (float) (hour + Math.PI);
        extracted.starAngle = (float) hour;
        ((State) extracted).melnevex$setTilt(new Tilt(
            (float) Math.toRadians(latitude),
            (float) Math.toRadians(declination),
            (float) glowYaw(latitude, declination, Math.toDegrees(hour))
        ));
    }

    /** Arms the tilt for the sky about to be drawn. */
    public static void begin(SkyRenderState extracted) {
        // There is one static slot, so only one sky can be armed at a time; end must follow the
        // draw so later draws do not see this tilt.
        drawing = ((State) extracted).melnevex$tilt();
    }

    public static void end() {
        drawing = null;
    }

    public static @Nullable Tilt drawing() {
        return drawing;
    }

    private static @Nullable Tilt drawing;

    /**
     * Builds the sun's east and south components from latitude, declination and hour angle, then
     * folds them into a yaw. At latitude 0 and declination 0, h = -90 gives east 1, south 0 and
     * yaw 0, and h = 90 gives east -1, south 0 and also yaw 0, so morning and evening share the
     * result.
     */
    static double glowYaw(double latitude, double declination, double hourAngle) {
        double phi = Math.toRadians(latitude);
        double delta = Math.toRadians(declination);
        double h = Math.toRadians(hourAngle);

        double east = -Math.cos(delta) * Math.sin(h);
        double south = Math.sin(phi) * Math.cos(delta) * Math.cos(h)
            - Math.cos(phi) * Math.sin(delta);
        return Math.toDegrees(east >= 0.0 ? Math.atan2(-south, east) : Math.atan2(south, -east));
    }

    private static double clockTicks(ClientLevel level, float partialTicks) {
        var own = level.dimensionType().defaultClock();
        // Without a default clock the time stays at 0, so only the planet's x offset moves the
        // sky.
        if (own.isEmpty()) return 0.0;

        var instance = level.clockManager().getInstance(own.get());
        double total = instance.totalTicks() + instance.partialTick();
        // A paused clock gets no frame interpolation; otherwise partialTicks is scaled by rate, so
        // a total of 1000.25 with partialTicks 0.5 at rate 2 gives 1001.25.
        return instance.isPaused() ? total : total + partialTicks * instance.rate();
    }
}
