/*
 * Injects at the head of PlayerList.broadcast, which sends a packet to players within a radius of
 * a point in one dimension. The dimension key is resolved to a server level through the shadowed
 * server. The packet then goes to RemoteChunkDeltaBridge.visual with the point's x and z. The
 * excluded player, y and radius are not passed on.
 */
package com.melnevex.portals.mixin.stream;

import com.melnevex.portals.stream.RemoteChunkDeltaBridge;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * What the game sends the players near a place (level events, sounds, particles) is also handed to the
 * doorway stream, which sends the visual ones to players who see that chunk through a portal.
 */
@Mixin(PlayerList.class)
public abstract class StreamPlayerListMixin {

    /**
     * The server the player list belongs to, used to turn the dimension key into a level.
     */
    @Shadow
    @Final
    private MinecraftServer server;

    /**
     * The cast narrows Packet<?> to the client-game type the bridge takes. It is unchecked, and
     * the game's own send still runs afterwards.
     */
    @SuppressWarnings("unchecked")
    @Inject(method = "broadcast", at = @At("HEAD"))
    private void melnevex$streamVisual(@Nullable Player except, double x, double y, double z, double radius,
                                       ResourceKey<Level> dimension, Packet<?> packet, CallbackInfo ci) {
        // The bridge keeps only visual packets in observed chunks.
        ServerLevel level = server.getLevel(dimension);
        // A dimension the server doesn't hold gives null, and then nothing is handed over.
        if (level != null) {
            RemoteChunkDeltaBridge.visual(level, x, z, (Packet<? super ClientGamePacketListener>) packet);
        }
    }
}
