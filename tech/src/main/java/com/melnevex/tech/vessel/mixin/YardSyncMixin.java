package com.melnevex.tech.vessel.mixin;

import com.melnevex.tech.vessel.VesselYard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the vessel yard about every block update the server level sends out,
 * passing the new state of the changed position.
 */
@Mixin(ServerLevel.class)
abstract class YardSyncMixin {

    /**
     * Runs at the head, before the update is sent, and for every flag value.
     */
    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void melnevex$yard(BlockPos pos, BlockState old, BlockState current,
            int flags, CallbackInfo ci) {
        // Only the new state is passed; the old state is dropped.
        VesselYard.changed((ServerLevel) (Object) this, pos, current);
    }
}
