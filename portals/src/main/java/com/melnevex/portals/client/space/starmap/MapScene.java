package com.melnevex.portals.client.space.starmap;

import com.melnevex.core.space.OrbitElements;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.Star;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.space.free.SystemState;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Everything the map needs each frame, derived once per {@link SystemState} instead of once per
 * question.
 *
 * <p>Rows are kept as parallel arrays. Parents, kinds, orbits and symbol sizes are fixed for the life
 * of the scene; only positions move.
 *
 * <p>Not for retention: {@link #update(SystemState)} rewrites the position and plane buffers in place.
 */
public final class MapScene {

    /** Pixels a moon's periapsis must clear beyond its parent's disc for the moon to be shown. */
    public static final double MOON_GAP = 3.0;

    /** The smallest size, in pixels, a black hole is ever drawn at, so it stays clickable. */
    public static final double BLACK_HOLE_MIN_PX = 6.0;

    /** What the marker draws past a black hole's disc. */
    public static final double BLACK_HOLE_RIM_PX = 3.0;

    /** What a row of the scene describes. */
    public enum Kind {
        PLANET, MOON, BELT, STAR, BLACK_HOLE
    }

    // The system and its projection
    private final StarSystem system;
    private final MapPlane plane;

    // The structure: fixed for the life of the object.
    private final int n;
    private final String[] ids;
    private final @Nullable Body[] bodies;
    private final @Nullable Star[] stars;
    private final Kind[] kinds;
    private final int[] parent; // parent index, -1 for a top
    private final int[] top;
    private final double[] symbol;
    private final double[] radius;
    private final double[] periapsis;
    private final double[] reach; // how far out this row's surroundings reach
    private final OrbitPath[] paths;
    private final double starSymbol;
    private final double starRadius;

    // Real positions, x y z per row
    private final double[] pos;
    // Plane positions, u v per row
    private final double[] uv;
    // Warp factor, taken from the row's top
    private final double[] factor;

    public MapScene(SystemState state, MapPlane plane) {
        this.system = state.system();
        this.plane = plane;
        int length = state.size();
        n = length;
        ids = new String[n];
        bodies = new Body[n];
        stars = new Star[n];
        kinds = new Kind[n];
        parent = new int[n];
        top = new int[n];
        symbol = new double[n];
        radius = new double[n];
        periapsis = new double[n];
        reach = new double[n];
        paths = new OrbitPath[n];
        pos = new double[3 * n];
        uv = new double[2 * n];
        factor = new double[n];

        for (int i = 0; i < n; i++) {
            ids[i] = state.id(i);
            // A parent of -1 marks a top row; it is read from the ephemeris, not from the body's
            // parentId.
            parent[i] = state.ephemeris().parent(i);
            Body body = state.body(i);
            bodies[i] = body;
            radius[i] = state.radius(i);
            reach[i] = state.reach(i);
            OrbitElements orbit;
            if (body == null) {
                // A row with no body must be a star of the system; otherwise this throws.
                Star star = system.star(ids[i]).orElseThrow();
                stars[i] = star;
                kinds[i] = Kind.STAR;
                symbol[i] = starSymbol(star);
                orbit = star.orbit();
            } else {
                kinds[i] = body.kind() == BodyKind.BLACK_HOLE
                    ? Kind.BLACK_HOLE
                    : body.kind() == BodyKind.BELT
                        ? Kind.BELT
                        : parent[i] >= 0
                            ? Kind.MOON
                            : Kind.PLANET;
                symbol[i] = kinds[i] == Kind.BLACK_HOLE
                    ? BLACK_HOLE_MIN_PX
                    : bodySymbol(body, kinds[i] == Kind.MOON);
                orbit = body.orbit();
            }

            paths[i] = new OrbitPath(orbit);
            periapsis[i] = paths[i].periapsis();
        }

        for (int i = 0; i < n; i++) {
            int t = i;
            int guard = 0;
            // At most n steps: in a cycle the top is wherever the walk stopped.
            while (parent[t] >= 0 && guard < n) { // guard against a parent cycle
                t = parent[t];
                guard++;
            }

            top[i] = t;
        }

        // The primary's own symbol, used by starDiscPx, apart from the per-row stars.
        starSymbol = starSymbol(system.primary());
        starRadius = system.primary().radiusBlocks();
    }

    /**
     * The least size in pixels a body is drawn at, growing with the log of its radius; a moon gets
     * three quarters of that, and never less than 1.5.
     */
    static double bodySymbol(Body body, boolean moon) {
        // Math.clamp with double arguments needs Java 21. An Earth-size body gets about 3.3 px.
        double px = Math.clamp(2.0 + 1.6 * Math.log1p(1.2 * body.physical().radiusEarths()), 2.0, 6.5);
        return moon ? Math.max(1.5, px * 0.75) : px;
    }

    static double starSymbol(Star star) {
        return Math.clamp(5.0 + 1.5 * Math.log1p(star.radiusSuns()), 4.5, 8.0);
    }

    /** Sample the simulation for a frame and rebuild every position from it. */
    public MapScene update(SystemState state) {
        for (int i = 0; i < n; i++) {
            Vec3d p = state.position(i);
            pos[3 * i] = p.x();
            pos[3 * i + 1] = p.y();
            pos[3 * i + 2] = p.z();
        }

        // Tops must be done first, as the next loop reads their uv and factor.
        for (int i = 0; i < n; i++) { // tops are placed by the warp directly
            if (top[i] != i) {
                continue;
            }

            double x = pos[3 * i];
            double y = pos[3 * i + 1];
            factor[i] = plane.factor(Math.hypot(x, y));
            uv[2 * i] = x * factor[i];
            uv[2 * i + 1] = y * factor[i];
        }

        // The whole family shares its top's factor, so moons keep their real layout around the
        // planet instead of being warped apart.
        for (int i = 0; i < n; i++) { // the rest keep their offset from their top, scaled by its factor
            int t = top[i];
            if (t == i) {
                continue;
            }

            factor[i] = factor[t];
            // Only x and y are used; z is dropped by the projection.
            uv[2 * i] = uv[2 * t] + (pos[3 * i] - pos[3 * t]) * factor[t];
            uv[2 * i + 1] = uv[2 * t + 1] + (pos[3 * i + 1] - pos[3 * t + 1]) * factor[t];
        }

        return this;
    }

    public StarSystem system() {
        return system;
    }

    public MapPlane plane() {
        return plane;
    }

    public int size() {
        return n;
    }

    public String id(int i) {
        return ids[i];
    }

    /** The entry with this id, or -1. */
    public int indexOf(String id) {
        for (int i = 0; i < n; i++) {
            if (ids[i].equals(id)) {
                return i;
            }
        }

        return -1;
    }

    public Kind kind(int i) {
        return kinds[i];
    }

    /** The catalogue record, or {@code null} for a star. */
    public @Nullable Body body(int i) {
        return bodies[i];
    }

    /** The catalogue record, or {@code null} for a body. */
    public @Nullable Star star(int i) {
        return stars[i];
    }

    /** The parent row, or -1 for a top. */
    public int parent(int i) {
        return parent[i];
    }

    public int top(int i) {
        return top[i];
    }

    public OrbitPath path(int i) {
        return paths[i];
    }

    public double radius(int i) {
        return radius[i];
    }

    /**
     * How far out this row's surroundings reach; {@link #place} folds points within twice this into
     * the row's frame.
     */
    public double reach(int i) {
        return reach[i];
    }

    public Vec3d position(int i) {
        return new Vec3d(pos[3 * i], pos[3 * i + 1], pos[3 * i + 2]);
    }

    /** The u-coordinate on the plane where the row is drawn. */
    public double u(int i) {
        return uv[2 * i];
    }

    public double v(int i) {
        return uv[2 * i + 1];
    }

    /** The warp factor applied to this row. */
    public double factor(int i) {
        return factor[i];
    }

    /** The plane position of a real offset from this row, scaled by the row's factor. */
    public double[] local(int i, double dx, double dy) {
        return new double[] {uv[2 * i] + dx * factor[i], uv[2 * i + 1] + dy * factor[i]};
    }

    /** How big a body is drawn, in pixels. */
    public double discPx(int i, double zoom) {
        // Never smaller than the symbol, so far bodies stay visible and clickable.
        return Math.max(symbol[i], radius[i] * factor[i] * zoom);
    }

    /** How big the body's marker is: its disc, plus the rim for a black hole. */
    public double markerPx(int i, double zoom) {
        return discPx(i, zoom) + (kinds[i] == Kind.BLACK_HOLE ? BLACK_HOLE_RIM_PX : 0.0);
    }

    /**
     * What is under the mouse.
     *
     * <p>Visible black holes are tried first, by distance from their edge; only when none is within
     * {@code slop} is the question passed to {@link Picking#pick}.
     */
    public @Nullable String pick(List<Picking.Target> targets, List<Picking.Band> bands,
                                 double x, double y, double slop) {
        String danger = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (Picking.Target target : targets) {
            int i = indexOf(target.id());
            // Rows that are not black holes, and ids not in the scene, wait for Picking.
            if (!target.visible() || i < 0 || kinds[i] != Kind.BLACK_HOLE) {
                continue;
            }

            double edge = Math.hypot(x - target.x(), y - target.y()) - target.radius();
            // Distance from the edge, not the centre, so a large hole is picked across its whole
            // disc; inside it the edge is negative.
            if (edge <= slop && edge < nearest) {
                danger = target.id();
                nearest = edge;
            }
        }

        return danger != null
            ? danger
            : Picking.pick(targets, bands, x, y, slop);
    }

    /** The primary's disc in pixels. */
    public double starDiscPx(double zoom) {
        return Math.max(starSymbol, plane.compress(starRadius) * zoom);
    }

    /**
     * Whether a row may be drawn and clicked. Planets, stars and black holes always are; belts never;
     * a moon only while its parent is and its periapsis clears the parent's disc by a few pixels.
     */
    public boolean visible(int i, double zoom) {
        return switch (kinds[i]) {
            case PLANET, STAR, BLACK_HOLE -> true;
            case BELT -> false;
            case MOON ->
                parent[i] >= 0
                    && visible(parent[i], zoom)
                    && periapsis[i] * factor[i] * zoom >= discPx(parent[i], zoom) + 3.0;
        };
    }

    /**
     * The nearest row, this one or an ancestor, that is visible at this zoom, or -1 when there is none.
     */
    public int shown(int i, double zoom) {
        int guard = 0;
        // The guard stops a parent cycle from looping forever.
        for (int at = i; at >= 0 && guard <= n; at = parent[at], guard++) {
            if (visible(at, zoom)) {
                return at;
            }
        }

        return -1;
    }

    /**
     * Where to put a real position on the map. Near a top row it is folded into that row's frame, as a
     * moon is; far from all of them it sits where the warp puts it.
     */
    public double[] place(Vec3d p) {
        double[] direct = plane.toPlane(p.x(), p.y());
        int best = -1;
        double bestRatio = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            // Only tops that have a positive reach can hold a point; NaN reach is skipped as well.
            if (top[i] != i || kinds[i] == Kind.BELT || !(reach[i] > 0.0)) {
                continue;
            }

            double dx = p.x() - pos[3 * i];
            double dy = p.y() - pos[3 * i + 1];
            double dz = p.z() - pos[3 * i + 2];
            // In 3D, so a point far above the plane is not folded in.
            double ratio = Math.sqrt(dx * dx + dy * dy + dz * dz) / reach[i]; // distance in units of reach
            if (ratio < bestRatio) {
                bestRatio = ratio;
                best = i;
            }
        }

        // Past twice the reach the point is placed by the warp alone.
        if (best < 0 || bestRatio >= 2.0) {
            return direct;
        }

        // Fully in the row's frame within its reach, blending to the direct warp at twice the reach
        double[] local = local(best, p.x() - pos[3 * best], p.y() - pos[3 * best + 1]);
        // A weight of 0 within the reach, rising to 1 at twice it, so there is no jump at the
        // border.
        double w = Math.clamp(bestRatio - 1.0, 0.0, 1.0);
        return new double[] {local[0] + (direct[0] - local[0]) * w, local[1] + (direct[1] - local[1]) * w};
    }
}
