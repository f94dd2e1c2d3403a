// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/** A whole chunk with its light, sent when a client starts seeing it. */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    /** The stand-in writes only the position; the chunk and light data read back empty. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelChunkWithLightPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeInt(p.x);
                buf.writeInt(p.z);
            }, buf -> {
                int x = buf.readInt();
                int z = buf.readInt();
                return new ClientboundLevelChunkWithLightPacket(x, z, new ClientboundLevelChunkPacketData(null),
                        new ClientboundLightUpdatePacketData(new BitSet(), new BitSet(), new BitSet(), new BitSet(),
                                new java.util.ArrayList<>(), new java.util.ArrayList<>()));
            });

    private final int x;
    private final int z;
    private final ClientboundLevelChunkPacketData chunkData;
    private final ClientboundLightUpdatePacketData lightData;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine,
            @Nullable BitSet skyChanged, @Nullable BitSet blockChanged) {
        // The light data built here always comes out empty, and the engine and changed masks are
        // ignored, while Minecraft fills it from each section the light engine holds.
        this(chunk.getPos().x(), chunk.getPos().z(), new ClientboundLevelChunkPacketData(chunk),
                new ClientboundLightUpdatePacketData(chunk.getPos(), lightEngine, skyChanged, blockChanged));
    }

    public ClientboundLevelChunkWithLightPacket(int x, int z, ClientboundLevelChunkPacketData chunkData,
            ClientboundLightUpdatePacketData lightData) {
        this.x = x;
        this.z = z;
        this.chunkData = chunkData;
        this.lightData = lightData;
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    public ClientboundLevelChunkPacketData getChunkData() { return chunkData; }

    public ClientboundLightUpdatePacketData getLightData() { return lightData; }

    /** Record-style names for the same data. */
    public ClientboundLevelChunkPacketData chunkData() { return chunkData; }

    public ClientboundLightUpdatePacketData lightData() { return lightData; }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLevelChunkWithLight(this);
    }
}
