/*
 * Carries one encoded input event from client to server, tagged with the menu's container id so it
 * can be paired with the menu the player has open.
 */
package com.melnevex.tech.computer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server: one input event (encoded by {@link ComputerInput}) for the open terminal menu. */
public record ComputerInputPayload(int containerId, byte[] data) implements CustomPacketPayload {
    public static final Type<ComputerInputPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("melnevex_tech", "computer_input"));
    /**
     * On the wire the payload is a VarInt container id followed by a length-prefixed byte array.
     * The array may be at most 1 << 16 = 65536 bytes; a longer one fails in the codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ComputerInputPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ComputerInputPayload::containerId,
                    ByteBufCodecs.byteArray(1 << 16), ComputerInputPayload::data,
                    ComputerInputPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
