/*
 * Rewrites the visibility flag that a tracked entity entry computes in updatePlayer. SpaceTraffic
 * first says whether it owns the decision for this player and entity. If it does, its own test,
 * given the entry's effective range, replaces the vanilla result. Otherwise the vanilla flag
 * passes through untouched.
 */
package com.melnevex.portals.mixin.spacetraffic;

import com.melnevex.portals.space.traffic.SpaceTraffic;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Decides whether a player sees a tracked entity when {@link SpaceTraffic} takes the decision;
 * otherwise the vanilla visibility in {@code updatePlayer} stays.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
abstract class SpaceTrafficTrackedEntityMixin {

    @Shadow
    @Final
    private Entity entity;

    @Shadow
    private int getEffectiveRange() {
        // Never runs, because Mixin binds calls to the target's own method.
        throw new AssertionError();
    }

    /**
     * Ordinal 0 picks the first boolean local, and STORE changes it as it is written, so the rest
     * of updatePlayer reads the replaced flag.
     */
    @ModifyVariable(method = "updatePlayer", at = @At("STORE"), ordinal = 0)
    private boolean melnevex$seenInSpace(boolean seenBy, @Local(argsOnly = true) ServerPlayer player) {
        if (!SpaceTraffic.decides(player, entity)) {
            return seenBy;
        }
        return SpaceTraffic.sees(player, entity, getEffectiveRange());
    }
}
