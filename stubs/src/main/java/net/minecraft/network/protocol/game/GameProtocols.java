// Stand-in for Minecraft's net.minecraft.network.protocol.game.GameProtocols
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.SimpleUnboundProtocol;

/**
 * The play-phase protocols. The stand-in's clientbound codec does not serialise packet fields: it
 * writes a handle to the packet object, kept in this process, so a packet written here reads back
 * as the same object (as happens with an integrated server).
 */
public final class GameProtocols {
    private GameProtocols() {}

    /**
     * Only the last 4096 packets written can be decoded, and an older handle throws; Minecraft's
     * codec, which writes the packet's fields, has no such limit.
     */
    private static final int KEPT = 4096;
    private static long next;
    private static final Map<Long, Packet<? super ClientGamePacketListener>> PACKETS =
            new LinkedHashMap<>(16, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, Packet<? super ClientGamePacketListener>> eldest) {
                    return size() > KEPT;
                }
            };

    private static final StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> CLIENTBOUND_CODEC =
            StreamCodec.of((buf, packet) -> {
                synchronized (PACKETS) {
                    long id = next++;
                    PACKETS.put(id, packet);
                    buf.writeLong(id);
                }
            }, buf -> {
                long id = buf.readLong();
                synchronized (PACKETS) {
                    Packet<? super ClientGamePacketListener> packet = PACKETS.get(id);
                    if (packet == null) throw new IllegalArgumentException("unknown packet handle " + id);
                    return packet;
                }
            });

    public static final SimpleUnboundProtocol<ClientGamePacketListener, RegistryFriendlyByteBuf> CLIENTBOUND_TEMPLATE =
            decorator -> new ProtocolInfo<>() {
                @Override
                public StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> codec() {
                    return CLIENTBOUND_CODEC;
                }
            };
}
