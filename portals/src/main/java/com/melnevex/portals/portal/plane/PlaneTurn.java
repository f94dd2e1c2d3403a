/*
 * Precomputes, for one doorway transform, where each of the six block directions points after
 * crossing. Each unit step vector goes through the transform's velocity mapping and is snapped
 * back to the nearest axis direction, so a later lookup is a single array read.
 */
package com.melnevex.portals.portal.plane;

import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import net.minecraft.core.Direction;

/**
 * How block directions turn through a doorway: each of the six directions on the near side and the
 * direction it becomes on the far side.
 */
public final class PlaneTurn {
    /**
     * Indexed by Direction ordinal, with all six entries filled in the constructor.
     */
    private final Direction[] turned = new Direction[Direction.values().length];

    private PlaneTurn(PortalTransform transform) {
        for (Direction direction : Direction.values()) {
            Vec3d mapped = transform.mapVelocity(new Vec3d(direction.getStepX(), direction.getStepY(), direction.getStepZ()));
            turned[direction.ordinal()] = Direction.getApproximateNearest(mapped.x(), mapped.y(), mapped.z());
        }
    }

    /** The turn of a doorway's transform. */
    public static PlaneTurn of(PortalTransform transform) {
        return new PlaneTurn(transform);
    }

    /** The far-side direction of a near-side direction. */
    public Direction apply(Direction direction) {
        return turned[direction.ordinal()];
    }
}
