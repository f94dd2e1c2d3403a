package com.melnevex.portals.client.space.free.render;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.LandingProfile;
import com.melnevex.portals.client.space.ClientBodies;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.PlanetPose;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.free.ViewFrame;

import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * One tick's planet poses, built once and shared. Bodies with a client surface are posed from
 * it; the rest get a stand-in frame. Also chooses the heading frame for a position via
 * {@link #viewFrame}.
 */
public final class BodyPoses {
    /** Sea level and top row of a stand-in frame. */
    static final int STAND_IN_SEA = 63;
    static final int STAND_IN_TOP = 320;

    private final SystemState state;
    private final double tick;
    private final @Nullable PlanetPose[] poses;
    private final @Nullable PlanetFrame[] frames;
    private final boolean[] surfaced;
    /** The depart radius per surfaced body, NaN elsewhere. */
    private final double[] depart;
    /** Body positions at build time, packed x,y,z per index. */
    private final double[] positions;

    private BodyPoses(SystemState state, double tick) {
        this.state = state;
        this.tick = tick;
        int n = state.size();
        this.poses = new PlanetPose[n];
        this.frames = new PlanetFrame[n];
        this.surfaced = new boolean[n];
        this.depart = new double[n];
        // Positions are copied once here, so position(i) returns the build-time value.
        this.positions = new double[3 * n];
        for (int i = 0; i < n; i++) {
            Vec3d p = state.position(i);
            this.positions[3 * i] = p.x();
            this.positions[3 * i + 1] = p.y();
            this.positions[3 * i + 2] = p.z();
        }
    }

    /**
     * Poses for the system: the client surface where there is one, else the stand-in frame.
     */
    public static BodyPoses of(SystemState state, Function<String, ClientBodies.@Nullable Surface> surfaces, double tick) {
        BodyPoses out = new BodyPoses(state, tick);
        for (int i = 0; i < state.size(); i++) {
            Body body = state.body(i);
            // NaN by default, so bodies that are missing or unsurfaced never get a depart radius.
            out.depart[i] = Double.NaN;
            if (body == null) {
                continue;
            }
            ClientBodies.Surface surface = surfaces.apply(body.id());
            if (surface != null) {
                out.frames[i] = surface.frame();
                out.surfaced[i] = true;
                out.poses[i] = PlanetPose.of(state, i, surface.frame(), surface.referenceX(), tick);
                out.depart[i] = departRadius(surface.frame());
                continue;
            }
            PlanetFrame frame = standIn(body);
            out.frames[i] = frame;
            Vec3d centre = out.position(i);
            // Falls back to +x when the body sits at the origin, where no direction toward the
            // star exists.
            Vec3d towardStar = centre.lengthSquared() > 0.0 ? centre.negate().normalise() : new Vec3d(1, 0, 0);
            out.poses[i] = state.numericalSnapshot() == null
                    ? PlanetPose.of(frame, centre, towardStar, body.axialTilt(), spin(body.rotationTicks(), tick))
                    // With a numerical snapshot the pose comes from the state, as for surfaced bodies.
                    : PlanetPose.of(state, i, frame, 0, tick);
        }
        return out;
    }

    /**
     * The distance from the frame's centre to its depart line.
     */
    public static double departRadius(PlanetFrame frame) {
        return frame.centreDistance(new SpaceBands(frame).departLine());
    }

    /**
     * The stand-in frame for a body without a client surface: the landing profile's footprint
     * when it has one, else a width from the body's radius.
     */
    public static PlanetFrame standIn(Body body) {
        LandingProfile landing = body.landing();
        if (landing != null) {
            return new PlanetFrame(landing.blocksX(), landing.blocksZ(), STAND_IN_SEA, STAND_IN_TOP);
        }
        // The width is the circumference in blocks, at least 32; radii under 1 count as 1.
        // Example: radius 10 gives round(62.83) = 63, which is then made 64.
        int width = (int) Math.max(32, Math.round(2 * Math.PI * Math.max(body.radiusBlocks(), 1.0)));
        // Rounds odd widths up to even, so width / 2 is exact.
        width += width & 1;
        return new PlanetFrame(width, width / 2, STAND_IN_SEA, STAND_IN_TOP);
    }

    /** The spin angle at {@code tick}: one turn per rotation period (24000 ticks when unknown),
     *  offset by 6000 ticks. */
    static double spin(double rotationTicks, double tick) {
        double period = rotationTicks > 0 && Double.isFinite(rotationTicks) ? rotationTicks : 24000.0;
        // Example: period 24000 at tick 0 gives 0.25 turns, a quarter turn; the angle always lies
        // in [0, 2π).
        double turns = (6000.0 - tick) / period;
        return 2 * Math.PI * (turns - Math.floor(turns));
    }

    public SystemState state() {
        return state;
    }

    public double tick() {
        return tick;
    }

    public int size() {
        return poses.length;
    }

    public Vec3d position(int i) {
        return new Vec3d(positions[3 * i], positions[3 * i + 1], positions[3 * i + 2]);
    }

    public @Nullable PlanetPose pose(int i) {
        return poses[i];
    }

    public @Nullable PlanetFrame frame(int i) {
        return frames[i];
    }

    /** Whether the body was posed from a client surface. */
    public boolean surfaced(int i) {
        return surfaced[i];
    }

    /** The depart radius the poses were built against, NaN for bodies without a surface. */
    public double departRadius(int i) {
        return depart[i];
    }

    /** The radius geometry is authored at, frame or stand-in. */
    public double radius(int i) {
        PlanetFrame frame = frames[i];
        return frame != null ? frame.radius() : state.radius(i);
    }

    /**
     * The surfaced body whose depart radius is least exceeded at {@code p} (smallest distance
     * over depart radius), or -1 when no body is surfaced.
     */
    public int ruling(Vec3d p) {
        int best = -1;
        double bestShare = Double.POSITIVE_INFINITY;
        for (int i = 0; i < poses.length; i++) {
            if (!surfaced[i]) {
                continue;
            }
            PlanetPose pose = poses[i];
            if (pose != null) {
                // Dividing by the depart radius lets a larger body rule from farther away; the
                // smallest share wins, and a tie keeps the lower index.
                double share = p.distance(pose.centre()) / depart[i];
                if (share < bestShare) {
                    bestShare = share;
                    best = i;
                }
            }
        }
        return best;
    }

    /**
     * The heading frame at a position: near the ruling surfaced body, or the fixed frame when
     * there is none.
     */
    public ViewFrame viewFrame(Vec3d p) {
        int i = ruling(p);
        PlanetPose pose = i < 0 ? null : poses[i];
        // With no surfaced, posed body the frame is the fixed one.
        return pose == null ? ViewFrame.FIXED : ViewFrame.near(pose, p, depart[i]);
    }
}
