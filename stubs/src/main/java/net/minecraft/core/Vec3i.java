// Stand-in for Minecraft's net.minecraft.core.Vec3i
package net.minecraft.core;

/** An integer vector; BlockPos builds on it. */
public class Vec3i implements Comparable<Vec3i> {

    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public double distSqr(Vec3i o) {
        double dx = x - o.getX(), dy = y - o.getY(), dz = z - o.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public int distManhattan(Vec3i o) {
        return Math.abs(x - o.getX()) + Math.abs(y - o.getY()) + Math.abs(z - o.getZ());
    }

    /** Squared distance from the centre of this block to a point. */
    public double distToCenterSqr(net.minecraft.world.phys.Vec3 p) {
        double dx = getX() + 0.5 - p.x, dy = getY() + 0.5 - p.y, dz = getZ() + 0.5 - p.z;
        return dx * dx + dy * dy + dz * dz;
    }


    public String toShortString() { return x + ", " + y + ", " + z; }

    @Override
    public int compareTo(Vec3i o) {
        if (y != o.getY()) return Integer.compare(y, o.getY());
        if (z != o.getZ()) return Integer.compare(z, o.getZ());
        return Integer.compare(x, o.getX());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
