// Stand-in for Minecraft's net.minecraft.world.phys.HitResult
package net.minecraft.world.phys;

/** Where a look or a shot landed. */
public abstract class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }

    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();
}
