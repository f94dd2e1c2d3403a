package com.melnevex.portals.client.space.free.render;

import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.client.PortalRenderScope;
import com.melnevex.portals.client.TallView;
import com.melnevex.portals.client.space.ClientBodies;
import com.melnevex.portals.client.space.free.fly.SteadyHeading;
import com.melnevex.portals.client.space.system.ClientSystem;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.PlanetPose;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.free.ViewFrame;
import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.PrepareRenderBuffersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.resources.VanillaClientListeners;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The client side of free space: one {@linkplain Snapshot snapshot} of the star system
 * shared by every system-scale renderer, the camera rotation into the observer's local
 * frame, and the per-frame globe bookkeeping.
 */
public final class FreeRenderClient {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Whether free-space rendering is switched on. */
    static final boolean ENABLED = TallView.flag("melnevex.space.free.render");

    /** The system the current scale was computed for. */
    private static @org.jspecify.annotations.Nullable StarSystem stateFor;

    /** The system-scale factor of the current system. */
    private static double scale = 1;

    /** The most recent snapshot, reused while its inputs are unchanged. */
    private static @org.jspecify.annotations.Nullable Snapshot last;

    /** One frame's worth of the observer's system-scale answers, computed once. */
    public record Snapshot(StarSystem system, SystemState state, BodyPoses poses, double scale, double tick, Map<String, ClientBodies.Surface> surfaces) {

        public Snapshot {
            // The surface table is copied, so a later change to the caller's map cannot change a
            // snapshot or its equality test.
            surfaces = java.util.Map.copyOf(surfaces);
        }

        public Snapshot(StarSystem system, SystemState state, BodyPoses poses, double scale, double tick) {
            this(system, state, poses, scale, tick, java.util.Map.of());
        }

        /** The shared frame instance from one complete set of draw inputs. */
        public static Snapshot capture(
            StarSystem system,
            @Nullable SystemSnapshot checkpoint,
            Map<String, ClientBodies.Surface> surfaces,
            double scale,
            double tick) {
            // Copy the table once so the poses and the snapshot share the same instance.
            Map<String, ClientBodies.Surface> capturedTable = Map.copyOf(surfaces);
            // The poses look up surfaces in the same copied table the snapshot keeps, so both
            // agree on every body's surface.
            SystemState state = new SystemState(system, () -> checkpoint).at(tick, checkpoint);
            return new Snapshot(system, state, BodyPoses.of(state, capturedTable::get, tick), scale, tick, capturedTable);
        }

        /** Whether this snapshot was built from the same catalogue, checkpoint, surface table and clock. */
        public boolean matches(
            StarSystem catalogue,
            @Nullable SystemSnapshot checkpoint,
            Map<String, ClientBodies.Surface> table,
            double clock) {
            // System and checkpoint are compared by identity and the clock exactly, so any new
            // checkpoint object or tick rebuilds the snapshot.
            return this.system == catalogue
                && this.tick == clock
                && this.state.numericalSnapshot() == checkpoint
                && this.surfaces.equals(table);
        }

        /** A local block position of the observer's level as a system position. */
        public Vec3d toSystem(Vec3 at) {
            return FreeSpace.toSystem(at.x, at.y, at.z, this.scale);
        }

    }

    private FreeRenderClient() {
    }

