package com.melnevex.portals.client.space.free.render;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.portals.client.space.ClientBodies;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.PlanetPose;
import com.melnevex.portals.space.free.ViewFrame;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.jspecify.annotations.Nullable;

/**
 * The ground view of the planet the player is on, measured in the planet's tangent frame at the
 * player's position.
 *
 * @param basis   the tangent frame at the player's position
 */
public record PlanetHandover(FreeRenderClient.Snapshot snapshot, int index, PlanetPose pose,
                             Vec3d camera, ViewFrame basis, double share, Quaterniond turn,
                             int starRgb, boolean air) {

    /**
     * The handover for the level's planet, or {@code null} off a planet, without a snapshot, or while
     * the body is not {@linkplain #surfaced surfaced}.
     */
    public static @Nullable PlanetHandover of(Level level, Vec3 camera, float partialTick, Vec3d vanillaSun) {
        String id = ClientBodies.bodyOf(level.dimension());
        if (id == null) {
            return null;
        }
        FreeRenderClient.Snapshot snapshot = FreeRenderClient.snapshot(level, partialTick);
        if (snapshot == null) {
            return null;
        }
        int index = snapshot.state().indexOf(id);
        // A body that is not surfaced yields no handover, so the free-space path is used instead.
        if (index < 0 || !snapshot.poses().surfaced(index)) {
            return null;
        }
        PlanetPose pose = snapshot.poses().pose(index);
        Body body = snapshot.state().body(index);
        if (pose == null || body == null) {
            return null;
        }
        return of(snapshot, index, pose, body, camera.x, camera.y, camera.z, vanillaSun);
    }

    /** Position-only core of the handover. */
    static PlanetHandover of(FreeRenderClient.Snapshot snapshot, int index, PlanetPose pose, Body body,
                             double bx, double by, double bz, Vec3d vanillaSun) {
        // The tangent frame is taken at the block position under the camera; height by does not
        // affect it.
        Vec3d[] axes = pose.local(bx, bz);
        ViewFrame basis = new ViewFrame(axes[0], axes[1], axes[2]);
        // Share grows with height through the space bands; at share 0 the observer sits at the
        // planet's centre.
        double share = Departure.share(new SpaceBands(pose.frame()), by);
        // Anchor the star direction against vanilla's sun, blended by the departure share.
        Quaterniond turn = Departure.turn(Departure.anchor(
                FreeSky.in(basis, towardStar(pose)), FreeSky.in(basis, new Vec3d(0, 0, 1)), vanillaSun), share);
        return new PlanetHandover(snapshot, index, pose, pose.toSystem(bx, by, bz), basis, share,
                turn, snapshot.system().primary().colourRgb(), FreeSky.air(body));
    }

    /** Unit direction from the planet toward the system origin, or +x when the planet sits on it. */
    static Vec3d towardStar(PlanetPose pose) {
        Vec3d toward = pose.centre();
        // The negation points from the planet toward the origin; the +x fallback avoids
        // normalising a zero vector.
        return toward.lengthSquared() > 0 ? toward.negate().normalise() : new Vec3d(1, 0, 0);
    }

    /** The sun direction in the view's frame, carried through the turn. */
    public Vec3d globeSun() {
        return Departure.apply(turn, FreeSky.in(basis, towardStar(pose)));
    }

    /** The observer's system position: the camera's offset from the planet's centre, scaled by
     * {@code share}. */
    public Vec3d observer() {
        Vec3d tangent = pose.centre();
        // Example: with share 0.5 the observer sits halfway between the centre and the camera's
        // system position.
        return tangent.add(camera.subtract(tangent).scale(share));
    }

    /** The star rotation for this view's basis and turn. */
    public Matrix4f starRotation() {
        return FreeSkyFrames.starRotation(basis, turn);
    }

}
