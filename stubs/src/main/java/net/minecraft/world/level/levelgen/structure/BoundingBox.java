// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BoundingBox
package net.minecraft.world.level.levelgen.structure;

/** An inclusive box of blocks. */
public final class BoundingBox {
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Inverted bounds are swapped silently; the game swaps them as well but logs an error
        // first.
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    /** The box spanning two corner blocks, in any order. */
    public static BoundingBox fromCorners(net.minecraft.core.Vec3i a, net.minecraft.core.Vec3i b) {
        return new BoundingBox(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }

    public int minX() { return minX; }
    public int minY() { return minY; }
    public int minZ() { return minZ; }
    public int maxX() { return maxX; }
    public int maxY() { return maxY; }
    public int maxZ() { return maxZ; }

    public int getYSpan() { return maxY - minY + 1; }

    public boolean isInside(net.minecraft.core.Vec3i pos) {
        return pos.getX() >= minX && pos.getX() <= maxX && pos.getZ() >= minZ && pos.getZ() <= maxZ
                && pos.getY() >= minY && pos.getY() <= maxY;
    }

    public boolean intersects(BoundingBox other) {
        return maxX >= other.minX && minX <= other.maxX && maxZ >= other.minZ && minZ <= other.maxZ
                && maxY >= other.minY && minY <= other.maxY;
    }

    /** Every chunk the box reaches into. */
    public java.util.stream.Stream<net.minecraft.world.level.ChunkPos> intersectingChunks() {
        java.util.List<net.minecraft.world.level.ChunkPos> out = new java.util.ArrayList<>();
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                out.add(new net.minecraft.world.level.ChunkPos(cx, cz));
            }
        }
        return out.stream();
    }
}
