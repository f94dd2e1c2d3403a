package com.melnevex.adventure.dim;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * The Backrooms layout in bare numbers.
 *
 * Floors stack every {@link #PITCH} blocks from {@link #BASE_FLOOR_Y}. Stair flights sit on a
 * {@link #STAIR_STRIDE} grid, elevator shafts on a sparser {@link #ELEVATOR_STRIDE} grid; the
 * offsets place both inside the grid tiles.
 */
public final class BackroomsLayout {

    /**
     * Y of floor 0.
     */
    public static final int BASE_FLOOR_Y = 16;

    /**
     * Distance between two floors.
     */
    public static final int PITCH = 8;

    public static final int ROOM_HEIGHT = 4;
    public static final int STAIR_STRIDE = 32;

    static final int STAIR_X = 14;
    static final int STAIR_Z = 12;
    static final int STAIR_WIDTH = 4;
    static final int STEPS = 8;
    static final int STAIR_LENGTH = STEPS + 2;
    static final int STAIR_APRON = 2;

    public static final int ELEVATOR_STRIDE = 96;

    public static final int ELEVATOR_OFFSET = 36;

    public static final int ELEVATOR_SIZE = 5;
    static final int ELEVATOR_APRON = 2;

    private BackroomsLayout() {}

    public static int floorY(int level) { return BASE_FLOOR_Y + level * PITCH; }

    enum StairKind {NONE, FOOT, HEAD}

    /**
     * Foot (climb here) or head (emerge here) of a pair, and where along the flight.
     */
    record StairCell(StairKind kind, int localX, int localZ) {}

    record ElevatorCell(int localX, int localZ) {}

    /**
     * What this column is at this level: a stair cell, or empty corridor.
     */
    static StairCell stairCell(int x, int z, int level, int maxLevel) {
        // Floor-mod keeps the tile offset in 0..31 for negative x too; e.g. x = -20 gives 12, so
        // mx = -2 and the column is outside the flight.
        int mx = Math.floorMod(x, STAIR_STRIDE) - STAIR_X;
        int mz = Math.floorMod(z, STAIR_STRIDE) - STAIR_Z;
        if (mx < 0 || mx >= STAIR_WIDTH || mz < 0 || mz >= STAIR_LENGTH) {
            return new StairCell(StairKind.NONE, 0, 0);
        }
        // The tile's hash bit picks which levels hold a flight foot, so neighbouring tiles
        // alternate and flights do not all line up on the same floors.
        int parity = (int) (mix(Math.floorDiv(x, STAIR_STRIDE), Math.floorDiv(z, STAIR_STRIDE), 200) & 1);
        // A foot is never placed on the top level, since there is no floor above it to climb to.
        if (level < maxLevel && Math.floorMod(level, 2) == parity) {
            return new StairCell(StairKind.FOOT, mx, mz);
        }
        // A head sits one level above each foot of the same parity, so every foot at level L pairs
        // with a head at L+1.
        if (level >= 1 && Math.floorMod(level - 1, 2) == parity) {
            return new StairCell(StairKind.HEAD, mx, mz);
        }
        // Inside the footprint but on a level with neither end still returns the local position,
        // unlike the outside case which returns 0, 0.
        return new StairCell(StairKind.NONE, mx, mz);
    }

    /**
     * Within {@link #STAIR_APRON} blocks of a stair flight's footprint, the flight included.
     */
    static boolean inStairApron(int x, int z) {
        int mx = Math.floorMod(x, STAIR_STRIDE) - STAIR_X;
        int mz = Math.floorMod(z, STAIR_STRIDE) - STAIR_Z;
        // With apron 2 the box spans mx -2..5 and mz -2..11 from the flight origin, 8 by 14
        // columns, independent of level.
        return mx >= -STAIR_APRON && mx < STAIR_WIDTH + STAIR_APRON
               && mz >= -STAIR_APRON && mz < STAIR_LENGTH + STAIR_APRON;
    }

    /**
     * Whether this elevator tile has a shaft on this level; about half of them do.
     */
    public static boolean hasElevator(int tileX, int tileZ, int level) {
        // The level term changes the hash seed per floor, so a tile's shaft presence is decided
        // separately on every level.
        return (mix(tileX, tileZ, 700 + level * 31) & 1) == 0;
    }

    public static BlockPos elevatorCorner(int tileX, int tileZ, int level) {
        // Absolute corner of the shaft, the inverse of elevatorCell; tile (-1, 0) at level 0 gives
        // x = -60, y = 16, z = 36.
        return new BlockPos(tileX * ELEVATOR_STRIDE + ELEVATOR_OFFSET,
            floorY(level),
            tileZ * ELEVATOR_STRIDE + ELEVATOR_OFFSET);
    }

    static @Nullable ElevatorCell elevatorCell(int x, int z, int level) {
        int ex = Math.floorMod(x, ELEVATOR_STRIDE) - ELEVATOR_OFFSET;
        int ez = Math.floorMod(z, ELEVATOR_STRIDE) - ELEVATOR_OFFSET;
        // Null means the column is outside the 5 by 5 shaft footprint, or the tile has no shaft on
        // this level.
        if (ex < 0 || ex >= ELEVATOR_SIZE || ez < 0 || ez >= ELEVATOR_SIZE) return null;
        if (!hasElevator(Math.floorDiv(x, ELEVATOR_STRIDE), Math.floorDiv(z, ELEVATOR_STRIDE), level)) return null;
        return new ElevatorCell(ex, ez);
    }

    /**
     * Within {@link #ELEVATOR_APRON} blocks of an elevator shaft footprint, the shaft included.
     */
    static boolean inElevatorApron(int x, int z) {
        int ex = Math.floorMod(x, ELEVATOR_STRIDE) - ELEVATOR_OFFSET;
        int ez = Math.floorMod(z, ELEVATOR_STRIDE) - ELEVATOR_OFFSET;
        return ex >= -ELEVATOR_APRON && ex < ELEVATOR_SIZE + ELEVATOR_APRON
               && ez >= -ELEVATOR_APRON && ez < ELEVATOR_SIZE + ELEVATOR_APRON;
    }

    /**
     * Deterministic integer hash used for layout choices; changing any constant reshuffles every
     * existing stair parity and shaft.
     */
    static long mix(int a, int b, int c) {
        long n = 0x9E3779B97F4A7C15L;
        n ^= a * 0xC2B2AE3D27D4EB4FL;
        n ^= b * 0x165667B19E3779B9L;
        n ^= c * -8796714831421723037L;
        // Shift-and-multiply finaliser steps spread the inputs over all bits, so the low bit read
        // by callers is well mixed.
        n ^= n >>> 33; n *= 0xFF51AFD7ED558CCDL;
        n ^= n >>> 33; n *= 0xC4CEB9FE1A85EC53L;
        n ^= n >>> 33;
        return n;
    }
}
