/*
 * Carries one chunk of serialized desktop state from server to client, tagged with the menu's
 * container id and a flag telling whether more chunks follow.
 */
package com.melnevex.tech.computer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: one chunk of the desktop model. */
public record ComputerSyncPayload(int containerId, boolean more, byte[] data)
        implements CustomPacketPayload {
    public static final Type<ComputerSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("melnevex_tech", "computer_sync"));
    /**
     * The composite order sets the wire order: a var-int id, a boolean, then a byte array capped
     * at 1 << 20 = 1,048,576 bytes, and a longer array fails to decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ComputerSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ComputerSyncPayload::containerId,
                    ByteBufCodecs.BOOL, ComputerSyncPayload::more,
                    ByteBufCodecs.byteArray(1 << 20), ComputerSyncPayload::data,
                    ComputerSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
