// Stand-in for Minecraft's net.minecraft.world.phys.Vec2
package net.minecraft.world.phys;

/** Two floats: a 2D vector or a pair of angles. */
public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
