/*
 * Sends a payload that carries no fields, under the channel id melnevex_tech:neural_link.
 */
package com.melnevex.tech.implant;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The Neural Link packet; it carries no data. */
public record NeuralLinkPayload() implements CustomPacketPayload {

    public static final NeuralLinkPayload INSTANCE = new NeuralLinkPayload();

    public static final Type<NeuralLinkPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("melnevex_tech", "neural_link"));

    /**
     * A unit codec writes no bytes and decodes to INSTANCE, so all packets share one object.
     */
    public static final StreamCodec<ByteBuf, NeuralLinkPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
