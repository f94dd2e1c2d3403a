/*
 * Pushes an entity's velocity toward the average water current over the samples it has collected.
 */
package com.melnevex.portals.water;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class WaterMomentum {
    private WaterMomentum() {}
    public static double response(double waterVelocity, double bodyVelocity) {
        // Water speed is clamped to ±2.5 and the gap scaled by 0.08, capped at ±0.2; water 2
        // against body 0 gives 0.16.
        return Math.clamp((Math.clamp(waterVelocity, -2.5, 2.5) - bodyVelocity) * 0.08, -0.20, 0.20);
    }
    public static void apply(Entity entity, Vec3 accumulated, int count) {
        if (count <= 0 || accumulated.lengthSqr() < 1.0E-10) return;
        Vec3 current = accumulated.scale(1.0 / count);
        Vec3 velocity = entity.getDeltaMovement();
        entity.addDeltaMovement(new Vec3(response(current.x, velocity.x),
                current.y == 0 ? 0 : response(current.y, velocity.y),
                response(current.z, velocity.z)));
    }
}
