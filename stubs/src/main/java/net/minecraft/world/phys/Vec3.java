// Stand-in for Minecraft's net.minecraft.world.phys.Vec3
package net.minecraft.world.phys;

/** An immutable double vector. */
public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 atLowerCornerOf(net.minecraft.core.Vec3i p) { return new Vec3(p.getX(), p.getY(), p.getZ()); }
    public static Vec3 atCenterOf(net.minecraft.core.Vec3i p) { return new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5); }
    public static Vec3 atBottomCenterOf(net.minecraft.core.Vec3i p) { return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5); }

    /** The unit vector looking along pitch {@code xRot} and yaw {@code yRot}, in degrees. */
    public static Vec3 directionFromRotation(float xRot, float yRot) {
        // Uses exact double sine and cosine, where Minecraft computes this with its float sine
        // table, so results can differ slightly.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }
    public Vec3 subtract(Vec3 o) { return new Vec3(x - o.x, y - o.y, z - o.z); }
    public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Vec3 lerp(Vec3 to, double t) { return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t); }
    public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public Vec3 scale(double f) { return new Vec3(x * f, y * f, z * f); }
    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSqr()); }
    public double distanceToSqr(Vec3 o) { return subtract(o).lengthSqr(); }
    public double distanceTo(Vec3 o) { return Math.sqrt(distanceToSqr(o)); }

    public Vec3 normalize() {
        double len = length();
        return len < 1.0E-5 ? ZERO : new Vec3(x / len, y / len, z / len);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() { return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z); }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }

    public double horizontalDistanceSqr() { return x * x + z * z; }

    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, Vec3> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.composite(
                    net.minecraft.network.codec.ByteBufCodecs.DOUBLE, v -> v.x,
                    net.minecraft.network.codec.ByteBufCodecs.DOUBLE, v -> v.y,
                    net.minecraft.network.codec.ByteBufCodecs.DOUBLE, v -> v.z,
                    Vec3::new);

    /** The length of the vector's x and z. */
    public double horizontalDistance() {
        return Math.sqrt(x * x + z * z);
    }

    /** The coordinate along an axis. */
    public double get(net.minecraft.core.Direction.Axis axis) {
        return axis.choose(x, y, z);
    }

    /** This vector with one coordinate replaced. */
    public Vec3 with(net.minecraft.core.Direction.Axis axis, double value) {
        return new Vec3(axis == net.minecraft.core.Direction.Axis.X ? value : x,
                axis == net.minecraft.core.Direction.Axis.Y ? value : y,
                axis == net.minecraft.core.Direction.Axis.Z ? value : z);
    }
}
