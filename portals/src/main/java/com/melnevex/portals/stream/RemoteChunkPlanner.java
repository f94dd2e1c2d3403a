/*
 * Turns one view through a doorway into the set of far-side chunk positions to stream. The set is
 * centred on the chunk of the far frame's origin. RemoteSubscriptionManager merges these sets per
 * dimension into what a viewer holds.
 */
package com.melnevex.portals.stream;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;

/** Which chunks of the far side a look through a doorway needs. */
public final class RemoteChunkPlanner {
    private RemoteChunkPlanner() {
    }

    /**
     * One look through a doorway: the far doorway's frame in {@code dimension}, how deeply it is
     * nested in other views, the chunk radius wanted, and how far the eye is from the near doorway.
     */
    public record View(Identifier portalId, SubscriptionLedger.ResourceKeyLike dimension, PortalFrame frame, int depth,
            int radiusChunks, double distance) {
    }

    /**
     * The chunks seen through the far doorway: those within the view's radius of the doorway's
     * chunk that lie in front of it (a chunk's width of slack behind, so the frame's own chunks
     * come too). A nested view halves the radius for each level of nesting.
     */
    public static Set<Long> plan(View view) {
        Set<Long> out = new LinkedHashSet<>();
        // Each nesting level halves the radius, never going below 1. Radius 8 gives 8, 4 and 2 at
        // depths 0, 1 and 2; at depth 4 it gives 0, which is raised to 1.
        int radius = Math.max(1, view.radiusChunks() >> view.depth());
        long centre = RemoteSubscriptionManager.doorwayChunk(view.frame());
        int cx = ChunkPos.getX(centre);
        int cz = ChunkPos.getZ(centre);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Keeps a disc, not a square: with radius 2 the offset (2, 0) passes, but (2, 1)
                // is dropped because 5 > 4.
                if (dx * dx + dz * dz > radius * radius) continue;
                int x = cx + dx;
                int z = cz + dz;
                Vec3d middle = new Vec3d(x * 16 + 8, view.frame().center().y(), z * 16 + 8);
                // Tests each chunk's middle column at the frame centre's height; a chunk more than
                // 16 blocks behind the frame's plane is skipped.
                if (view.frame().signedDistance(middle) < -16) continue;
                out.add(ChunkPos.pack(x, z));
            }
        }
        return out;
    }
}
