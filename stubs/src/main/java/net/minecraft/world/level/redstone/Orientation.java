// Stand-in for Minecraft's net.minecraft.world.level.redstone.Orientation
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

/** Which way a neighbour update travelled: its front and up. */
public final class Orientation {
    private final Direction front;
    private final Direction up;

    private Orientation(Direction front, Direction up) {
        this.front = front;
        this.up = up;
    }

    public static Orientation of(Direction front, Direction up) {
        return new Orientation(front, up);
    }


    public Direction getUp() {
        return up;
    }
}
