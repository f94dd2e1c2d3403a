package com.melnevex.portals.water;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deterministic shallow-water solver used by the ocean wave system, with velocities kept on the
 * faces between columns.
 *
 * <p>Mass is moved only across edges reported connected by the grid; flux through an obstructed
 * edge is zero. Units are milli-blocks, requested transfers are capped per edge per tick, and
 * internal velocities are floating point but cannot create or clone a unit: each requested
 * exchange is still accounted by the grid callback.
 */
public final class OceanWaveSolver {
    /** Water units per block. */
    public static final int UNITS = 1_000;

    public static final int MAX_TRANSFER_UNITS = UNITS;
    public static final double MAX_DEPTH = 16.0;
    public static final double MAX_SPEED = 0.60;
    public static final double GRAVITY = 0.025;
    private static final double DRAG = 0.994;
    public static final int MAX_COLUMNS = 16_384;
    public static final int MAX_EDGES = MAX_COLUMNS * 2;
    /** Ticks after which an unvisited edge counts as idle and its motion starts over. */
    private static final long IDLE_STEPS = 80L;

    // Makes the radial envelope s * (1 - s^2)^2 peak at exactly 1.
    private static final double RADIAL_NORMALIZATION = 25d * Math.sqrt(5d) / 16d;

    public record Column(int x, int z, double surface, double depth) {}
    public record Current(double x, double z) {
        public static final Current CALM = new Current(0d, 0d);
    }
    public record Step(int columns, int edges, int movedUnits) {}

    public interface Grid {
        Iterable<Column> columns();
        Column column(int x, int z);
        default boolean connected(Column from, Column to) { return true; }
        /**
         * Moves the requested extended water units from {@code from} to {@code to}. Implementations
         * must return the actual nonnegative amount moved, which is zero when the connection is no
         * longer valid or the source disappeared; they must leave total water unchanged.
         */
        int transfer(Column from, Column to, int units);
    }

    private record Edge(int x, int z, boolean alongZ) {}
    private record Face(Edge edge, Column a, Column b, double depth) {}

    private static final class Motion {
        double velocity;
        double remainder;
        long seen;
    }

    private final Map<Edge, Motion> motion = new LinkedHashMap<>(256, 0.75f, true);
    private long tick;

    public Step step(Grid grid, int columnBudget) {
        tick++;
        Batch batch = faces(grid, columnBudget);
        // Corrections are taken before any velocity changes this tick, so every face sees the
        // remainders left by the previous tick.
        Map<Long, Double> pressure = pressureCorrections(batch.faces);
        int moved = 0;
        for (Face face : batch.faces) {
            Motion state = state(face.edge);
            // Units still pending on an edge count as already moved between its columns.
            double surfaceA = face.a.surface
                    + pressure.getOrDefault(position(face.a.x, face.a.z), 0d);
            double surfaceB = face.b.surface
                    + pressure.getOrDefault(position(face.b.x, face.b.z), 0d);
            // The slope is bounded to twice the deepest column so bad surfaces cannot produce a
            // huge gravity kick.
            double slope = clamp(surfaceA - surfaceB, -MAX_DEPTH * 2, MAX_DEPTH * 2);
            state.velocity = clamp((state.velocity + GRAVITY * slope) * DRAG,
                    -MAX_SPEED, MAX_SPEED);
            // Flux is blocks per tick times depth in units; velocity 0.6 over depth 2 asks for
            // 1200 units, then capped to 1000.
            double flux = state.velocity * face.depth * UNITS;
            double accumulated = state.remainder + clamp(flux, -MAX_TRANSFER_UNITS, MAX_TRANSFER_UNITS);
            // Only whole units move; the fraction stays in the remainder and carries its sign into
            // the next tick.
            int requested = Math.min(MAX_TRANSFER_UNITS, (int) Math.abs(accumulated));
            if (requested == 0) {
                state.remainder = accumulated;
                continue;
            }

            boolean forward = accumulated > 0d;
            Column from = forward ? face.a : face.b;
            Column to = forward ? face.b : face.a;
            // Never ask for more than the source column holds.
            int available = (int) Math.min(Integer.MAX_VALUE,
                    Math.floor(from.depth * UNITS + 1e-8d));
            int wanted = Math.min(requested, available);
            int actual = wanted == 0 ? 0 : grid.transfer(from, to, wanted);
            // A callback that reports more than was asked or a negative volume would break
            // conservation, so the step aborts.
            if (actual < 0 || actual > wanted) {
                throw new IllegalStateException("Wave transfer returned an invalid volume: " + actual);
            }
            moved += actual;
            if (actual < requested) {
                // Do not retain momentum that could not become a full transfer.
                state.velocity = 0d;
                state.remainder = 0d;
                continue;
            }
            // Subtracting the sent amount in the flow direction keeps the leftover fraction;
            // accumulated 1000.7 forward leaves 0.7.
            state.remainder = accumulated - (forward ? actual : -actual);
        }
        return new Step(batch.columns, batch.faces.size(), moved);
    }

