/*
 * Injects at the head of TrackedEntity.sendToTrackingPlayers. For entities in server levels, it
 * passes the packet, the tracked entity and its ServerEntity to RemoteChunkDeltaBridge.tracker
 * before the game's own send. It is the unfiltered counterpart of StreamFilteredEntityMixin, which
 * targets the same inner class.
 */
package com.melnevex.portals.mixin.stream;

import com.melnevex.portals.stream.RemoteChunkDeltaBridge;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * What an entity's tracker sends the players who see it (its moves and changes) is also handed to the
 * doorway stream, which relays it to players watching the entity through a portal.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class StreamTrackedEntityMixin {

    /**
     * The tracker's server-side entity state, passed to the bridge along with the entity itself.
     */
    @Shadow
    @Final
    ServerEntity serverEntity;

    @Shadow
    @Final
    private Entity entity;

    /**
     * At HEAD, ahead of the game's own send, which this injection never cancels.
     */
    @Inject(method = "sendToTrackingPlayers", at = @At("HEAD"))
    private void melnevex$streamTracked(Packet<? super ClientGamePacketListener> packet, CallbackInfo ci) {
        if (entity.level() instanceof ServerLevel level) {
            RemoteChunkDeltaBridge.tracker(level, serverEntity, entity, packet);
        }
    }
}
