// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation
package net.minecraft.world.level.block;

/** A quarter-turn rotation about the vertical axis. */
public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    /** The facing after this turn; vertical facings stay put. */
    public net.minecraft.core.Direction rotate(net.minecraft.core.Direction facing) {
        if (facing.getAxis() == net.minecraft.core.Direction.Axis.Y) return facing;
        return switch (this) {
            case NONE -> facing;
            case CLOCKWISE_90 -> facing.getClockWise();
            case CLOCKWISE_180 -> facing.getOpposite();
            case COUNTERCLOCKWISE_90 -> facing.getCounterClockWise();
        };
    }



}
