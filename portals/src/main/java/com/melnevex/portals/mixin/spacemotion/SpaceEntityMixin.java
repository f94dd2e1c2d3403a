package com.melnevex.portals.mixin.spacemotion;

import com.melnevex.portals.space.motion.SpaceBody;
import com.melnevex.portals.space.motion.SpaceMotion;
import com.melnevex.portals.space.motion.SpacePhysics;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Space motion for every entity: the move step, gravity and air drag. */
@Mixin(Entity.class)
public abstract class SpaceEntityMixin implements SpaceBody {

    /** Tick at which the entity last moved. */
    @Unique private int melnevex$movedAt = -1;

    /** Game time the entity was last seen above the top. */
    @Unique private long melnevex$aboveTopAt = -4611686018427387904L; // Long.MIN_VALUE / 2

    /**
     * Stays at the default 0.0 until set through the accessor.
     */
    @Unique private double melnevex$coastSpeed;

    /** Round the ball under the entity's own feet before its collision sweep. */
    @ModifyVariable(
            method = "move",
            at = @At("HEAD"),
            argsOnly = true
    )
    private Vec3 melnevex$roundTheBall(Vec3 wish, @Local(argsOnly = true) MoverType moverType) {
        // The displacement is replaced before the collision sweep. FreeSpaceEntityMixin also
        // modifies this same argument at the head of move, so the order of the two hooks decides
        // which sees the other's result.
        return SpaceMotion.displacement((Entity) (Object) this, moverType, wish);
    }

    /** Gravity weakens above the top of the world. */
    @ModifyReturnValue(method = "getGravity", at = @At("RETURN"))
    private double melnevex$weakerAboveTheTop(double gravity) {
        // Hooks that change the return value run after the original body, so this scales the
        // result of any override that calls through to Entity.getGravity.
        return SpaceMotion.gravity((Entity) (Object) this, gravity);
    }

    /** The air drag thins in space. */
    @ModifyReturnValue(method = "getAirDrag", at = @At("RETURN"))
    private float melnevex$thinningAir(float drag) {
        // Subclasses that override getAirDrag without calling super skip this; SpaceAirDragMixin
        // covers those classes.
        return SpacePhysics.drag(drag, SpaceMotion.dragAir((Entity) (Object) this));
    }

    /**
     * -1 means the entity has not moved yet.
     */
    @Override
    public int melnevex$movedAt() { return melnevex$movedAt; }

    @Override
    public void melnevex$setMovedAt(int value) { melnevex$movedAt = value; }

    /**
     * The start value Long.MIN_VALUE / 2 keeps a subtraction from a current game time from
     * overflowing, and reads as long ago.
     */
    @Override
    public long melnevex$aboveTopAt() { return melnevex$aboveTopAt; }

    @Override
    public void melnevex$setAboveTopAt(long value) { melnevex$aboveTopAt = value; }

    @Override
    public double melnevex$coastSpeed() { return melnevex$coastSpeed; }

    @Override
    public void melnevex$setCoastSpeed(double value) { melnevex$coastSpeed = value; }
}
