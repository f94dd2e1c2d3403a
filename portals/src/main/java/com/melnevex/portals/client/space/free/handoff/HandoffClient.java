package com.melnevex.portals.client.space.free.handoff;

import com.melnevex.portals.client.space.ClientBodies;
import com.melnevex.portals.client.space.free.fly.SteadyHeading;
import com.melnevex.portals.client.space.free.render.FreeRenderClient;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.PlanetPose;
import com.melnevex.portals.space.free.ViewFrame;
import com.melnevex.portals.space.free.handoff.SpaceHandoffPayload;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 * The client half of the space handoff: remembers the server's announcement, carries the player's
 * rotation and flight state across the matching respawn, hands the steady heading on, and sends
 * the loaded acknowledgement.
 */
public final class HandoffClient {
    /** How long an announcement stays usable. */
    private static final long EXPECT_FOR_MILLIS = 10_000;

    /** The freshest server announcement, awaiting its respawn packet. */
    private static @Nullable SpaceHandoffPayload expected;

    /**
     * Time the announcement arrived, in Util.getMillis; beginRespawn drops it once more than
     * EXPECT_FOR_MILLIS (10 s) older than the respawn.
     */
    private static long expectedAt;

    /** The announcement of the respawn packet just arrived. */
    private static @Nullable SpaceHandoffPayload current;

    /**
     * The player's state captured in beginRespawn; it pairs with current, and finishRespawn uses
     * both or neither.
     */
    private static @Nullable Carry carry;

    private HandoffClient() {
    }