    /** Registers the client listeners; does nothing when disabled. */
    public static void init(IEventBus modBus) {
        if (!ENABLED) {
            return;
        }
        // Lowest priority so the free-space turn is applied after other listeners set the angles.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ViewportEvent.ComputeCameraAngles.class, FreeRenderClient::cameraAngles);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, PrepareRenderBuffersEvent.class, FreeRenderClient::prepare);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        modBus.addListener((AddClientReloadListenersEvent event) -> {
            Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals", "space_free_render");
            event.addListener(id, (ResourceManagerReloadListener) manager -> FreeGlobes.reloaded());
            // The reload listener depends on shaders, so globes are rebaked only after shaders
            // have reloaded.
            event.addDependency(VanillaClientListeners.SHADERS, id);
        });
    }

    /** Whether free-space rendering is switched on. */
    public static boolean enabled() {
        return ENABLED;
    }

    /** Whether {@code level} is free space and free-space rendering is switched on. */
    public static boolean drawsFreeSpace(@org.jspecify.annotations.Nullable Level level) {
        return ENABLED
            && level != null
            && FreeSpace.is(level);
    }

    /**
     * The frame's snapshot, rebuilt only when something it captures changed; renderers all
     * call this and share the instance. Null when no system is loaded.
     */
    public static @org.jspecify.annotations.Nullable Snapshot snapshot(Level level, float partialTick) {
        StarSystem system = ClientSystem.system();
        if (system == null) {
            return null;
        }
        double tick = SystemClock.ticks(level, partialTick);
        SystemSnapshot checkpoint = ClientSystem.snapshot(system.index());
        Map<String, ClientBodies.Surface> surfaces = ClientBodies.surfaces();
        Snapshot cached = last;
        if (cached != null && cached.matches(system, checkpoint, surfaces, tick)) {
            return cached;
        }
        // The scale is computed once per system instance; a different system also drops every
        // globe of the old one.
        if (stateFor != system) {
            FreeRenderClient.stateFor = system;
            scale = FreeSpace.scale(system);
            // A new system: the old globes go.
            FreeGlobes.clear();
        }
        Snapshot made = Snapshot.capture(system, checkpoint, surfaces, scale, tick);
        last = made;
        return made;
    }

    private static void clear() {
        stateFor = null;
        last = null;
        cameraWarned = false;
        SteadyHeading.reset();
        FreeGlobes.clear();
    }

    /** Whether a failure to turn the camera has been logged already. */
    private static boolean cameraWarned;

    /**
     * Turns the main camera into the observer's local frame in free space; on a body's
     * surface adds the steady heading's roll instead.
     */
    private static void cameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = event.getCamera();
        // The main view only; portal views keep their own angles.
        ClientLevel level = mc.level;
        // Only the main camera is turned; portal views and other cameras keep their own angles.
        if (camera != mc.gameRenderer.mainCamera() || PortalRenderScope.renderingView()) {
            return;
        }
        if (!drawsFreeSpace(level)) {
            // Off free space, the player's camera on a known body gets the heading roll; anywhere
            // else the heading is reset so it does not carry over.
            if (level != null && mc.player != null && camera.entity() == mc.player && ClientBodies.bodyOf(level.dimension()) != null) {
                event.setRoll(event.getRoll() + (float) SteadyHeading.surface(mc.player, mc.isPaused()));
            }
            else {
                SteadyHeading.reset();
            }
            return;
        }
        Entity entity = camera.entity();
        if (entity == null) {
            return;
        }
        try {
            float tick = event.getPartialTick();
            Snapshot snapshot = snapshot(level, tick);
            if (snapshot == null) {
                return;
            }
            ViewFrame frame = cameraFrame(snapshot, snapshot.toSystem(entity.getPosition(tick)));
            CameraTurn.Angles angles;
            if (entity == mc.player) {
                SteadyHeading.FrameChange change = SteadyHeading.frame(mc.player, frame, mc.isPaused());
                angles = change.camera(event.getYaw(), event.getPitch(), event.getRoll());
            }
            else {
                // The steady heading belongs to the player only.
                SteadyHeading.reset();
                angles = CameraTurn.angles(frame, event.getYaw(), event.getPitch(), event.getRoll());
            }
            event.setYaw(angles.yaw());
            event.setPitch(angles.pitch());
            event.setRoll(angles.roll());
        }
        catch (RuntimeException e) {
            // The error is logged once per session until logout clears the flag; the camera keeps
            // free space's own axes meanwhile.
            if (!cameraWarned) {
                LOGGER.error("Hard Hoof: turning the camera in free space failed; it keeps free space's own axes", e);
            }
            cameraWarned = true;
        }
    }

    /** The observer's view frame at system position {@code p}. */
    public static ViewFrame cameraFrame(Snapshot snapshot, Vec3d p) {
        return snapshot.poses().viewFrame(p);
    }

    /**
     * Per-frame globe bookkeeping, and on a body's surface above its space line a request
     * for that body's globe.
     */
    private static void prepare(PrepareRenderBuffersEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Bookkeeping runs once per frame, only for the main level renderer and not while a portal
        // view renders.
        if (event.getLevelRenderer() != mc.levelRenderer || PortalRenderScope.renderingView()) {
            return;
        }
        try {
            // The frame tick runs before any early return, so globes age and bakes are taken even
            // away from any body.
            FreeGlobes.beginFrame();
            ClientLevel level = mc.level;
            if (level == null || FreeSpace.is(level)) {
                return;
            }
            String bodyId = ClientBodies.bodyOf(level.dimension());
            if (bodyId == null) {
                return;
            }
            Snapshot snapshot = snapshot(level, event.getLevelRenderState().cameraRenderState.cameraEntityPartialTicks);
            if (snapshot == null) {
                return;
            }
            int index = snapshot.state().indexOf(bodyId);
            PlanetPose pose = index < 0 ? null : snapshot.poses().pose(index);
            if (pose == null || !snapshot.poses().surfaced(index)) {
                return;
            }
            double y = event.getLevelRenderState().cameraRenderState.pos.y;
            // A body's globe is requested only above the space line, keeping it baked for the way
            // up into space.
            if (y > new SpaceBands(pose.frame()).spaceLine()) {
                FreeGlobes.want(snapshot, index);
            }
        }
        catch (RuntimeException e) {
            LOGGER.error("Hard Hoof: readying free space's globes failed", e);
            // After a failure every globe is retired so a broken state is not drawn again.
            FreeGlobes.clear();
        }
    }
}
