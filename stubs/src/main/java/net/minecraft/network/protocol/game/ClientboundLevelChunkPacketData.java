// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/** The blocks, heightmaps and block entities of one chunk, as sent to a client. */
public class ClientboundLevelChunkPacketData {
    private final @Nullable LevelChunk chunk;

    public ClientboundLevelChunkPacketData(@Nullable LevelChunk chunk) {
        this.chunk = chunk;
    }

}
