/*
 * Translates between world directions and faces fixed to a machine's front, both ways, so a port
 * setting stored per face follows the machine when it is rotated.
 */
package com.melnevex.core.machine;

import net.minecraft.core.Direction;

/**
 * A face of a machine relative to its front, so port settings turn with the machine. Saved by ordinal;
 * the names match the blueprint faces.
 */
public enum MachineFace {
    /**
     * Ordinals are what gets saved, so reordering or inserting constants changes how stored
     * settings read back.
     */
    FRONT,
    BACK,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM;

    /** The machine face a world side falls on, for a machine whose front points at {@code front}. */
    public static MachineFace fromWorld(Direction side, Direction front) {
        // Front and back are tested first, so they win over the vertical checks. Any horizontal
        // side that is not the left falls to RIGHT: with front NORTH, WEST is LEFT and EAST is
        // RIGHT.
        if (side == front) return FRONT;
        if (side == front.getOpposite()) return BACK;
        if (side == Direction.UP) return TOP;
        if (side == Direction.DOWN) return BOTTOM;
        // The machine's own left, looking out of its front.
        return side == front.getCounterClockWise() ? LEFT : RIGHT;
    }

    /** The world side this face is on, for a machine whose front points at {@code front}; the inverse of fromWorld. */
    public Direction worldDirection(Direction front) {
        return switch (this) {
            case FRONT -> front;
            case BACK -> front.getOpposite();
            case LEFT -> front.getCounterClockWise();
            case RIGHT -> front.getClockWise();
            case TOP -> Direction.UP;
            case BOTTOM -> Direction.DOWN;
        };
    }
}
