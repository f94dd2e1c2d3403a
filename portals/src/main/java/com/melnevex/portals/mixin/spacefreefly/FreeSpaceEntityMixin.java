/*
 * Gives every entity the stored state of a free flight and suspends some world rules while the
 * entity is in free space. The FreeBody accessors keep the start array, the clock, the body index
 * and the endpoint; the clock starts as NaN and the body index starts at Integer.MIN_VALUE until a
 * setter runs. The move hook passes the movement vector through FreeFlightLocal.turn before
 * anything else in move uses it. In free-space levels, the below-world check is skipped and block
 * shapes are left out of collisions. A teleport on the server clears the black-hole trace.
 */
package com.melnevex.portals.mixin.spacefreefly;

import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.fly.BlackHoleHazards;
import com.melnevex.portals.space.free.fly.FreeBody;
import com.melnevex.portals.space.free.fly.FreeFlightLocal;
import com.melnevex.portals.space.free.fly.SpaceField;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Free-flight endpoint state, turned movement, and the space rules it suspends. */
@Mixin(Entity.class)
public abstract class FreeSpaceEntityMixin implements FreeBody {

    /** Where the journey began. */
    @Unique private double @Nullable [] melnevex$freeStart;

    /** The clock where this endpoint was sampled. */
    @Unique private double melnevex$freeClock = Double.NaN;

    /** The body used by this endpoint, or the MIN_VALUE sentinel. */
    @Unique private int melnevex$freeBody = Integer.MIN_VALUE;
    /** The endpoint this body was sampled at. */
    @Unique private SpaceField.@Nullable Endpoint melnevex$freeEndpoint;

    /** A teleport forgets the black-hole trace on the server. */
    @Inject(method = {"teleportSetPosition(Lnet/minecraft/world/entity/PositionMoveRotation;Lnet/minecraft/world/entity/PositionMoveRotation;Ljava/util/Set;)V",
            "teleportTo(DDD)V"}, at = @At("HEAD"))
    private void melnevex$resetHorizonTrace(CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not statically an Entity, so a
        // direct cast would not compile.
        Entity entity = (Entity) (Object) this;
        // Only the server clears the trace; client-side teleports leave BlackHoleHazards
        // untouched.
        if (!entity.level().isClientSide()) BlackHoleHazards.forget(entity);
    }

    /**
     * Returns null until an endpoint has been set.
     */
    @Override
    public SpaceField.@Nullable Endpoint melnevex$freeEndpoint() { return melnevex$freeEndpoint; }

    /**
     * Passing null clears the endpoint.
     */
    @Override
    public void melnevex$setFreeEndpoint(SpaceField.@Nullable Endpoint endpoint) { melnevex$freeEndpoint = endpoint; }

    /** Turn the movement with the free flight's local basis. */
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 melnevex$turnedFlight(Vec3 wish, @Local(argsOnly = true) MoverType moverType) {
        // The argument is replaced at the head, so the rest of move, including its collision
        // sweep, works with the turned vector; moverType lets turn tell the sources of movement
        // apart.
        return FreeFlightLocal.turn((Entity) (Object) this, moverType, wish);
    }

    /** No floor in free space: skip the below-the-world check. */
    @Inject(method = "checkBelowWorld", at = @At("HEAD"), cancellable = true)
    private void melnevex$noFloorInSpace(CallbackInfo ci) {
        // Cancelling at the head skips the whole vanilla below-world handling, so an entity can
        // fall past the minimum height of a free-space level.
        if (FreeSpace.is(((Entity) (Object) this).level())) ci.cancel();
    }

    /** Blocks don't collide in free space. */
    @WrapOperation(method = "collectCollidersIgnoringWorldBorder(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/level/Level;Ljava/util/List;Lnet/minecraft/world/phys/AABB;)Ljava/util/List;",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/Level;getBlockCollisions("
                             + "Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/lang/Iterable;"))
    private static Iterable<VoxelShape> melnevex$noBlocksInSpace(Level level, Entity source, AABB box,
                                                                 Operation<Iterable<VoxelShape>> getBlockCollisions) {
        // An empty list removes only the block shapes; the other colliders this method gathers
        // still apply. Outside free space the original call runs with the same arguments.
        return FreeSpace.is(level) ? List.of() : getBlockCollisions.call(level, source, box);
    }

    /**
     * Null until setFreeStart has been called.
     */
    @Override
    public double @Nullable [] melnevex$freeStart() { return melnevex$freeStart; }

    /**
     * Keeps the caller's array itself, so later writes to that array show up here.
     */
    @Override
    public void melnevex$setFreeStart(double[] value) { melnevex$freeStart = value; }

    /**
     * NaN until set, and NaN is unequal to every value, so callers must test it with Double.isNaN.
     */
    @Override
    public double melnevex$freeClock() { return melnevex$freeClock; }

    @Override
    public void melnevex$setFreeClock(double value) { melnevex$freeClock = value; }

    /**
     * Integer.MIN_VALUE means that no body has been recorded.
     */
    @Override
    public int melnevex$freeBody() { return melnevex$freeBody; }

    @Override
    public void melnevex$setFreeBody(int value) { melnevex$freeBody = value; }
}
