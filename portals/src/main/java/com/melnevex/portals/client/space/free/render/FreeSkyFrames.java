package com.melnevex.portals.client.space.free.render;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.portals.client.space.sky.SkyBodies;
import com.melnevex.portals.client.space.sky.SkyDisc;
import com.melnevex.portals.client.space.sky.SkyDrawable;
import com.melnevex.portals.space.free.PlanetPose;
import com.melnevex.portals.space.free.ViewFrame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Assembles one frame of the sky: the draw lists plus the rotation that turns system directions into
 * the {@linkplain ViewFrame view's} frame.
 *
 * <p>Two callers, one result: free space uses the camera's system position in the fixed frame; on the
 * ground the observer is the {@linkplain PlanetHandover tangent frame at the player's position}.</p>
 */
public final class FreeSkyFrames {

    /** Relative distance nudge that breaks depth-ordering ties between drawables at the same distance. */
    static final double ORDER_NUDGE = 1e-9;

    /** Everything the sky renderer consumes for one frame. */
    public record Content(Matrix4f starRotation, List<SkyBodies.Star> suns, List<SkyDisc> discs,
                          List<SkyDrawable> extras) {
    }

    private FreeSkyFrames() {}

    /** The free-space view: the observer at the camera's system position, in the fixed
     * {@link ViewFrame#FIXED} frame, with no turn. {@code null} when no snapshot is available.
     *
     * @param partialTick the frame fraction
     */
    public static @Nullable Content freeSpace(Level level, Vec3 camera, float partialTick) {
        FreeRenderClient.Snapshot snapshot = FreeRenderClient.snapshot(level, partialTick);
        if (snapshot == null) {
            return null;
        }
        // The camera is mapped into system coordinates first; -1 excludes no body, so every body
        // in the snapshot can be drawn.
        return content(snapshot, snapshot.toSystem(camera), ViewFrame.FIXED, null, -1);
    }

    /** A planet's ground view, from its handover. */
    public static Content planet(PlanetHandover handover) {
        // The handover's index is excluded so the planet underfoot is not drawn as a disc in its
        // own sky.
        return content(handover.snapshot(), handover.observer(), handover.basis(), handover.turn(),
                handover.index());
    }

    /**
     * The rotation that maps system directions into the view's frame: the basis rows, followed by
     * {@code turn} when one is given.
     */
    public static Matrix4f starRotation(ViewFrame basis, @Nullable Quaterniond turn) {
        Vec3d e = basis.east();
        Vec3d u = basis.up();
        Vec3d s = basis.south();
        // Rows are east, up and south, so multiplying a system direction gives its components
        // along each view axis; the turn is applied after, on the left.
        Matrix4f rows = new Matrix4f((float) e.x(), (float) u.x(), (float) s.x(), 0,
                (float) e.y(), (float) u.y(), (float) s.y(), 0,
                (float) e.z(), (float) u.z(), (float) s.z(), 0,
                0, 0, 0, 1);
        return turn == null ? rows : new Matrix4f().rotation(new Quaternionf(turn)).mul(rows);
    }

    static Content content(FreeRenderClient.Snapshot snapshot, Vec3d observer, ViewFrame basis,
                           @Nullable Quaterniond turn, int exclude) {
        FreeSky.View view = FreeSky.of(snapshot.poses(), observer, basis, exclude);
        List<SkyBodies.Star> suns = new ArrayList<>(view.stars().size());
        for (FreeSky.SkyStar star : view.stars()) {
            Vec3d dir = turned(turn, star.dir());
            suns.add(new SkyBodies.Star(dir.x(), dir.y(), dir.z(),
                    star.angularRadius(), star.rgb(), star.distance()));
        }
        // The primary's colour tints the lit side of every globe.
        int starRgb = snapshot.system().primary().colourRgb();

        Quaternionf turnF = turn == null ? null : new Quaternionf(turn);
        List<SkyDisc> discs = new ArrayList<>(view.bodies().size());
        List<SkyDrawable> extras = new ArrayList<>();
        for (FreeSky.SkyBody body : view.bodies()) {
            Vec3d dir = turned(turn, body.dir());
            Vec3d sun = turned(turn, body.sun());
            Body data = snapshot.state().body(body.index());
            boolean hole = data != null && data.blackHole() != null;
            // A black hole is drawn as a warm glow behind a dark, unlit disc.
            if (hole) {
                // The glow is 1.18 times the disc radius and sits slightly farther (1 + 2e-9) than
                // the disc (1 + 1e-9), so it always sorts behind the dark disc at the same
                // distance.
                suns.add(new SkyBodies.Star(dir.x(), dir.y(), dir.z(),
                        body.drawnRadius() * 1.18, 0xFF9D54, body.distance() * (1.0 + 2e-9)));
                discs.add(new SkyDisc(dir.x(), dir.y(), dir.z(), body.drawnRadius(), 0,
                        sun.x(), sun.y(), sun.z(), null, false, body.distance() * (1.0 + 1e-9)));
                continue;
            }
            Vec3d ringNormal = body.ringNormal();
            double[] ring = ringNormal == null ? null : array(turned(turn, ringNormal));

            // Texture requests depend only on angular radius, so a texture may be requested before
            // the body reaches globe detail.
            if (BodyLod.wantsTexture(body.angularRadius())) {
                FreeGlobes.want(snapshot, body.index());
            }
            SkyDrawable globe = null;
            PlanetPose pose = snapshot.poses().pose(body.index());
            // A globe needs both the GLOBE detail level and a pose; without a pose the body falls
            // back to the flat disc.
            if (body.lod() == BodyLod.Lod.GLOBE && pose != null) {
                GlobePlacement placement = GlobePlacement.of(pose, observer, basis,
                        PlanetHandover.towardStar(pose));
                globe = FreeGlobes.draw(snapshot, body.index(), placement, turnF, body.globeShare(),
                        body.air(), starRgb);
            }
            // The flat disc fades out as the globe takes over; the ring stays on the disc until a globe
            // is drawn, then is drawn in front of it.
            double share = globe == null ? 0 : body.globeShare();
            // At a share of 1 the globe fully replaces the disc, so no disc is added.
            if (share < 1) {
                discs.add(new SkyDisc(dir.x(), dir.y(), dir.z(), body.drawnRadius(), body.rgb(),
                        sun.x(), sun.y(), sun.z(), globe == null ? ring : null, false,
                        body.distance() * (1.0 + 1e-9)));
            }
            if (globe != null) {
                extras.add(globe);
                if (ring != null) {
                    // The front ring is nudged nearer (1 - 1e-9) so it sorts in front of the globe
                    // drawn at the body's distance.
                    discs.add(new SkyDisc(dir.x(), dir.y(), dir.z(), body.drawnRadius(), body.rgb(),
                            sun.x(), sun.y(), sun.z(), ring, true,
                            body.distance() * (1.0 - 1e-9)));
                }
            }
        }
        // The same turn used for the directions above goes into the star rotation, keeping stars
        // and bodies aligned.
        return new Content(starRotation(basis, turn), suns, discs, extras);
    }

    private static Vec3d turned(@Nullable Quaterniond turn, Vec3d v) {
        return turn == null ? v : Departure.apply(turn, v);
    }

    private static double[] array(Vec3d v) {
        return new double[] {v.x(), v.y(), v.z()};
    }
}
