/*
 * Defines the gauge-step packet: its type id, a codec for its two ints, and the type lookup used
 * by the networking layer.
 */
package com.melnevex.tech.electricity;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client to server: step the gauge of the copper wire in the main hand by
 * {@code direction} (+1 or -1). {@code sequence} grows with every step so the
 * server can drop repeats.
 */
public record WireGaugePayload(int direction, int sequence) implements CustomPacketPayload {
    /**
     * Packets are matched to this record by this namespaced id.
     */
    public static final Type<WireGaugePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "wire_gauge"));

    /**
     * Writes direction and then sequence, each as a variable-length int; the reader must use the
     * same order.
     */
    public static final StreamCodec<ByteBuf, WireGaugePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, WireGaugePayload::direction,
            ByteBufCodecs.VAR_INT, WireGaugePayload::sequence,
            WireGaugePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
