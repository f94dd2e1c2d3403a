package com.melnevex.portals.client.space.system;

import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.client.space.sky.DemoSkyBodies;
import com.melnevex.portals.client.space.sky.SpaceSkyClient;
import com.melnevex.portals.space.free.fly.SpaceClock;
import com.melnevex.portals.space.system.CelestialPayload;
import com.melnevex.portals.space.system.SystemPayload;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The client's picture of a placed star system, built only from what the server has sent.
 *
 * <p>Snapshots are held per system in a {@link PresentationClock}, which client ticks advance.
 */
public final class ClientSystem {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Null until the first system arrives on a connection, and again after clear();
     * receive(StarSystem) sets it only after its sky has been built.
     */
    private static @Nullable StarSystem system;
    /**
     * Keyed by system index; a clock is created on the first snapshot for that index and dropped
     * only by clear().
     */
    private static final Map<Integer, PresentationClock> clocks = new HashMap<>();

    private ClientSystem() {
    }

    /**
     * Registers the system and snapshot payload handlers, the space clock source, the client tick
     * and the disconnect listener.
     */
    public static void init(IEventBus modBus) {
        // Both handlers defer to enqueueWork so the static state here is touched on the client
        // thread, the same thread that ticks and renders.
        modBus.addListener((RegisterClientPayloadHandlersEvent event) ->
                event.register(SystemPayload.TYPE, (SystemPayload payload, IPayloadContext context) ->
                        context.enqueueWork(() -> receive(payload.system()))));
        modBus.addListener((RegisterClientPayloadHandlersEvent event) ->
                event.register(CelestialPayload.TYPE, (CelestialPayload payload, IPayloadContext context) ->
                        context.enqueueWork(() -> receive(payload))));
        // The space clock always reads system index 0's presentation time, so it is NaN until a
        // snapshot for index 0 has arrived.
        SpaceClock.installClient(level -> clockTicks(0));
        // HIGHEST priority advances the clocks before other tick listeners read them within the
        // same tick.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ClientTickEvent.Pre.class,
                event -> tick());
        // Nothing received on one connection carries over to the next.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
                event -> clear());
    }

    /** The system of the current connection, or null when none has been received. */
    public static @Nullable StarSystem system() {
        return system;
    }

    /** Latest complete orbital checkpoint for a sent system. */
    public static @Nullable SystemSnapshot snapshot(int index) {
        PresentationClock clock = clocks.get(index);
        return clock == null ? null : clock.snapshot();
    }

    /** Presentation physics time that has actually been crossed for a sent system. */
    public static double clockTicks(int index) {
        PresentationClock clock = clocks.get(index);
        // NaN rather than zero, so callers can tell "no data" apart from a real time of zero;
        // SystemSkyBodies falls back to the world tick on it.
        return clock == null ? Double.NaN : clock.physicsTicks();
    }

    /** Monotone, boundedly extrapolated world tick for assets animated every render frame. */
    public static double renderTicks(int index, double partialTick) {
        PresentationClock clock = clocks.get(index);
        Minecraft mc = Minecraft.getInstance();
        // A missing level counts as paused, so render time holds still between worlds.
        return clock == null ? Double.NaN : clock.renderTicks(
                partialTick, mc.level == null || mc.isPaused());
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        boolean paused = mc.level == null || mc.isPaused();
        for (PresentationClock clock : clocks.values()) clock.tick(paused);
    }

    static void receive(CelestialPayload payload) {
        // Snapshots for an unknown index open a new clock; the clock itself refuses stale or
        // duplicate snapshots.
        clocks.computeIfAbsent(payload.systemIndex(), ignored -> new PresentationClock())
                .accept(payload.snapshot(), payload.stalled());
    }

    /**
     * Installs a received system as the sky. A replay of what is already installed is ignored.
     */
    static void receive(StarSystem sent) {
        // StarSystem.equals decides what counts as a replay; a system equal to the installed one
        // skips rebuilding the sky.
        if (sent.equals(system)) return;
        // Build first and commit on success: a system whose sky cannot be built leaves the
        // current system and sky as they were.
        SystemSkyBodies bodies;
        try {
            bodies = new SystemSkyBodies(sent);
        } catch (RuntimeException e) {
            LOGGER.error("Hard Hoof: the star system {} could not be put in the sky; the sky keeps what it had",
                    sent.name(), e);
            return;
        }
        system = sent;
        SpaceSkyClient.install(bodies);
    }

    /** Forgets the clocks and the system, and returns the sky to the demo bodies. */
    static void clear() {
        clocks.clear();
        // The clocks are always cleared, but the sky is reinstalled only when a system was
        // actually installed, so repeated logouts do not rebuild the demo sky.
        if (system == null) return;
        system = null;
        SpaceSkyClient.install(DemoSkyBodies.INSTANCE);
    }

    /** Whether a sent system's clock is currently frozen. */
    public static boolean stalled(int index) {
        PresentationClock clock = clocks.get(index);
        return clock != null && clock.stalled();
    }
}
