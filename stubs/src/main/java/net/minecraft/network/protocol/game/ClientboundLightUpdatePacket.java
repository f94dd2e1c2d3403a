// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLightUpdatePacket
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/** New light for a chunk column the client already has. */
public class ClientboundLightUpdatePacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;
    private final ClientboundLightUpdatePacketData lightData;

    /**
     * This stub takes light data that is already built, where Minecraft's packet builds it from a
     * chunk position and the light engine; this stub also overrides no handle method.
     */
    public ClientboundLightUpdatePacket(int x, int z, ClientboundLightUpdatePacketData lightData) {
        this.x = x;
        this.z = z;
        this.lightData = lightData;
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    public ClientboundLightUpdatePacketData getLightData() { return lightData; }
}