    /**
     * Adds a radial velocity pulse around an origin to the active faces within the radius.
     * Non-finite or non-positive input is rejected before touching velocity state. Returns the
     * number of faces changed.
     */
    public int impulse(Grid grid, double originX, double originZ, double radius,
                       double speed, int columnBudget) {
        if (!Double.isFinite(originX) || !Double.isFinite(originZ)
                || !Double.isFinite(radius) || radius <= 0d || !Double.isFinite(speed)) return 0;
        double boundedSpeed = clamp(speed, -MAX_SPEED, MAX_SPEED);
        if (boundedSpeed == 0d) return 0;

        int changed = 0;
        for (Face face : faces(grid, columnBudget).faces) {
            // Measure from the face's midpoint between its two columns.
            double dx = face.a.x - originX + (face.edge.alongZ ? 0d : 0.5d);
            double dz = face.a.z - originZ + (face.edge.alongZ ? 0.5d : 0d);
            double distance = Math.hypot(dx, dz);
            if (distance < 1e-8d || distance >= radius) continue;
            double taper = 1d - distance * distance / (radius * radius);
            double direction = (face.edge.alongZ ? dz : dx) / distance;
            // The envelope is zero at the origin and at the radius, peaking at 1 where distance is
            // radius over the square root of 5.
            double envelope = RADIAL_NORMALIZATION * (distance / radius) * taper * taper;
            Motion state = state(face.edge);
            state.velocity = clamp(state.velocity + boundedSpeed * direction * envelope,
                    -MAX_SPEED, MAX_SPEED);
            changed++;
        }
        return changed;
    }

    /** Cell-centred current averaged from the face velocities on either side of a column. */
    public Current current(int x, int z) {
        // At Integer.MIN_VALUE there is no column on the lower side, and x - 1 would wrap around.
        double vx = ((x == Integer.MIN_VALUE ? 0d : velocity(new Edge(x - 1, z, false)))
                + velocity(new Edge(x, z, false))) * 0.5d;
        double vz = ((z == Integer.MIN_VALUE ? 0d : velocity(new Edge(x, z - 1, true)))
                + velocity(new Edge(x, z, true))) * 0.5d;
        return vx == 0d && vz == 0d ? Current.CALM : new Current(vx, vz);
    }

    public int edgeCount() { return motion.size(); }
    public boolean moving() {
        for (Motion state : motion.values()) {
            // Edges idle past IDLE_STEPS are ignored because their state would be reset on next
            // use.
            if (tick - state.seen > IDLE_STEPS) continue;
            if (Math.abs(state.velocity) > 1e-4d || Math.abs(state.remainder) >= 1d) return true;
        }
        return false;
    }
    public void clear() { motion.clear(); }

    private record Batch(int columns, List<Face> faces) {}

