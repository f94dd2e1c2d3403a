/*
 * Handles payloads on both sides. Block updates are applied to a vessel's copy on the receiving
 * side. Footing packets are split by direction, and serverbound ones go to VesselServer.
 */
package com.melnevex.tech.vessel;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

final class VesselNet {
    private VesselNet() {}

    static void block(final VesselBlockPayload payload, final IPayloadContext context) {
        final VesselEntity v = Vessels.byId(context.player().level(), payload.vessel());
        // Updates naming an unknown vessel id are dropped.
        if (v != null) v.clientBlock(payload.local(), payload.state());
    }

    static void footing(final VesselFootingPayload payload, final IPayloadContext context) {
        if (context.flow().isServerbound()) {
            VesselServer.footing(payload, context);
            return;
        }
        final Player player = context.player();
        final VesselEntity v = Vessels.byId(player.level(), payload.vessel());
        // On the client, a locked hold on a known vessel pins the player to the local spot and
        // snaps their position to its world point. Anything else clears the hold and adds the
        // vessel's velocityAt(Vec3.ZERO) to the player's motion, so the player leaves with the
        // vessel's speed.
        if (payload.locked() && v != null) {
            Footing.set(player, v, payload.local(), true);
            player.setPos(v.pose().toWorld(payload.local()));
        } else {
            Footing.clear(player);
            if (v != null) player.setDeltaMovement(player.getDeltaMovement().add(v.velocityAt(Vec3.ZERO)));
        }
    }
}
