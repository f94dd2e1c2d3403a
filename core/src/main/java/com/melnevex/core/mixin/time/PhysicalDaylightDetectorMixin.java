package com.melnevex.core.mixin.time;

import com.melnevex.core.time.PhysicalDaylightDetector;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives a daylight detector from {@link PhysicalDaylightDetector} when it supplies a signal; otherwise
 * the vanilla signal update runs.
 */
@Mixin(DaylightDetectorBlock.class)
abstract class PhysicalDaylightDetectorMixin {

    @Inject(method = "updateSignalStrength", at = @At("HEAD"), cancellable = true)
    private static void melnevex$physicalSignal(
            final BlockState state, final Level level, final BlockPos pos, final CallbackInfo ci) {
        // Null means the physical model has no signal here and vanilla should decide.
        final Integer signal = PhysicalDaylightDetector.at(
                level, pos, state.getValue(DaylightDetectorBlock.INVERTED));
        if (signal == null) {
            // Falls through to the vanilla update, which is not cancelled in this case.
            return;
        }
        // Only write the block state when the power actually changes.
        if (state.getValue(DaylightDetectorBlock.POWER).intValue() != signal.intValue()) {
            // setBlockAndUpdate notifies neighbours, so redstone reacts to the new power.
            level.setBlockAndUpdate(pos, state.setValue(DaylightDetectorBlock.POWER, signal));
        }
        // Cancelled even when power is unchanged, so vanilla never overwrites the physical signal.
        ci.cancel();
    }
}
