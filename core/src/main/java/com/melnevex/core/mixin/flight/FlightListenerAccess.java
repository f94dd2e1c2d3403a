package com.melnevex.core.mixin.flight;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the teleport bookkeeping {@link ServerGamePacketListenerImpl} keeps per connection: the
 * pending teleport counter and the position the server is waiting for the client to confirm.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public interface FlightListenerAccess {

    /**
     * Counter of pending server teleports for this connection; it stays at the value the listener
     * last set.
     */
    @Accessor("awaitingTeleport")
    int melnevex$awaitingTeleport();

    /**
     * Null while no teleport awaits confirmation from the client.
     */
    @Accessor("awaitingPositionFromClient")
    @Nullable Vec3 melnevex$awaitingPosition();
}
