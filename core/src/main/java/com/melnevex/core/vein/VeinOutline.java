package com.melnevex.core.vein;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * What the selection looks like, as the stretches of an outline to draw.
 *
 * <p>The edges are where the surface of the selection turns, merged into runs along their axis; the
 * faces are the sides of selected blocks that face outwards, merged into runs and each remembering
 * its side.
 */
public final class VeinOutline {

    private VeinOutline() {
    }

    /**
     * One stretch of outline: [length] blocks of it along [axis], from [x, y, z].
     */
    public record Edge(Direction.Axis axis, int x, int y, int z, int length) {
    }

    /**
     * One stretch of a selected block's side: [length] tiles along [run] of the [side] on that block at
     * [x, y, z]. A side is drawn only where the block across it is not selected.
     */
    public record Face(Direction side, Direction.Axis run, int x, int y, int z, int length) {
    }

    public static List<Edge> edges(Collection<BlockPos> blocks) {
        final Set<BlockPos> in = new HashSet<>(blocks);
        final Map<Line, List<Integer>> runs = new HashMap<>();
        // An edge is shared by up to four blocks; each one is tested once.
        final Set<Long> seen = new HashSet<>();
        for (final BlockPos b : in) {
            for (final Direction.Axis axis : Direction.Axis.values()) {
                for (int i = 0; i <= 1; i++) {
                    for (int j = 0; j <= 1; j++) {
                        // One of the four edges of [b] that run along [axis].
                        int x = b.getX();
                        int y = b.getY();
                        int z = b.getZ();
                        switch (axis) {
                            case X -> {
                                y += i;
                                z += j;
                            }
                            case Y -> {
                                x += i;
                                z += j;
                            }
                            case Z -> {
                                x += i;
                                y += j;
                            }
                        }
                        // An edge already looked at from a neighbouring block is skipped, so each
                        // position goes into a run only once.
                        if (!seen.add(key(axis, x, y, z))) {
                            continue;
                        }
                        if (!turns(in, axis, x, y, z)) {
                            continue;
                        }
                        runs.computeIfAbsent(Line.of(axis, x, y, z), k -> new ArrayList<>())
                                .add(along(axis, x, y, z));
                    }
                }
            }
        }

        final List<Edge> out = new ArrayList<>();
        for (final Map.Entry<Line, List<Integer>> e : runs.entrySet()) {
            final Line l = e.getKey();
            for (final int[] run : merge(e.getValue())) {
                final int[] from = l.point(run[0]);
                out.add(new Edge(l.axis, from[0], from[1], from[2], run[1]));
            }
        }
        return out;
    }

    /**
     * The faces a shape shows. A face is drawn when the block across it is not part of the shape.
     */
    public static List<Face> faces(Collection<BlockPos> blocks) {
        final Set<BlockPos> in = new HashSet<>(blocks);
        final Map<Line, List<Integer>> runs = new HashMap<>();
        final Map<Line, Direction> sides = new HashMap<>();
        for (final BlockPos b : in) {
            for (final Direction side : Direction.values()) {
                if (in.contains(b.relative(side))) {
                    continue;
                }
                // Sides facing the same way on one line are joined: up and down run along Z, the
                // four other sides along Y.
                final Direction.Axis run = runAxis(side.getAxis());
                // The side is part of the key, so opposite faces on one line form separate runs.
                final Line line = Line.of(run, b.getX(), b.getY(), b.getZ()).on(side);
                runs.computeIfAbsent(line, k -> new ArrayList<>())
                        .add(along(run, b.getX(), b.getY(), b.getZ()));
                // Each line keeps a single side, since the side is part of its key.
                sides.put(line, side);
            }
        }
        final List<Face> out = new ArrayList<>();
        for (final Map.Entry<Line, List<Integer>> e : runs.entrySet()) {
            final Line l = e.getKey();
            for (final int[] run : merge(e.getValue())) {
                final int[] from = l.point(run[0]);
                out.add(new Face(sides.get(l), l.axis, from[0], from[1], from[2], run[1]));
            }
        }
        return out;
    }

