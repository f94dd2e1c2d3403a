/*
 * Supplies the client's orbital lighting scene for a level: install registers capture as
 * PlanetIllumination's client source, and capture resolves the level's dimension to a body, its
 * surface frame, the received system, its latest checkpoint and presentation time, then asks that
 * level's cache for the scene.
 */
package com.melnevex.portals.client.space.system;

import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.core.time.SolarLight;
import com.melnevex.portals.client.space.ClientBodies;
import com.melnevex.portals.dim.planet.PlanetTime;
import com.melnevex.portals.space.system.PlanetIllumination;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Client installation of the orbital lighting source. */
public final class PlanetIlluminationClient {

    /**
     * Weak keys let a level's cache go once nothing else holds that level.
     */
    private static final Map<Level, PlanetIllumination.Cache> CACHE = new WeakHashMap<>();

    private PlanetIlluminationClient() {
    }

    public static void install() {
        PlanetIllumination.installClient(PlanetIlluminationClient::capture);
    }

    private static SolarLight.@Nullable Scene capture(Level level) {
        String bodyId = ClientBodies.bodyOf(level.dimension());
        // Until the body is known, dimensions with PlanetTime geometry wait on PENDING; any other
        // dimension gets null, meaning no orbital lighting.
        if (bodyId == null) {
            return PlanetTime.geometry(level.dimension()) == null ? null : SolarLight.PENDING;
        }
        ClientBodies.Surface surface = ClientBodies.surface(bodyId);
        if (surface == null) {
            return PlanetTime.geometry(level.dimension()) == null ? null : SolarLight.PENDING;
        }
        if (surface.frame().physical() == null) {
            return PlanetTime.geometry(level.dimension()) == null ? null : SolarLight.PENDING;
        }
        StarSystem system = ClientSystem.system();
        // With a known body, a missing system or checkpoint means PENDING, never null.
        if (system == null) return SolarLight.PENDING;
        SystemSnapshot checkpoint = ClientSystem.snapshot(system.index());
        if (checkpoint == null) return SolarLight.PENDING;
        // Presentation time comes from the same clock as the checkpoint, so it stays at most two
        // ticks past it.
        double tick = ClientSystem.clockTicks(system.index());
        PlanetIllumination.Cache cache = CACHE.computeIfAbsent(level, ignored -> new PlanetIllumination.Cache());
        return cache.capture(system, checkpoint, bodyId, surface.frame(), surface, tick);
    }
}
