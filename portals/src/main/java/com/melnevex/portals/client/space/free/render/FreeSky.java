package com.melnevex.portals.client.space.free.render;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.Star;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.space.free.PlanetPose;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.free.ViewFrame;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Where the free-space sky draws every body, as a pure function of the body positions and
 * the observer's position: nothing is parented to anything, the observer sits at the
 * origin, and every body is the direction and apparent radius of its position minus the
 * observer, in the observer's frame.
 */
public final class FreeSky {

    /** At most this many bodies are drawn; bodies past it, in index order, are left out. */
    public static final int MAX_BODIES = 64;

    /** Surface pressure, in atmospheres, above which a body draws an atmosphere. */
    public static final double AIR_FROM = 0.005;

    /** One star seen from the observer: unit direction in the observer's frame, angular radius, colour and distance. */
    public record SkyStar(Vec3d dir, double angularRadius, int rgb, double distance) {
    }

    /**
     * One drawable body this frame: its index and id, unit direction and apparent angular
     * radius in the observer's frame, colour (dimmed for the POINT level of detail), ring
     * normal when it has rings, direction toward the primary, distance, level of detail,
     * globe share and whether it has an atmosphere.
     */
    public record SkyBody(
        int index,
        String id,
        Vec3d dir,
        double angularRadius,
        int rgb,
        @Nullable Vec3d ringNormal,
        Vec3d sun,
        double distance,
        BodyLod.Lod lod,
        double globeShare,
        boolean air) {

        public double drawnRadius() {
            return BodyLod.drawnRadius(this.angularRadius);
        }
    }

    /** The stars and bodies of one view. */
    public record View(List<SkyStar> stars, List<SkyBody> bodies) {
    }

    private FreeSky() {
    }

    /** The sky seen from {@code observer} in {@code basis}, leaving out body {@code exclude}. */
    public static View of(BodyPoses poses, Vec3d observer, ViewFrame basis, int exclude) {
        SystemState state = poses.state();
        StarSystem system = state.system();
        List<SkyStar> stars = new ArrayList<>(system.stars().size());
        Star primary = system.primary();
        // The primary sits at the system origin, so its offset is the negated observer position.
        stars.add(star(Vec3d.ZERO.subtract(observer), primary.radiusBlocks(), primary.colourRgb(), basis));

        List<SkyBody> bodies = new ArrayList<>();
        int n = state.size();
        for (int i = 0; i < n; i++) {
            Body b = state.body(i);
            if (b == null) {
                // A null body at an index is a companion star and is drawn with the stars, not the
                // bodies.
                Star companion = system.star(state.id(i)).orElse(null);
                if (companion != null) {
                    stars.add(star(poses.position(i).subtract(observer), state.radius(i), companion.colourRgb(), basis));
                }
                continue;
            }
            if (i == exclude || b.kind() == BodyKind.BELT) {
                continue;
            }
            double radius = poses.radius(i);
            // Non-positive or NaN radii are skipped, and so is every body after the first
            // MAX_BODIES.
            if (!(radius > 0) || bodies.size() >= MAX_BODIES) {
                continue;
            }
            Vec3d position = poses.position(i);
            Vec3d rel = position.subtract(observer);
            // The 0.001 floor keeps the division and asin finite when the observer sits on a
            // body's centre.
            double d = Math.max(rel.length(), 0.001);
            double angular = Math.asin(Math.min(1, radius / d));
            // Black holes are always drawn, even when they would be hidden in their parent's
            // point.
            if (b.kind() == BodyKind.BLACK_HOLE || !hidden(poses, i, observer, rel, d)) {
                BodyLod.Lod lod = BodyLod.of(angular);
                int rgb = b.colourRgb();
                if (lod == BodyLod.Lod.POINT) {
                    // Point-sized bodies are dimmed by their apparent size, so small points appear
                    // fainter.
                    rgb = dim(rgb, BodyLod.light(angular));
                }
                // Toward the primary at the origin; +Z for a body sitting on it.
                Vec3d sun = position.lengthSquared() > 0
                    ? position.negate().normalise()
                    : new Vec3d(0, 0, 1);
                PlanetPose pose = poses.pose(i);
                Vec3d ring = b.hasRings() && pose != null ? in(basis, pose.north()) : null;
                bodies.add(new SkyBody(i, b.id(), in(basis, rel.scale(1 / d)), angular, rgb, ring, in(basis, sun), d, lod,
                    lod == BodyLod.Lod.GLOBE ? BodyLod.globeShare(angular) : 0,
                    air(b)));
            }
        }
        return new View(List.copyOf(stars), List.copyOf(bodies));
    }

    /** Whether a body has an atmosphere to draw. */
    public static boolean air(Body body) {
        return body.pressureAtm() > AIR_FROM || body.kind().giant() || body.kind() == BodyKind.HOTHOUSE;
    }

    /**
     * Whether a body is lost in its parent: true when the parent is drawn as a point and the
     * body lies within twice the point size of it.
     */
    static boolean hidden(BodyPoses poses, int i, Vec3d observer, Vec3d rel, double d) {
        int parent = poses.state().ephemeris().parent(i);
        if (parent < 0 || poses.state().body(parent) == null) {
            return false;
        }
        Vec3d prel = poses.position(parent).subtract(observer);
        double pd = Math.max(prel.length(), 0.001);
        // A parent drawn larger than a point never hides its children.
        if (Math.asin(Math.min(1, poses.radius(parent) / pd)) >= BodyLod.POINT_BELOW) {
            return false;
        }
        double cos = rel.dot(prel) / (d * pd);
        return Math.acos(Math.clamp(cos, -1, 1)) < 2 * BodyLod.POINT_BELOW;
    }

    private static SkyStar star(Vec3d rel, double radius, int rgb, ViewFrame basis) {
        // The floor of one block keeps a star's direction and angle finite even at its centre.
        double d = Math.max(rel.length(), 1);
        // Stars never shrink below point size.
        double angular = Math.max(Math.atan(radius / d), BodyLod.POINT_BELOW);
        return new SkyStar(in(basis, rel.scale(1 / d)), angular, rgb, d);
    }

    /** A system-frame vector expressed in the view frame {@code basis}. */
    public static Vec3d in(ViewFrame basis, Vec3d v) {
        double[] c = basis.fromSystem(v);
        return new Vec3d(c[0], c[1], c[2]);
    }

    /** Scales each RGB channel by {@code k}; the alpha byte is dropped. */
    static int dim(int rgb, double k) {
        int out = 0;
        for (int s = 16; s >= 0; s -= 8) {
            // Rounded products can pass 255 when k > 1 and then spill into the next channel; for k
            // = 0.5, 0xFF8040 becomes 0x804020.
            out |= (int) Math.round(((rgb >> s) & 0xFF) * k) << s;
        }
        return out;
    }
}
