/*
 * Records the local player's feet each tick and tests the segment between the last two positions
 * against every open, linked doorway in the current dimension. The first hit builds the far-side
 * pose, stores it as the active prediction under a fresh sequence number, sends the request and
 * shows a preview. `accept` matches the server's result by sequence and either confirms the
 * server's pose or cancels the preview and snaps the player back. All state is per instance, and
 * `reset` clears it, including the sequence counter.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.crossing.CrossingResult;
import com.melnevex.portals.net.CrossingRequestPayload;
import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Predicts the local player's doorway crossings. When the player's feet pass through an open,
 * linked doorway whose destination is ready, the client asks the server to cross and previews
 * the pose on the far side; the server's answer confirms or cancels it.
 *
 * <p>Only one crossing is in flight at a time. One the server has not answered within
 * {@link #TIMEOUT_TICKS} ticks is cancelled.
 */
public final class ClientCrossingPredictor {
    /** Ticks a request may wait for the server's answer. */
    public static final long TIMEOUT_TICKS = 40L;

    /** A pose the player is, or will be, in. */
    public record State(int sequence, ResourceKey<Level> dimension, Vec3d position, Vec3d velocity,
            float yaw, float pitch) {}

    /** A crossing in flight. */
    public record Prediction(int sequence, Identifier portal, long requestedTick, State predicted) {}

    /** What the predictor asks of its owner. */
    public interface Callbacks {
        /**
         * A false answer ends the doorway scan for this tick without a request.
         */
        boolean destinationReady(ResourceKey<Level> dimension);

        void send(CrossingRequestPayload payload);

        void preview(State state);

        void cancel(State state);

        void confirm(State state);
    }

    /**
     * Pre-incremented when a prediction is made, so the first request after `reset` carries 1.
     */
    private int sequence;
    private @Nullable Prediction active;
    /**
     * The previous tick's feet, used only while the dimension stays the same. It is cleared after
     * every answer, so the next tick starts a new segment instead of one spanning a server move.
     */
    private @Nullable Vec3d lastFeet;
    private @Nullable ResourceKey<Level> lastDimension;

    public Optional<Prediction> activePrediction() {
        return Optional.ofNullable(active);
    }

    /** Watches the player's step this tick for a crossing, and times out a stale request. */
    public void tick(long tick, Callbacks callbacks) {
        // The timeout check runs first, so a stale request is cancelled even on a tick with no
        // player or level. Example: a request made at tick 100 is cancelled at tick 141, since 41
        // exceeds 40, but not at tick 140.
        if (active != null && tick - active.requestedTick() > TIMEOUT_TICKS) {
            callbacks.cancel(active.predicted());
            active = null;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            lastFeet = null;
            return;
        }
        ResourceKey<Level> dimension = mc.level.dimension();
        Vec3d feet = Vec3d.of(player.position());
        // A changed dimension discards the old feet, so no segment ever spans two worlds.
        Vec3d from = dimension.equals(lastDimension) ? lastFeet : null;
        lastFeet = feet;
        lastDimension = dimension;
        // While a prediction is in flight no new one starts, but the feet above are still
        // recorded.
        if (from == null || active != null) return;
        // A jump larger than a plausible step is a teleport, not a walk through a doorway.
        if (feet.subtract(from).length() > PortalCrossingDetector.maximumPlausibleStep()) return;
        PortalClientWorlds<?> worlds = PortalClient.get() == null ? null : PortalClient.worlds();
        if (worlds == null) return;
        for (PortalEndpoint source : worlds.endpoints()) {
            if (!source.open() || !source.isLinked() || !source.dimension().equals(dimension)) continue;
            var hit = PortalCrossingDetector.detect(source.frame(), from, feet);
            if (hit.isEmpty()) continue;
            PortalEndpoint destination = worlds.partnerOf(source.id()).orElse(null);
            // This returns rather than continuing. Once the feet have crossed a doorway whose
            // partner is unknown or not ready, no other doorway is tried this tick.
            if (destination == null || !callbacks.destinationReady(destination.dimension())) return;
            PortalTransform transform = PortalTransform.between(source.frame(), destination.frame());
            Vec3d velocity = Vec3d.of(player.getDeltaMovement());
            State predicted = new State(++sequence, destination.dimension(), transform.mapPosition(feet),
                    transform.mapVelocity(velocity), transform.mapYaw(player.getYRot()),
                    transform.mapPitch(player.getYRot(), player.getXRot()));
            // The prediction is stored before the request and the preview, and the method returns,
            // so at most one doorway is taken per tick.
            active = new Prediction(predicted.sequence(), source.id(), tick, predicted);
            callbacks.send(new CrossingRequestPayload(predicted.sequence(), source.id()));
            callbacks.preview(predicted);
            return;
        }
    }

    /** Applies the server's answer to the crossing in flight; answers to other crossings are ignored. */
    public void accept(CrossingResult result, long tick, Callbacks callbacks) {
        Prediction prediction = active;
        // An answer with another sequence, for example one for a request that has already timed
        // out, changes nothing.
        if (prediction == null || prediction.sequence() != result.sequence()) return;
        active = null;
        if (result.transferred()) {
            // The confirmed pose takes the server's position, velocity and angles, but the
            // dimension comes from the prediction.
            callbacks.confirm(new State(result.sequence(), prediction.predicted().dimension(), result.position(),
                    result.velocity(), result.yaw(), result.pitch()));
        } else {
            callbacks.cancel(prediction.predicted());
            // A rejected crossing puts the player back at the server's pose on the near side.
            ResourceKey<Level> here = lastDimension;
            if (here != null)
                callbacks.confirm(new State(result.sequence(), here, result.position(), result.velocity(),
                        result.yaw(), result.pitch()));
        }
        // Without this, the first segment after the answer would run from the pre-answer feet to
        // the new pose and could register as a fresh crossing.
        lastFeet = null;
    }

    public void reset() {
        active = null;
        lastFeet = null;
        lastDimension = null;
        sequence = 0;
    }
}