    /**
     * The axis a face's tiles run along: Z for the top and bottom faces, Y for the others.
     */
    private static Direction.Axis runAxis(Direction.Axis normal) {
        return normal == Direction.Axis.Y ? Direction.Axis.Z : Direction.Axis.Y;
    }

    /**
     * Whether the surface turns at this edge: it does where one or three of the four blocks around it
     * are selected, or two diagonally opposite ones.
     */
    private static boolean turns(Set<BlockPos> in, Direction.Axis axis, int x, int y, int z) {
        final boolean a;
        final boolean b;
        final boolean c;
        final boolean d;
        // The four blocks around the edge, in order round it.
        switch (axis) {
            case X -> {
                a = in.contains(new BlockPos(x, y - 1, z - 1));
                b = in.contains(new BlockPos(x, y, z - 1));
                c = in.contains(new BlockPos(x, y, z));
                d = in.contains(new BlockPos(x, y - 1, z));
            }
            case Y -> {
                a = in.contains(new BlockPos(x - 1, y, z - 1));
                b = in.contains(new BlockPos(x, y, z - 1));
                c = in.contains(new BlockPos(x, y, z));
                d = in.contains(new BlockPos(x - 1, y, z));
            }
            default -> {
                a = in.contains(new BlockPos(x - 1, y - 1, z));
                b = in.contains(new BlockPos(x, y - 1, z));
                c = in.contains(new BlockPos(x, y, z));
                d = in.contains(new BlockPos(x - 1, y, z));
            }
        }
        final int blocks = (a ? 1 : 0) + (b ? 1 : 0) + (c ? 1 : 0) + (d ? 1 : 0);
        // a and c are diagonal, so with two blocks, a == c holds only when the pair is diagonal.
        return blocks == 1 || blocks == 3 || (blocks == 2 && a == c);
    }

    /**
     * A key for one edge: its low corner and its axis.
     */
    private static long key(Direction.Axis axis, int x, int y, int z) {
        // Shifting left by 2 leaves room for the axis ordinal, 0 to 2, in the low bits.
        return BlockPos.asLong(x, y, z) << 2 ^ axis.ordinal();
    }

    /**
     * Where a point lies along a line: its coordinate on the line's axis.
     */
    private static int along(Direction.Axis axis, int x, int y, int z) {
        return switch (axis) {
            case X -> x;
            case Y -> y;
            case Z -> z;
        };
    }

    /**
     * A line in space: its axis, the two other coordinates it runs at, and for faces the side.
     */
    private record Line(Direction.Axis axis, int u, int v, int side) {

        /**
         * The line along [axis] through [x, y, z], with no side.
         */
        static Line of(Direction.Axis axis, int x, int y, int z) {
            return switch (axis) {
                case X -> new Line(axis, y, z, -1);
                case Y -> new Line(axis, x, z, -1);
                case Z -> new Line(axis, x, y, -1);
            };
        }

        /**
         * The same line, attributed to a side -- for the faces, where the renderer needs it again.
         */
        Line on(Direction face) {
            return new Line(axis, u, v, face.ordinal());
        }

        /**
         * A point on the line, from a position along it.
         */
        int[] point(int t) {
            return switch (axis) {
                case X -> new int[]{t, u, v};
                case Y -> new int[]{u, t, v};
                case Z -> new int[]{u, v, t};
            };
        }
    }

    /**
     * Merges positions into runs of consecutive values, each as {start, length}. Duplicates count once.
     */
    private static List<int[]> merge(List<Integer> starts) {
        // Removing duplicates first keeps a repeated position from splitting a run: 3, 3, 4 gives
        // one run {3, 2}.
        final List<Integer> sorted = new ArrayList<>(new HashSet<>(starts));
        sorted.sort(null);
        final List<int[]> out = new ArrayList<>();
        // The list is never empty here, since every entry in runs gets at least one position when
        // it is made.
        int start = sorted.getFirst();
        int prev = start;
        for (int i = 1; i < sorted.size(); i++) {
            final int v = sorted.get(i);
            // For example, 1, 2, 3, 7 gives the runs {1, 3} and {7, 1}.
            if (v != prev + 1) {
                out.add(new int[]{start, prev - start + 1});
                start = v;
            }
            prev = v;
        }
        out.add(new int[]{start, prev - start + 1});
        return out;
    }
}
