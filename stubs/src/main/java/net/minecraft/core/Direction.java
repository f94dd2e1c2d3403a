// Stand-in for Minecraft's net.minecraft.core.Direction
package net.minecraft.core;

import java.util.Locale;
import java.util.function.Predicate;

/** The six block faces, in 3D data order: down, up, north, south, west, east. */
public enum Direction implements net.minecraft.util.StringRepresentable {
    DOWN(0, 1, -1, Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP(1, 0, -1, Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH(2, 3, 2, Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH(3, 2, 0, Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST(4, 5, 1, Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST(5, 4, 3, Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, Axis axis, AxisDirection axisDirection, int dx, int dy, int dz) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.normal = new Vec3i(dx, dy, dz);
    }

    public int get3DDataValue() { return data3d; }
    public int get2DDataValue() { return data2d; }
    public Axis getAxis() { return axis; }
    public AxisDirection getAxisDirection() { return axisDirection; }
    /** The six directions, the one the entity looks along most first. */
    public static Direction[] orderedByNearest(net.minecraft.world.entity.Entity entity) {
        net.minecraft.world.phys.Vec3 look = net.minecraft.world.phys.Vec3.directionFromRotation(entity.getXRot(), entity.getYRot());
        Direction[] all = values().clone();
        java.util.Arrays.sort(all, java.util.Comparator.comparingDouble(
                (Direction d) -> -(d.getStepX() * look.x + d.getStepY() * look.y + d.getStepZ() * look.z)));
        return all;
    }

    public Direction getOpposite() { return values()[oppositeIndex]; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    public String getSerializedName() { return getName(); }

    /** Turning clockwise seen from above; only horizontal faces turn. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    /** The direction of that lower-case name, or null for none. */
    public static @org.jspecify.annotations.Nullable Direction byName(@org.jspecify.annotations.Nullable String name) {
        if (name == null) return null;
        for (Direction d : values()) if (d.getName().equals(name)) return d;
        return null;
    }

    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, Direction> STREAM_CODEC =
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT.map(Direction::from3DDataValue, Direction::get3DDataValue);

    public static Direction from3DDataValue(int value) { return values()[Math.floorMod(value, 6)]; }

    /** The horizontal face with 2D data value {@code value} (south, west, north, east). */
    public static Direction from2DDataValue(int value) {
        return switch (Math.floorMod(value, 4)) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }


    public enum AxisDirection {
        POSITIVE, NEGATIVE
    }

    public enum Axis implements Predicate<Direction>, net.minecraft.util.StringRepresentable {
        X, Y, Z;

        @Override public String getSerializedName() { return getName(); }

        public boolean isHorizontal() { return this != Y; }
        public boolean isVertical() { return this == Y; }
        public String getName() { return name().toLowerCase(Locale.ROOT); }


        public double choose(double x, double y, double z) {
            return switch (this) { case X -> x; case Y -> y; case Z -> z; };
        }

        @Override
        public boolean test(Direction d) { return d != null && d.getAxis() == this; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) { this.faces = faces; }

        @Override
        public boolean test(Direction d) { return d != null && java.util.Arrays.asList(faces).contains(d); }

        @Override
        public java.util.Iterator<Direction> iterator() { return java.util.Arrays.asList(faces).iterator(); }

    }

    /** The direction nearest to the vector {@code (x, y, z)}. */
    public static Direction getApproximateNearest(double x, double y, double z) {
        Direction best = NORTH;
        // The search here starts below every dot product, so a zero vector gives DOWN; Minecraft
        // starts at Float.MIN_VALUE and returns NORTH for that vector.
        double most = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > most) {
                most = dot;
                best = d;
            }
        }
        return best;
    }

    /**
     * The order axes are resolved in when moving by {@code movement}: Y first, then the
     * horizontal axis with the larger move.
     */
    public static Iterable<Axis> axisStepOrder(net.minecraft.world.phys.Vec3 movement) {
        return Math.abs(movement.x) < Math.abs(movement.z) ? java.util.List.of(Axis.Y, Axis.Z, Axis.X)
                : java.util.List.of(Axis.Y, Axis.X, Axis.Z);
    }
}
