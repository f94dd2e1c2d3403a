/*
 * Injects at the head of TrackedEntity.sendToTrackingPlayersFiltered. Before the game sends
 * anything, the packet, its player filter and the tracked entity go to
 * RemoteChunkDeltaBridge.entity, but only when the entity is in a server level. The injection
 * neither cancels nor changes the game's own send, which runs right after.
 */
package com.melnevex.portals.mixin.stream;

import com.melnevex.portals.stream.RemoteChunkDeltaBridge;

import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * An entity's packet that the game sends only to some of the players who see it (its moves, kept from
 * its rider) is also handed to the doorway stream, which relays it, by the same filter, to players
 * watching the entity through a portal.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class StreamFilteredEntityMixin {

    /**
     * The tracked entity, read from the target class to find its level and pass it on.
     */
    @Shadow
    @Final
    private Entity entity;

    /**
     * Runs at HEAD, so the bridge sees the packet even when the filter matches none of the game's
     * own watchers.
     */
    @Inject(method = "sendToTrackingPlayersFiltered", at = @At("HEAD"))
    private void melnevex$streamFiltered(Packet<? super ClientGamePacketListener> packet, Predicate<ServerPlayer> filter,
                                         CallbackInfo ci) {
        // The bridge only ever sees entities in server levels.
        if (entity.level() instanceof ServerLevel level) {
            RemoteChunkDeltaBridge.entity(level, entity, packet, filter);
        }
    }
}