    public static void init(IEventBus modBus) {
        // The payload handler runs off the main thread, so storing the announcement is queued onto
        // the client thread, where beginRespawn reads it.
        modBus.addListener((RegisterClientPayloadHandlersEvent event) ->
                event.register(SpaceHandoffPayload.TYPE, (SpaceHandoffPayload payload, IPayloadContext context) ->
                        context.enqueueWork(() -> expect(payload))));
        // On logout nothing pending may leak into the next connection.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> reset());

        // current and carry only live from beginRespawn to finishRespawn within one tick; clearing
        // them after every tick keeps a respawn that never finished from being applied later.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            current = null;
            carry = null;
        });
    }

    /**
     * A newer announcement replaces an older one, and its clock restarts.
     */
    private static void expect(SpaceHandoffPayload payload) {
        expected = payload;
        expectedAt = Util.getMillis();
    }

    private static void reset() {
        expected = null;
        current = null;
        carry = null;
    }

    /**
     * The respawn packet for {@code dimension} is about to replace the player: when a fresh
     * announcement for that dimension is waiting, capture what the respawn would overwrite.
     * Without one the player is a plain respawn.
     */
    public static void beginRespawn(ResourceKey<Level> dimension) {
        // The announcement is consumed whatever happens next, so one announcement serves at most
        // one respawn.
        SpaceHandoffPayload announced = expected;
        expected = null;
        current = null;
        carry = null;

        LocalPlayer player = Minecraft.getInstance().player;
        // Only a fresh announcement for this exact dimension counts; otherwise current stays null
        // and the respawn is handled as a plain one.
        if (announced == null || player == null || !announced.to().equals(dimension)
                || Util.getMillis() - expectedAt > EXPECT_FOR_MILLIS) {
            return;
        }
        current = announced;
        // Captured before the respawn replaces the player, since the new player starts with
        // default rotation and flight.
        carry = Carry.of(player);
    }

    /** Whether a handoff is being carried right now. */
    public static boolean active() {
        return current != null;
    }

    /**
     * After the respawn packet resets a handoff's player: restore the carried state over the fresh
     * one, hand the steady heading on, and send the loaded acknowledgement.
     */
    public static void finishRespawn(ClientPacketListener listener) {
        // Take and clear both first, so a second call or an early return cannot apply the carry
        // twice.
        SpaceHandoffPayload handoff = current;
        Carry was = carry;
        current = null;
        carry = null;
        if (handoff == null || was == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The arrival is only applied once the client level really is the announced dimension.
        if (player == null || mc.level == null || !mc.level.dimension().equals(handoff.to())) {
            return;
        }

        // Position and velocity come from the server's announcement; only rotation, bob and flight
        // come from the old player.
        was.applyTo(player, handoff.position(), handoff.velocity());
        // The steady heading is handed from the frame captured before the respawn to the frame at
        // the new position, keeping the camera roll.
        SteadyHeading.handoff(player, was.cameraFrame(), frameAt(player), was.cameraRoll());

        // Sent once per load; if the listener already counts as loaded, nothing goes out.
        if (!listener.hasClientLoaded()) {
            listener.send(new ServerboundPlayerLoadedPacket());
            listener.setClientLoaded(true);
        }

        // Re-prime the camera's attribute probe at the arrival position and refresh the lightmap.
        Camera camera = mc.gameRenderer.mainCamera();
        if (camera != null) {
            camera.attributeProbe().reset();
            camera.attributeProbe().tick(mc.level, player.getEyePosition());
        }
        // Also set when the camera is null, so the lightmap still refreshes for the new level.
        mc.gameRenderer.lightmapRenderStateExtractor.needsUpdate = true;
    }

    /** The frame the player actually sits in — the one the steady heading must track. */
    private static @Nullable ViewFrame frameAt(LocalPlayer player) {
        // In free space the steady heading's own frame wins; the render snapshot is only a
        // fallback.
        if (FreeSpace.is(player.level())) {
            ViewFrame currentFrame = SteadyHeading.currentFrame(player);
            if (currentFrame != null) {
                return currentFrame;
            }
        }
        FreeRenderClient.Snapshot scene = FreeRenderClient.snapshot(player.level(), 0f);
        if (scene == null) {
            return null;
        }
        if (FreeSpace.is(player.level())) {
            // Free space: the same frame the render path chooses for this position.
            return FreeRenderClient.cameraFrame(scene, scene.toSystem(player.position()));
        }
        String body = ClientBodies.bodyOf(player.level().dimension());
        // A dimension without a body, or a body absent from the state, yields no frame (null).
        int index = body == null ? -1 : scene.state().indexOf(body);
        PlanetPose pose = index < 0 ? null : scene.poses().pose(index);
        if (pose == null) {
            return null;
        }
        // Here axes[0], axes[1] and axes[2] fill the ViewFrame's three constructor arguments in
        // order.
        var axes = pose.local(player.getX(), player.getZ());
        return new ViewFrame(axes[0], axes[1], axes[2]);
    }

    /**
     * The player's rotation, bob and flight state carried across the respawn, with the camera
     * roll and frame.
     */
    private record Carry(float yRot, float yRotO, float xRot, float xRotO,
                         float yHeadRot, float yHeadRotO, float yBodyRot, float yBodyRotO,
                         float yBob, float yBobO, float xBob, float xBobO,
                         boolean flying, double cameraRoll,
                         @Nullable ViewFrame cameraFrame) {

        /**
         * The frame is computed in the old level, before the respawn swaps it.
         */
        static Carry of(LocalPlayer p) {
            return new Carry(p.getYRot(), p.yRotO, p.getXRot(), p.xRotO,
                    p.yHeadRot, p.yHeadRotO, p.yBodyRot, p.yBodyRotO,
                    p.yBob, p.yBobO, p.xBob, p.xBobO, p.getAbilities().flying,
                    SteadyHeading.roll(), HandoffClient.frameAt(p));
        }

        void applyTo(LocalPlayer p, Vec3 position, Vec3 velocity) {
            p.setPos(position);
            // Previous and old positions are set to the arrival too, so interpolation does not
            // sweep from the departure point.
            p.xo = position.x;
            p.yo = position.y;
            p.zo = position.z;
            p.xOld = position.x;
            p.yOld = position.y;
            p.zOld = position.z;
            p.setDeltaMovement(velocity);
            p.setYRot(yRot);
            p.yRotO = yRotO;
            p.setXRot(xRot);
            p.xRotO = xRotO;
            p.yHeadRot = yHeadRot;
            p.yHeadRotO = yHeadRotO;
            p.yBodyRot = yBodyRot;
            p.yBodyRotO = yBodyRotO;
            p.yBob = yBob;
            p.yBobO = yBobO;
            p.xBob = xBob;
            p.xBobO = xBobO;
            // A carried flying flag never grants flight: it is restored only when the new
            // abilities allow flying.
            if (flying && p.getAbilities().mayfly) {
                // Restore flight only where the player is allowed to fly.
                p.getAbilities().flying = true;
            }
        }
    }
}