    private Batch faces(Grid grid, int budget) {
        // Budget is clamped to 0..MAX_COLUMNS; visited counts every column read, including
        // duplicates and invalid ones.
        int limit = Math.min(MAX_COLUMNS, Math.max(0, budget));
        int visited = 0;
        List<Face> result = new ArrayList<>(limit * 2);
        Set<Long> positions = new HashSet<>(limit);
        if (limit == 0) return new Batch(0, result);
        for (Iterator<Column> iterator = grid.columns().iterator(); visited < limit && iterator.hasNext();) {
            Column column = iterator.next();
            visited++;
            // Each column adds only its east and south faces, so every face is listed once even
            // when a grid repeats a column.
            if (!valid(column) || !positions.add(position(column.x, column.z))) continue;
            addFace(grid, column, false, result);
            addFace(grid, column, true, result);
        }
        return new Batch(visited, result);
    }

    private void addFace(Grid grid, Column a, boolean alongZ, List<Face> result) {
        Edge edge = new Edge(a.x, a.z, alongZ);
        // No neighbour past Integer.MAX_VALUE; the coordinate would overflow.
        if ((!alongZ && a.x == Integer.MAX_VALUE) || (alongZ && a.z == Integer.MAX_VALUE)) {
            // Removing the motion of an unusable edge drops stale velocity, so the edge restarts
            // from rest when it reopens.
            motion.remove(edge);
            return;
        }
        Column b = grid.column(a.x + (alongZ ? 0 : 1), a.z + (alongZ ? 1 : 0));
        if (!valid(b) || !grid.connected(a, b)) {
            motion.remove(edge);
            return;
        }

        // Face depth is the mean surface above the higher of the two beds.
        double bed = Math.max(a.surface - a.depth, b.surface - b.depth);
        double depth = clamp(a.surface * 0.5d + b.surface * 0.5d - bed, 0d, MAX_DEPTH);
        if (depth <= 0d) {
            motion.remove(edge);
            return;
        }
        result.add(new Face(edge, a, b, depth));
    }

    private Map<Long, Double> pressureCorrections(List<Face> faces) {
        Map<Long, Double> result = new HashMap<>();
        for (Face face : faces) {
            Motion state = motion.get(face.edge);
            // Only edges updated within the last tick carry a correction.
            if (state == null || tick - state.seen > 1 || state.remainder == 0d) continue;
            double fraction = state.remainder / UNITS;
            // Pending forward units are treated as already gone from a and arrived in b, so the
            // next slope does not push them twice.
            result.merge(position(face.a.x, face.a.z), -fraction, Double::sum);
            result.merge(position(face.b.x, face.b.z), fraction, Double::sum);
        }
        return result;
    }

    private Motion state(Edge edge) {
        Motion state = motion.get(edge);
        if (state == null) {
            state = new Motion();
            motion.put(edge, state);
            // Past MAX_EDGES, evict the least recently accessed edge.
            if (motion.size() > MAX_EDGES) {
                // The map is in access order, so its first key is the least recently used edge.
                motion.remove(motion.keySet().iterator().next());
            }
        } else if (tick - state.seen > IDLE_STEPS) {
            // Motion left idle longer than IDLE_STEPS starts over.
            state.velocity = 0d;
            state.remainder = 0d;
        }
        state.seen = tick;
        return state;
    }

    private double velocity(Edge edge) {
        Motion state = motion.get(edge);
        // Only velocities updated in the current tick count, so a current reflects just faces
        // visited this step.
        return state != null && state.seen == tick ? state.velocity : 0d;
    }

    private static boolean valid(Column c) {
        return c != null && Double.isFinite(c.surface) && Double.isFinite(c.depth) && c.depth >= 0d;
    }

    private static long position(int x, int z) {
        // The low word is masked so negative z does not fill the high bits and collide with
        // another x.
        return (((long) x) << 32) | (z & 0xffff_ffffL);
    }

    private static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

}
