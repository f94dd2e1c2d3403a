package com.melnevex.portals.space.free.fly;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.PlanetPose;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.free.ViewFrame;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Frame arithmetic for free flight: picking the body that rules a point, and converting between
 * level, view-frame and system coordinates.
 */
public final class FlightFrame {
    /** Surfaces with nothing loaded: every body lookup misses. */
    public static final Surfaces NONE = new Surfaces() {
        @Override
        public @Nullable PlanetFrame frame(String bodyId) {
            return null;
        }

        @Override
        public int referenceX(String bodyId) {
            return 0;
        }
    };

    /** The surface frames a ruler can be picked from. */
    public interface Surfaces {
        /** The surface frame of the body named {@code bodyId}, or {@code null} when it has none loaded. */
        @Nullable PlanetFrame frame(String bodyId);

        /**
         * The surface frame passes this to PlanetPose.of together with the frame. When no frames
         * are loaded, NONE returns 0.
         */
        int referenceX(String bodyId);
    }

    public record Ruler(int index, PlanetPose pose, double departRadius) {
    }

    private FlightFrame() {
    }

    /** Distance from the frame's centre to its depart line. */
    public static double departRadius(PlanetFrame frame) {
        return frame.centreDistance(new SpaceBands(frame).departLine());
    }

    /** Moves the state to {@code tick}, then picks the ruler as {@link #rulerCurrent} does. */
    public static @Nullable Ruler ruler(SystemState state, double tick, Surfaces surfaces, Vec3d p) {
        // Moves the shared state to tick as a side effect; callers that already positioned it use
        // rulerCurrent instead.
        state.at(tick);
        return rulerCurrent(state, tick, surfaces, p);
    }

    /**
     * Picks, from the state as it stands, the framed body whose depart radius is proportionally
     * closest to {@code p}; {@code null} when no body has a frame.
     */
    public static @Nullable Ruler rulerCurrent(SystemState state, double tick, Surfaces surfaces, Vec3d p) {
        // Index of the chosen body; stays -1 when no body yields a frame, which makes the method
        // return null.
        int best = -1;
        double bestRatio = Double.POSITIVE_INFINITY;
        double bestDepart = 0.0;
        PlanetFrame bestFrame = null;
        for (int i = 0; i < state.size(); i++) {
            Body b = state.body(i);
            if (b == null) {
                continue;
            }
            PlanetFrame frame = surfaces.frame(b.id());
            if (frame == null) {
                continue;
            }
            double departRadius = departRadius(frame);
            // Distance in units of that body's depart radius, so a large body can rule a point
            // farther out than a small one does. For example, 3000 from a body with depart radius
            // 1000 is a ratio of 3, which loses to 1500 from a body with depart radius 300 (a
            // ratio of 5 loses, 3 wins).
            double ratio = p.distance(state.position(i)) / departRadius;
            // A strict comparison, so on an exact tie the body with the lower index keeps the
            // rule.
            if (ratio < bestRatio) {
                bestRatio = ratio;
                best = i;
                bestDepart = departRadius;
                bestFrame = frame;
            }
        }
        if (best < 0) {
            return null;
        }
        // The pose is built for the winning body only, so referenceX is looked up once rather than
        // for every body.
        PlanetPose pose = PlanetPose.of(state, best, bestFrame, surfaces.referenceX(state.id(best)), tick);
        return new Ruler(best, pose, bestDepart);
    }

    /** The view frame near the ruler at {@code tick}, or {@link ViewFrame#FIXED} when there is none. */
    public static ViewFrame at(SystemState state, double tick, Surfaces surfaces, Vec3d p) {
        Ruler ruler = ruler(state, tick, surfaces, p);
        // Bodies with no frame never rule, so a system with nothing loaded always gives the fixed
        // frame.
        return ruler == null ? ViewFrame.FIXED : ViewFrame.near(ruler.pose(), p, ruler.departRadius());
    }

    /** As {@link #at}, but reading the state where it already is. */
    public static ViewFrame atCurrent(SystemState state, double tick, Surfaces surfaces, Vec3d p) {
        Ruler ruler = rulerCurrent(state, tick, surfaces, p);
        return ruler == null ? ViewFrame.FIXED : ViewFrame.near(ruler.pose(), p, ruler.departRadius());
    }

    /** A vector in the frame's axes as a level-axis vector. */
    public static Vec3 toLevel(ViewFrame frame, double x, double y, double z) {
        return FreeSpace.axesToLevel(frame.toSystem(x, y, z));
    }

    /** A level-axis vector in the frame's axes. */
    public static Vec3 fromLevel(ViewFrame frame, double x, double y, double z) {
        double[] v = frame.fromSystem(FreeSpace.axesToSystem(x, y, z));
        return new Vec3(v[0], v[1], v[2]);
    }

    /** A vector in the frame's axes as a system vector, multiplied by {@code scale}. */
    public static Vec3d toSystem(ViewFrame frame, double x, double y, double z, double scale) {
        return frame.toSystem(x, y, z).scale(scale);
    }

    /** A system vector in the frame's axes, divided by {@code scale}. */
    public static Vec3 fromSystem(ViewFrame frame, Vec3d v, double scale) {
        double[] w = frame.fromSystem(v);
        return new Vec3(w[0] / scale, w[1] / scale, w[2] / scale);
    }

    /** Unit look vector for a yaw and pitch given in degrees. */
    public static Vec3 look(float yRot, float xRot) {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        // Yaw 0 with pitch 0 looks along +z. Positive pitch looks down, because y is negated.
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch),
                -Math.sin(pitch),
                Math.cos(yaw) * Math.cos(pitch));
    }

    /** The inverse of {@link #look} in the given frame: {@code {yaw, pitch}} facing along {@code sysDir}. */
    public static float[] facing(ViewFrame frame, Vec3d sysDir) {
        // sysDir must be non-zero, because it is normalised before use.
        double[] d = frame.fromSystem(sysDir.normalise());
        // The y component is clamped so rounding just past plus or minus one cannot make asin
        // return NaN.
        double pitch = -Math.toDegrees(Math.asin(Math.clamp(d[1], -1.0, 1.0)));
        // The arguments mirror look(): -x against z gives back the yaw, so facing(frame, look)
        // round-trips within the frame.
        double yaw = Math.toDegrees(Math.atan2(-d[0], d[2]));
        return new float[]{(float) yaw, (float) pitch};
    }
}
