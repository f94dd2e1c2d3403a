/*
 * Follows rail track block by block. Each rail shape maps to its two exit sides and its raised
 * side, and edge points are computed from them. A Cursor walks the track using these points. A
 * Cursor holds a rail position, the exit it is heading toward and the distance from its entry
 * edge. length, point and entry re-read the block state on every call, so their results follow the
 * world as it is at that moment. advance moves the cursor, stepping onto the connected rail at
 * each far edge and stopping where the track ends; negative distances are walked backward by
 * reversing before and after.
 */
package com.melnevex.tech.vessel.train;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class TrackPath {
    /**
     * Height of the rail surface above the block base, added to every edge point and to the
     * off-track fallback point.
     */
    public static final double RAIL_Y = 0.0625D;

    private TrackPath() {
    }

    /**
     * Ascending shapes connect the same sides as their flat straight counterpart; the array order
     * matters because on() gives ties to ex[0].
     */
    public static Direction[] exits(RailShape shape) {
        return switch (shape) {
            case NORTH_SOUTH, ASCENDING_NORTH, ASCENDING_SOUTH ->
                new Direction[] {Direction.NORTH, Direction.SOUTH};
            case EAST_WEST, ASCENDING_EAST, ASCENDING_WEST ->
                new Direction[] {Direction.EAST, Direction.WEST};
            case SOUTH_EAST -> new Direction[] {Direction.SOUTH, Direction.EAST};
            case SOUTH_WEST -> new Direction[] {Direction.SOUTH, Direction.WEST};
            case NORTH_WEST -> new Direction[] {Direction.NORTH, Direction.WEST};
            case NORTH_EAST -> new Direction[] {Direction.NORTH, Direction.EAST};
        };
    }

    /**
     * The side that sits one block higher on a slope, or null for flat and curved shapes.
     */
    public static @Nullable Direction rises(RailShape shape) {
        return switch (shape) {
            case ASCENDING_NORTH -> Direction.NORTH;
            case ASCENDING_SOUTH -> Direction.SOUTH;
            case ASCENDING_EAST -> Direction.EAST;
            case ASCENDING_WEST -> Direction.WEST;
            default -> null;
        };
    }

    /**
     * Null when the chunk is not loaded or the block is not a rail; the cursor methods fall back
     * or stop on null.
     */
    public static @Nullable RailShape shapeAt(Level level, BlockPos pos) {
        if (!level.isLoaded(pos)) return null;
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof BaseRailBlock
            ? state.getValue(((BaseRailBlock) state.getBlock()).getShapeProperty())
            : null;
    }

    /**
     * Midpoint of the block edge on the given side, one block higher when that side is the raised
     * one. E.g. pos (0,64,0), ASCENDING_NORTH, side NORTH gives (0.5, 65.0625, 0).
     */
    public static Vec3 edge(BlockPos pos, RailShape shape, Direction side) {
        double rise = side == rises(shape) ? 1.0D : 0.0D;
        return new Vec3(pos.getX() + 0.5D + side.getStepX() * 0.5D,
            pos.getY() + RAIL_Y + rise,
            pos.getZ() + 0.5D + side.getStepZ() * 0.5D);
    }

    public static final class Cursor {
        public BlockPos pos;
        public Direction heading;
        /**
         * Distance from the entry edge toward the heading edge; point clamps it to the segment.
         */
        public double along;

        public Cursor(BlockPos pos, Direction heading, double along) {
            this.pos = pos;
            this.heading = heading;
            this.along = along;
        }

        public Cursor copy() {
            return new Cursor(pos, heading, along);
        }

        /**
         * Picks the exit that best matches want by horizontal dot product, with ties going to the
         * first exit, and starts at the rail's midpoint. E.g. NORTH_SOUTH with want EAST scores 0
         * and 0, so the heading is NORTH.
         */
        public static @Nullable Cursor on(Level level, BlockPos pos, Direction want) {
            RailShape shape = shapeAt(level, pos);
            if (shape == null) return null;
            Direction[] ex = exits(shape);
            double[] alignment = {
                ex[0].getStepX() * want.getStepX() + ex[0].getStepZ() * want.getStepZ(),
                ex[1].getStepX() * want.getStepX() + ex[1].getStepZ() * want.getStepZ()
            };
            Cursor c = new Cursor(pos, alignment[0] >= alignment[1] ? ex[0] : ex[1], 0);
            c.along = c.length(level) * 0.5D;
            return c;
        }

        /**
         * The other exit of the current shape; off-track it falls back to the reverse of heading.
         */
        Direction entry(Level level) {
            RailShape shape = shapeAt(level, pos);
            if (shape == null) return heading.getOpposite();
            Direction[] ex = exits(shape);
            return ex[0] == heading ? ex[1] : ex[0];
        }

        /**
         * Straight-line distance between the two edge points: 1 for a flat straight rail, about
         * 0.707 for a curve and about 1.414 for a slope.
         */
        double length(Level level) {
            RailShape shape = shapeAt(level, pos);
            if (shape == null) return 1.0D;
            Direction entry = entry(level);
            return edge(pos, shape, entry).distanceTo(edge(pos, shape, heading));
        }

        public Vec3 point(Level level) {
            RailShape shape = shapeAt(level, pos);
            if (shape == null) return Vec3.atBottomCenterOf(pos).add(0, RAIL_Y, 0);
            Vec3 a = edge(pos, shape, entry(level));
            Vec3 b = edge(pos, shape, heading);
            double len = a.distanceTo(b);
            // Clamping keeps the point on the segment if along overshoots; a zero-length segment
            // yields the entry edge.
            return a.lerp(b, len <= 0 ? 0 : Math.clamp(along / len, 0, 1));
        }

        /**
         * Swaps heading for the entry side and mirrors along, so the cursor keeps its point but
         * faces the other way.
         */
        public void reverse(Level level) {
            double len = length(level);
            heading = entry(level);
            along = len - along;
        }

        /**
         * Returns the distance actually covered, with the same sign as the input; it falls short
         * when the track ends or after 64 rail steps.
         */
        public double advance(Level level, double distance) {
            if (distance < 0) {
                reverse(level);
                double moved = advance(level, -distance);
                reverse(level);
                return -moved;
            }
            double left = distance;
            for (int guard = 0; guard < 64 && left > 0; guard++) {
                double len = length(level);
                if (along + left <= len) {
                    along += left;
                    return distance;
                }
                // Uses up the rest of this rail before stepping onto the next one.
                left -= len - along;
                // With no connecting rail, the cursor parks at the far edge and reports only what
                // it covered.
                if (!step(level)) {
                    along = len;
                    return distance - left;
                }
                along = 0;
            }
            return distance - left;
        }

        /**
         * Moves to the rail beyond the heading edge that connects back toward this side and whose
         * edge height matches within 0.01; the heading becomes that rail's other exit.
         */
        private boolean step(Level level) {
            RailShape shape = shapeAt(level, pos);
            if (shape == null) return false;
            Direction out = heading;
            BlockPos ahead = pos.relative(out);
            // Leaving by the raised side, the next rail may sit one block up; otherwise level or one down.
            BlockPos[] candidates = out == rises(shape)
                ? new BlockPos[] {ahead.above(), ahead}
                : new BlockPos[] {ahead, ahead.below()};
            for (BlockPos next : candidates) {
                RailShape nextShape = shapeAt(level, next);
                if (nextShape == null) continue;
                Direction[] ex = exits(nextShape);
                Direction in = out.getOpposite();
                if (ex[0] != in && ex[1] != in) continue;
                // Rejects candidates whose touching edge is at a different height, e.g. a flat
                // rail one block below another flat rail.
                if (Math.abs(edge(next, nextShape, in).y - edge(pos, shape, out).y) > 0.01D) continue;
                pos = next.immutable();
                heading = ex[0] == in ? ex[1] : ex[0];
                return true;
            }
            return false;
        }
    }
}
