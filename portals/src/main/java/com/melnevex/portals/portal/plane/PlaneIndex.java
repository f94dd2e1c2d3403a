/*
 * Maps block cells to the open, linked doorway whose opening holds them, and lists those doorways
 * per dimension; closed or unlinked doorways enter neither map. Both maps are filled in the
 * constructor. The endpoint list the index came from is kept, so that a caller can compare it with
 * the current one.
 */
package com.melnevex.portals.portal.plane;

import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The block cells of every open, linked doorway, per dimension: a cell is in a doorway when its
 * centre lies inside the aperture and within half a block of the plane. Immutable once built.
 */
public final class PlaneIndex {
    /**
     * An index over no doorways, for which isEmpty is true.
     */
    static final PlaneIndex EMPTY = new PlaneIndex(List.of());

    private final List<PortalEndpoint> source;
    private final Map<ResourceKey<Level>, List<PortalEndpoint>> doorways = new HashMap<>();
    private final Map<ResourceKey<Level>, Long2ObjectOpenHashMap<PortalEndpoint>> cells = new HashMap<>();

    PlaneIndex(List<PortalEndpoint> endpoints) {
        // This is a copy, so later changes to the caller's list cannot make source() disagree with
        // the cells built here.
        this.source = List.copyOf(endpoints);
        for (PortalEndpoint endpoint : endpoints) {
            if (!endpoint.open() || !endpoint.isLinked()) continue;
            doorways.computeIfAbsent(endpoint.dimension(), key -> new ArrayList<>()).add(endpoint);
            Long2ObjectOpenHashMap<PortalEndpoint> map =
                    cells.computeIfAbsent(endpoint.dimension(), key -> new Long2ObjectOpenHashMap<>());
            PortalFrame frame = endpoint.frame();
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (Vec3d c : frame.corners()) {
                // This is the same search as in Openings.of: the corner bounds are widened by one
                // cell, and then each cell centre is tested in local coordinates.
                minX = Math.min(minX, (int) Math.floor(c.x()) - 1);
                minY = Math.min(minY, (int) Math.floor(c.y()) - 1);
                minZ = Math.min(minZ, (int) Math.floor(c.z()) - 1);
                maxX = Math.max(maxX, (int) Math.floor(c.x()) + 1);
                maxY = Math.max(maxY, (int) Math.floor(c.y()) + 1);
                maxZ = Math.max(maxZ, (int) Math.floor(c.z()) + 1);
            }
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        Vec3d local = frame.localOf(new Vec3d(x + 0.5, y + 0.5, z + 0.5));
                        if (local.x() > 0 && local.x() < 1 && local.y() > 0 && local.y() < 1
                                && Math.abs(local.z()) < 0.5) {
                            // Where two doorways claim the same cell, the one earlier in the list
                            // keeps it.
                            map.putIfAbsent(BlockPos.asLong(x, y, z), endpoint);
                        }
                    }
                }
            }
        }
    }

    /** The endpoints this index was built from, to tell whether it is still current. */
    List<PortalEndpoint> source() {
        return source;
    }

    public boolean isEmpty() {
        // This tests the doorway map, which only open, linked doorways enter, so an index built
        // only from closed or unlinked doorways is empty.
        return doorways.isEmpty();
    }

    /** The open, linked doorways standing in a dimension. */
    public List<PortalEndpoint> doorways(ResourceKey<Level> dimension) {
        return doorways.getOrDefault(dimension, List.of());
    }

    /** The doorway whose opening holds the block, or null. */
    public @Nullable PortalEndpoint doorwayAt(ResourceKey<Level> dimension, BlockPos pos) {
        Long2ObjectOpenHashMap<PortalEndpoint> map = cells.get(dimension);
        // A dimension with no indexed doorway gives null, as does a cell outside every opening.
        return map == null ? null : map.get(pos.asLong());
    }
}
