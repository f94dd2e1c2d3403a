package com.melnevex.tech.vessel.mixin;

import com.melnevex.tech.vessel.VesselListenerAccess;
import com.melnevex.tech.vessel.VesselServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the server accept movement from a player standing on a moving vessel. The
 * listener's last known good positions can be shifted by the vessel's motion, and
 * incoming positions of a boarded player are replaced by their claimed spot on the vessel.
 */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class VesselListenerMixin implements VesselListenerAccess {

    @Shadow public ServerPlayer player;
    @Shadow private double firstGoodX;
    @Shadow private double firstGoodY;
    @Shadow private double firstGoodZ;
    @Shadow private double lastGoodX;
    @Shadow private double lastGoodY;
    @Shadow private double lastGoodZ;

    @Override
    public void melnevex$shiftGood(Vec3 delta) {
        this.firstGoodX += delta.x;
        this.firstGoodY += delta.y;
        this.firstGoodZ += delta.z;
        this.lastGoodX += delta.x;
        this.lastGoodY += delta.y;
        this.lastGoodZ += delta.z;
    }

    /**
     * The world position of the player's claimed vessel-local spot, or null when the
     * player has no claim. Applied at the head of the handler, so the replaced coordinates
     * go through the listener's usual checks.
     */
    private Vec3 melnevex$target(double x, double y, double z) {
        VesselServer.Claim claim = VesselServer.claim(this.player);
        if (claim == null) {
            return null;
        }
        return claim.vessel().pose().toWorld(claim.local());
    }

    /**
     * Each coordinate is replaced separately, so the claim is looked up three times per packet;
     * all three agree only if the claim and vessel pose stay unchanged during the call.
     */
    @ModifyVariable(method = "handlePlayerPositionChange", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private double melnevex$x(double x) {
        // Only the passed coordinate is used by the caller; the other two arguments are ignored by
        // the target lookup.
        Vec3 t = melnevex$target(x, 0.0D, 0.0D);
        return t == null ? x : t.x;
    }

    @ModifyVariable(method = "handlePlayerPositionChange", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private double melnevex$y(double y) {
        Vec3 t = melnevex$target(0.0D, y, 0.0D);
        return t == null ? y : t.y;
    }

    @ModifyVariable(method = "handlePlayerPositionChange", at = @At("HEAD"), argsOnly = true, ordinal = 2)
    private double melnevex$z(double z) {
        Vec3 t = melnevex$target(0.0D, 0.0D, z);
        return t == null ? z : t.z;
    }

    /**
     * Runs after the listener's checks, so acceptance reflects the position the server actually
     * kept.
     */
    @Inject(method = "handlePlayerPositionChange", at = @At("TAIL"))
    private void melnevex$accepted(CallbackInfo ci) {
        VesselServer.Claim claim = VesselServer.claim(this.player);
        if (claim == null) {
            return;
        }

        // Only report acceptance when the player actually ended up at the claimed spot.
        if (player.position().distanceToSqr(claim.vessel().pose().toWorld(claim.local())) < 0.01D) {
            VesselServer.accepted(this.player, claim);
        }
    }
}
