package com.melnevex.portals.mixin.spaceview;

import com.melnevex.portals.space.view.SpaceView;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decides which (player, chunk) pair travels: {@code skipPlayer} for tickets, {@code
 * getPlayerViewDistance} for the view distance. Up high the player can be skipped and the radius
 * is replaced by the one {@link SpaceView} gives.
 */
@Mixin(ChunkMap.class)
abstract class SpaceViewChunkMapMixin {

    @Shadow
    @Final
    ServerLevel level;

    /**
     * Cancels only when skipping; otherwise vanilla's skipPlayer logic still runs and returns its
     * own value.
     */
    @Inject(method = "skipPlayer", at = @At("HEAD"), cancellable = true)
    private void melnevex$noTicketsHighUp(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        if (SpaceView.skips(player, level)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * At RETURN the vanilla distance is known and handed to SpaceView as the baseline.
     */
    @Inject(method = "getPlayerViewDistance", at = @At("RETURN"), cancellable = true)
    private void melnevex$shrinkHighUp(ServerPlayer player, CallbackInfoReturnable<Integer> cir) {
        int vanilla = cir.getReturnValueI();
        int up = SpaceView.radius(player, level, vanilla);
        // Only overrides when the radius differs, leaving the vanilla return untouched otherwise.
        if (up != vanilla) {
            cir.setReturnValue(up);
        }
    }
}
