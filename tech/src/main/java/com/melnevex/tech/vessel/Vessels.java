package com.melnevex.tech.vessel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Lookup of every loaded {@link VesselEntity}, bucketed by {@link Level}. The bucket is a {@link WeakHashMap}
 * keyed by the level, so a level that is no longer reachable takes its bucket with it.
 */
public final class Vessels {

    /**
     * The lists inside are plain ArrayLists; only the map itself is synchronized, so adding to or
     * iterating a bucket is not guarded by it.
     */
    private static final Map<Level, List<VesselEntity>> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

    private Vessels() {
    }

    static void add(VesselEntity vessel) {
        // Buckets are created lazily per level and never removed here; an emptied list stays until
        // its level becomes unreachable.
        BY_LEVEL.computeIfAbsent(vessel.level(), level -> new ArrayList<>()).add(vessel);
    }

    static void remove(VesselEntity vessel) {
        List<VesselEntity> list = BY_LEVEL.get(vessel.level());
        if (list != null) {
            list.remove(vessel);
        }
    }

    /** Every registered vessel in {@code level}. */
    public static List<VesselEntity> in(Level level) {
        List<VesselEntity> list = BY_LEVEL.get(level);
        // Returns the live bucket, not a copy, so callers see later adds and removes and must not
        // modify it.
        return list == null ? List.of() : list;
    }

    /** The loaded vessels in {@code level} whose reach box could intersect {@code box}. */
    public static List<VesselEntity> near(Level level, AABB box) {
        // Reject test per axis against a cube of half-width reach around the vessel position, so a
        // vessel whose reach box only touches the query box still counts.
        List<VesselEntity> all = BY_LEVEL.get(level);
        if (all == null || all.isEmpty()) {
            return List.of();
        }
        // Allocated on the first hit only, so the common no-match case returns the shared empty
        // list without allocating.
        List<VesselEntity> out = null;
        for (VesselEntity vessel : all) {
            // Removed vessels may still sit in the bucket until remove runs, so they are skipped
            // here.
            if (vessel.isRemoved()) {
                continue;
            }
            double r = vessel.reach();
            double cx = vessel.getX(), cy = vessel.getY(), cz = vessel.getZ();
            if (box.maxX < cx - r || box.minX > cx + r
                    || box.maxY < cy - r || box.minY > cy + r
                    || box.maxZ < cz - r || box.minZ > cz + r) {
                continue; // The reach box misses the query box entirely.
            }
            if (out == null) {
                out = new ArrayList<>(2);
            }
            out.add(vessel);
        }
        return out == null ? List.of() : out;
    }

    /** The vessel with the given entity id in {@code level}, or null. */
    public static @Nullable VesselEntity byId(Level level, int id) {
        // Looks up through the level's own entity index rather than the bucket, so unregistered
        // vessels are found too.
        Entity e = level.getEntity(id);
        return e instanceof VesselEntity vessel ? vessel : null;
    }
}
