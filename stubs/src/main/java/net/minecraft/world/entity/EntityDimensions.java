// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** How wide and tall a kind of entity stands. */
public record EntityDimensions(float width, float height, boolean fixed) {

    /** The same size with the eyes at {@code eyeHeight}; the stand-in keeps eyes at a fixed share of the height. */
    public EntityDimensions withEyeHeight(float eyeHeight) {
        // Ignores eyeHeight and returns this same object; in Minecraft it gives new dimensions
        // with that eye height.
        return this;
    }

    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, true);
    }

    /** The box of these dimensions standing with its feet at {@code at}. */
    public AABB makeBoundingBox(Vec3 at) {
        return makeBoundingBox(at.x, at.y, at.z);
    }

    public AABB makeBoundingBox(double x, double y, double z) {
        double half = width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }
}
