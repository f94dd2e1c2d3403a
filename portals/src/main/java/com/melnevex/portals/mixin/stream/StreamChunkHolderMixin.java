/*
 * Wraps the broadcast call inside ChunkHolder.broadcastChanges. Every packet the holder sends to
 * its own players is still sent, and afterwards it is passed to RemoteChunkDeltaBridge with its
 * level and packed chunk position. Only chunks in server levels that the bridge reports as
 * observed are captured. The chunk comes from the target method's own LevelChunk argument.
 */
package com.melnevex.portals.mixin.stream;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.melnevex.portals.stream.RemoteChunkDeltaBridge;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A chunk's block changes, as the game broadcasts them to its own watchers, are also handed to the
 * doorway stream, which sends them to players who see the chunk through a portal.
 */
@Mixin(ChunkHolder.class)
public abstract class StreamChunkHolderMixin {

    /**
     * The cast narrows Packet<?> to the client-game packet type the bridge accepts. It is
     * unchecked, so it rests on these being packets sent on the game connection.
     */
    @SuppressWarnings("unchecked")
    @WrapOperation(method = "broadcastChanges", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ChunkHolder;broadcast(Ljava/util/List;Lnet/minecraft/network/protocol/Packet;)V"))
    private void melnevex$streamChange(ChunkHolder holder, List<ServerPlayer> players, Packet<?> packet,
                                       Operation<Void> original, @Local(argsOnly = true) LevelChunk chunk) {
        // The game's own watchers get the change first; the bridge drops it when no stream observes the chunk.
        original.call(holder, players, packet);
        // The packed chunk position is the key for both the observation check and the capture.
        // Client levels never reach the bridge.
        if (chunk.getLevel() instanceof ServerLevel level && RemoteChunkDeltaBridge.isObserved(level, chunk.getPos().pack())) {
            RemoteChunkDeltaBridge.capture(level, chunk.getPos().pack(), (Packet<? super ClientGamePacketListener>) packet);
        }
    }
}
