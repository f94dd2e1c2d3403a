/*
 * Re-addresses outgoing chunk, light, forget-chunk, block and block-entity packets by a
 * whole-chunk offset, reusing the original payload. One stored chunk can then be shown at several
 * places on the client. Every other packet type passes through untouched.
 */
package com.melnevex.portals.wrap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.world.level.ChunkPos;

/**
 * Chunk and block packets moved by whole chunks, so a chunk that exists once on a wrapped plane
 * can be sent under each alias a client sees it at.
 */
public final class WrapPackets {
    private WrapPackets() {
    }

    /** The packet with its chunk or block position moved by {@code dx, dz} chunks; others as they are. */
    public static Packet<?> shift(Packet<?> packet, int dx, int dz) {
        // A zero offset returns the same instance instead of a copy.
        if (dx == 0 && dz == 0) {
            return packet;
        }
        return switch (packet) {
            // Only the coordinates change; the chunk and light data objects are passed on as they
            // are.
            case ClientboundLevelChunkWithLightPacket p -> new ClientboundLevelChunkWithLightPacket(
                    p.getX() + dx, p.getZ() + dz, p.getChunkData(), p.getLightData());
            case ClientboundLightUpdatePacket p -> new ClientboundLightUpdatePacket(
                    p.getX() + dx, p.getZ() + dz, p.getLightData());
            case ClientboundForgetLevelChunkPacket p -> new ClientboundForgetLevelChunkPacket(
                    new ChunkPos(p.pos().x() + dx, p.pos().z() + dz));
            // Block positions move by the chunk offset times 16 blocks, with y unchanged: dx = 2
            // adds 32 to x.
            case ClientboundBlockUpdatePacket p -> new ClientboundBlockUpdatePacket(
                    p.getPos().offset(dx * 16, 0, dz * 16), p.getBlockState());
            case ClientboundBlockEntityDataPacket p -> new ClientboundBlockEntityDataPacket(
                    p.getPos().offset(dx * 16, 0, dz * 16), p.getType(), p.getTag());
            // Any packet not listed, such as entity movement, keeps its original coordinates.
            default -> packet;
        };
    }
}
