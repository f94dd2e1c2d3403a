// Stand-in for Minecraft's net.minecraft.world.entity.InterpolationHandler
package net.minecraft.world.entity;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Eases an entity on a client toward the positions the server sends. */
public interface InterpolationHandler {
    /** Where the entity is easing to; null when it is not easing. */
    @Nullable PositionAndRotation target();

    /** Takes a new position from the server; whether it was accepted. */
    boolean interpolateTo(@Nullable PositionPath position, float yRot, float xRot, boolean hasRotation);

    /** Moves the entity one tick's step toward the target. */
    void interpolate();

    /** Shifts the target along with a move the client predicted itself. */
    void applyPredictedMovement(Vec3 delta);

    boolean hasActiveInterpolation();

    void cancel();
}
