// Stand-in for Minecraft's net.minecraft.server.level.ChunkTrackingView
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;

/** The chunks a player's client is sent: none, or a square-ish disc around a centre. */
public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = new ChunkTrackingView() {
        @Override
        public boolean contains(int x, int z, boolean includeNeighbors) {
            return false;
        }

        @Override
        public void forEach(Consumer<ChunkPos> action) {
        }
    };

    static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        return new Positioned(center, viewDistance);
    }

    /** Whether chunk {@code (x, z)} is within {@code viewDistance} of the centre, as vanilla rounds the disc. */
    static boolean isInViewDistance(int centerX, int centerZ, int viewDistance, int x, int z) {
        return isWithinDistance(centerX, centerZ, viewDistance, x, z, false);
    }

    /** As {@link #isInViewDistance}, optionally counting the ring of chunks just outside the border. */
    static boolean isWithinDistance(int centerX, int centerZ, int viewDistance, int x, int z,
            boolean includeOuterChunksAdjacentToViewBorder) {
        int margin = includeOuterChunksAdjacentToViewBorder ? 2 : 1;
        long dx = Math.max(0, Math.abs(x - centerX) - margin);
        long dz = Math.max(0, Math.abs(z - centerZ) - margin);
        return dx * dx + dz * dz < (long) viewDistance * viewDistance;
    }

    boolean contains(int x, int z, boolean includeNeighbors);

    default boolean contains(int x, int z) {
        return contains(x, z, true);
    }

    void forEach(Consumer<ChunkPos> action);

    /** A disc of chunks around {@code center}. */
    record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
        public int minX() {
            return center.x() - viewDistance - 1;
        }

        public int minZ() {
            return center.z() - viewDistance - 1;
        }

        public int maxX() {
            return center.x() + viewDistance + 1;
        }

        public int maxZ() {
            return center.z() + viewDistance + 1;
        }

        @Override
        public boolean contains(int x, int z, boolean includeNeighbors) {
            return isWithinDistance(center.x(), center.z(), viewDistance, x, z, includeNeighbors);
        }

        @Override
        public void forEach(Consumer<ChunkPos> action) {
            for (int x = minX(); x <= maxX(); x++)
                for (int z = minZ(); z <= maxZ(); z++)
                    if (contains(x, z)) action.accept(new ChunkPos(x, z));
        }
    }
}
