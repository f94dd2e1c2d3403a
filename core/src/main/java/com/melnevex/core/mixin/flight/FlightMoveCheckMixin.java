package com.melnevex.core.mixin.flight;

import com.melnevex.core.flight.FastFlight;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets a fast-flight move skip the server's movement check when {@link FastFlight} accepts the
 * displacement from the last good position, the pending packet count and the ticks since the last
 * accepted move. Elytra moves and moves vanilla would not check are left unchanged.
 */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class FlightMoveCheckMixin {

    /**
     * The player this connection belongs to, passed to FastFlight for its per-player decision.
     */
    @Shadow
    public ServerPlayer player;

    @Shadow
    private double firstGoodX;

    @Shadow
    private double firstGoodY;

    @Shadow
    private double firstGoodZ;

    @Shadow
    private int tickCount;

    /**
     * Together with knownMovePacketCount gives the number of move packets not yet accounted for.
     */
    @Shadow
    private int receivedMovePacketCount;

    @Shadow
    private int knownMovePacketCount;

    /** {@link #tickCount} at the last accepted move. */
    @Unique
    private int melnevex$acceptedTick;

    @WrapOperation(
            method = "handlePlayerPositionChange",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;shouldCheckPlayerMovement(Z)Z"))
    private boolean melnevex$grantedMove(
            ServerGamePacketListenerImpl self,
            boolean fallFlying,
            Operation<Boolean> original,
            @Local(argsOnly = true, ordinal = 0) double requestedX,
            @Local(argsOnly = true, ordinal = 1) double requestedY,
            @Local(argsOnly = true, ordinal = 2) double requestedZ) {
        // The vanilla decision runs first so its own exemptions are kept; this wrapper can only
        // turn a check off, never on.
        boolean check = original.call(self, fallFlying);
        // Elytra moves and moves vanilla already exempts pass through untouched.
        if (!check || fallFlying) {
            return check;
        }

        // The requested position is clamped to the world bounds before measuring the displacement.
        double dx = Mth.clamp(requestedX, -3.0E7, 3.0E7) - this.firstGoodX;
        // Vertical bound is narrower than the horizontal one, matching the clamp applied to X and
        // Z above.
        double dy = Mth.clamp(requestedY, -2.0E7, 2.0E7) - this.firstGoodY;
        double dz = Mth.clamp(requestedZ, -3.0E7, 3.0E7) - this.firstGoodZ;
        // Example: 12 received and 10 known gives 2 pending packets.
        int packets = this.receivedMovePacketCount - this.knownMovePacketCount;
        // Returning false skips the movement check. The tick gap is measured from the last
        // accepted move, e.g. tickCount 103 after an accept at 100 gives 3.
        return !FastFlight.acceptsMove(this.player, dx, dy, dz, packets, this.tickCount - this.melnevex$acceptedTick);
    }

    /** Records the tick at which a move was handled as known movement. */
    @Inject(
            method = "handlePlayerPositionChange",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;handlePlayerKnownMovement(Lnet/minecraft/world/phys/Vec3;)V"))
    private void melnevex$accepted(CallbackInfo callback) {
        // Runs just before known movement is handled, so only moves that got past the check update
        // the accepted tick.
        this.melnevex$acceptedTick = this.tickCount;
    }
}
