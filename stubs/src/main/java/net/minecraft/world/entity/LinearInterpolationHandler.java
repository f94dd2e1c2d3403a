// Stand-in for Minecraft's net.minecraft.world.entity.LinearInterpolationHandler
package net.minecraft.world.entity;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Eases an entity to each new position in equal steps over a fixed number of ticks. */
public final class LinearInterpolationHandler implements InterpolationHandler {
    private final Entity entity;
    private final int steps;
    private @Nullable PositionAndRotation target;
    private int left;

    private LinearInterpolationHandler(Entity entity, int steps) {
        this.entity = entity;
        this.steps = Math.max(1, steps);
    }

    public static InterpolationHandler create(Entity entity, int steps) {
        return new LinearInterpolationHandler(entity, steps);
    }

    @Override
    public @Nullable PositionAndRotation target() {
        return left > 0 ? target : null;
    }

    @Override
    public boolean interpolateTo(@Nullable PositionPath position, float yRot, float xRot, boolean hasRotation) {
        if (position == null) {
            cancel();
            return false;
        }
        target = new PositionAndRotation(position.endPosition(),
                hasRotation ? yRot : entity.getYRot(), hasRotation ? xRot : entity.getXRot());
        left = steps;
        return true;
    }

    @Override
    public void interpolate() {
        if (left <= 0 || target == null) return;
        double f = 1.0 / left;
        entity.setPos(entity.position().lerp(target.position(), f));
        entity.setYRot(entity.getYRot() + (float) (Mth.wrapDegrees(target.yRot() - entity.getYRot()) * f));
        entity.setXRot(entity.getXRot() + (float) ((target.xRot() - entity.getXRot()) * f));
        left--;
    }

    @Override
    public void applyPredictedMovement(Vec3 delta) {
        if (left > 0 && target != null)
            target = new PositionAndRotation(target.position().add(delta), target.yRot(), target.xRot());
    }

    @Override
    public boolean hasActiveInterpolation() {
        return left > 0;
    }

    @Override
    public void cancel() {
        left = 0;
        target = null;
    }
}
