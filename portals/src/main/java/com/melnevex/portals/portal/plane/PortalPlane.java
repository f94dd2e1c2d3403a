/*
 * Answers cell-level doorway questions from a shared index of the server's doorways that is
 * rebuilt only when needed. Every query first calls index, which compares the registry's current
 * doorway list against the list the cached index was built from and rebuilds only on a difference.
 * resolve then finds the open partner in the registry and builds the transform between the two
 * frames and its PlaneTurn. It maps the entered cell across to get the far level and the arrival
 * cell.
 */
package com.melnevex.portals.portal.plane;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Doorways seen block by block, for things that move a cell at a time (water, items, chunk
 * look-ahead): which cells are doorway openings, and where a step into one comes out.
 */
public final class PortalPlane {
    /**
     * Shared by all callers and starts as the empty index; volatile, so an index published by one
     * thread is seen by others.
     */
    private static volatile PlaneIndex current = PlaneIndex.EMPTY;

    private PortalPlane() {
    }

    /** Where a step into a doorway comes out: the far level, the cell it arrives in, and the turn. */
    public record Crossing(ServerLevel level, BlockPos pos, PlaneTurn turn) {
    }

    /** The index of the server's doorways, rebuilt when they have changed since it was last built. */
    public static PlaneIndex index(MinecraftServer server) {
        List<PortalEndpoint> now = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals().all();
        PlaneIndex known = current;
        // Compares by list contents, not identity, so a fresh but equal list from the registry
        // keeps the cached index.
        if (!known.source().equals(now)) {
            known = new PlaneIndex(now);
            current = known;
        }
        return known;
    }

    /** Whether a doorway cell lies within {@code radius} blocks (on every axis) of the block. */
    public static boolean near(ServerLevel level, BlockPos pos, int radius) {
        PlaneIndex index = index(level.getServer());
        // Exits early when this dimension has no doorways, skipping the whole cube scan.
        if (index.doorways(level.dimension()).isEmpty()) {
            return false;
        }
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Scans the full cube of (2r+1)^3 cells, stopping at the first doorway cell; radius 2
        // means up to 125 lookups. The mutable position avoids allocating a new position per cell.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (index.doorwayAt(level.dimension(), at.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz)) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether the block is the opening of an open, linked doorway. */
    public static boolean open(ServerLevel level, BlockPos pos) {
        return index(level.getServer()).doorwayAt(level.dimension(), pos) != null;
    }

    /**
     * Where a step from {@code from} in {@code step} comes out when the cell it enters is a doorway
     * opening: the cell just past the partner doorway, in the direction the step turns into. Null
     * when that cell is no opening, or the partner or its level is missing.
     */
    public static @Nullable Crossing resolve(ServerLevel level, BlockPos from, Direction step) {
        MinecraftServer server = level.getServer();
        BlockPos into = from.relative(step);
        PortalEndpoint doorway = index(server).doorwayAt(level.dimension(), into);
        if (doorway == null) {
            return null;
        }
        PortalRegistry portals = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals();
        // Only an open partner counts; a closed or missing one gives null.
        PortalEndpoint partner = portals.partnerOf(doorway.id()).filter(PortalEndpoint::open).orElse(null);
        if (partner == null) {
            return null;
        }
        ServerLevel far = server.getLevel(partner.dimension());
        if (far == null) {
            return null;
        }
        PortalTransform transform = PortalTransform.between(doorway.frame(), partner.frame());
        PlaneTurn turn = PlaneTurn.of(transform);
        // Maps the centre of the entered cell, so flooring the mapped point picks the
        // corresponding far cell even after rotation. The arrival is one more cell along the
        // turned step: stepping EAST with a turn that sends EAST to NORTH arrives one cell north
        // of the mapped cell.
        Vec3d mapped = transform.mapPosition(new Vec3d(into.getX() + 0.5, into.getY() + 0.5, into.getZ() + 0.5));
        BlockPos arrival = BlockPos.containing(mapped.x(), mapped.y(), mapped.z()).relative(turn.apply(step));
        return new Crossing(far, arrival, turn);
    }
}
